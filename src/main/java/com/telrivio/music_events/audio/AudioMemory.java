/*
 * Keeps, for each play level, the ids of tracks that have already played, and uses them to cut an
 * event's playlist down to the tracks still allowed. markTrackPlayed adds a track's id to the set
 * for its playBehavior value. filterAvailableTracks and getPlayOnceStats read those sets, and
 * onEventDeath, onLogin and onLogout clear some of them. Levels 1 and 2 are keyed by event name,
 * while levels 3 to 5 are shared by all events. Level 5 is also loaded from and saved to a JSON
 * file named after currentWorldId, so onLogin has to set that id before any level-5 load or save
 * belongs to the right world.
 */
package com.telrivio.music_events.audio;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telrivio.music_events.evaluator.PriorityEngine;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

public class AudioMemory {

    /**
     * Level-1 ids per event name. filterAvailableTracks resets an event's entry once all of its
     * level-1 candidates are in it, so level-1 tracks cycle instead of running out.
     */
    public static final Map<String, Set<String>> lvl1_exhausted = new HashMap<>();
    /**
     * Level-2 ids per event name. They are removed only by onEventDeath for that event or by
     * onLogout for every event.
     */
    public static final Map<String, Set<String>> lvl2_exhausted = new HashMap<>();
    /**
     * Level-3 ids shared by all events, cleared at each login and logout.
     */
    public static final Set<String> lvl3_exhausted = new HashSet<>();
    /**
     * Level-4 ids shared by all events. No method of this class clears this set.
     */
    public static final Set<String> lvl4_exhausted = new HashSet<>();
    /**
     * Level-5 ids mirrored in the per-world file: loadLevel5 replaces the contents, and saveLevel5
     * and onLogout write them out.
     */
    public static final Set<String> lvl5_exhausted = new HashSet<>();

    /**
     * Used in the save file name. It stays "unknown" until onLogin runs, so a save made before
     * that goes to memory_unknown.json.
     */
    private static String currentWorldId = "unknown";
    // Async level-5 saves run one after another, in the order they were asked for.
    private static CompletableFuture<Void> lastSave = CompletableFuture.completedFuture(null);

    /**
     * Returns a new list of playlist tracks that may play now and leaves the input unchanged.
     * Level 2 to 5 tracks already in their memory are dropped first, then level-1 tracks in the
     * event's memory. If the event has level-1 candidates but all of them are used, level-1 memory
     * is reset instead. Example: level-1 tracks A and B are both used and A is playing, so memory
     * becomes {A} and the result is [B].
     */
    public static List<AudioTrack> filterAvailableTracks(MusicEvent event, List<AudioTrack> playlist) {
        List<AudioTrack> available = new ArrayList<>();

        // 1. Базовая отсечка Уровней 2, 3, 4, 5
        for (AudioTrack track : playlist) {
            // A missing event entry reads as an empty set, so an event with no history has nothing
            // skipped.
            if (track.playBehavior == 2 && lvl2_exhausted.getOrDefault(event.eventName, Collections.emptySet()).contains(track.trackId)) continue;
            if (track.playBehavior == 3 && lvl3_exhausted.contains(track.trackId)) continue;
            if (track.playBehavior == 4 && lvl4_exhausted.contains(track.trackId)) continue;
            if (track.playBehavior == 5 && lvl5_exhausted.contains(track.trackId)) continue;
            available.add(track);
        }

        // 2. Фильтрация Уровня 1 и защита от мгновенного повтора
        List<AudioTrack> lvl1Filtered = new ArrayList<>();
        boolean containsLevel1Tracks = false;
        boolean hasUnexhaustedLevel1 = false;

        for (AudioTrack track : available) {
            if (track.playBehavior == 1) {
                containsLevel1Tracks = true;
                if (!lvl1_exhausted.getOrDefault(event.eventName, Collections.emptySet()).contains(track.trackId)) {
                    lvl1Filtered.add(track);
                    hasUnexhaustedLevel1 = true;
                }
            } else {
                lvl1Filtered.add(track);
            }
        }

        // The reset runs only when level-1 candidates exist and every one of them is remembered.
        // Otherwise the ordinary level-1 filter result is returned.
        if (containsLevel1Tracks && !hasUnexhaustedLevel1 && !available.isEmpty()) {
            // Если осталось больше 1 трека, исключаем тот, что играл только что
            if (available.size() > 1 && AudioController.currentPlayingTrack != null) {
                Set<String> newMemory = new HashSet<>();
                newMemory.add(AudioController.currentPlayingTrack.trackId);
                // put replaces the event's whole set, so only the playing track stays remembered
                // and the other level-1 tracks start fresh.
                lvl1_exhausted.put(event.eventName, newMemory);

                List<AudioTrack> safelyFiltered = new ArrayList<>();
                for (AudioTrack t : available) {
                    if (!t.trackId.equals(AudioController.currentPlayingTrack.trackId)) {
                        safelyFiltered.add(t);
                    }
                }
                return safelyFiltered;
            } else {
                // Иначе сбрасываем память Уровня 1 для события
                lvl1_exhausted.remove(event.eventName);
                return available;
            }
        }
        return lvl1Filtered;
    }

    /**
     * Values of playBehavior outside 1 to 5 record nothing. A level-5 track also queues a disk
     * save on every call, even if its id was already in the set.
     */
    public static void markTrackPlayed(MusicEvent event, AudioTrack track) {
        if (track == null || event == null) return;
        String tId = track.trackId;

        if (track.playBehavior == 1) {
            // Уровень 1: заносим в память события
            lvl1_exhausted.computeIfAbsent(event.eventName, k -> new HashSet<>()).add(tId);
        }
        if (track.playBehavior == 2) {
            // Уровень 2: заносим в память события до его смерти
            lvl2_exhausted.computeIfAbsent(event.eventName, k -> new HashSet<>()).add(tId);
        }
        if (track.playBehavior == 3) {
            // Уровень 3: заносим в лимит текущей мировой сессии
            lvl3_exhausted.add(tId);
        }
        if (track.playBehavior == 4) {
            lvl4_exhausted.add(tId);
        }
        if (track.playBehavior == 5) {
            // Уровень 5: перманентно, с сохранением на диск
            lvl5_exhausted.add(tId);
            saveLevel5();
        }
    }

    /**
     * Maps each level from 1 to 5 that appears in playlist to {unplayed, total}, with keys in
     * order of first appearance. Example: level-2 tracks X and Y with X remembered give 2 -> {1,
     * 2}. A null argument gives an empty map.
     */
    public static LinkedHashMap<Integer, int[]> getPlayOnceStats(MusicEvent event, List<AudioTrack> playlist) {
        LinkedHashMap<Integer, int[]> stats = new LinkedHashMap<>();
        if (event == null || playlist == null) return stats;

        Set<String> lvl1Set = lvl1_exhausted.getOrDefault(event.eventName, Collections.emptySet());
        Set<String> lvl2Set = lvl2_exhausted.getOrDefault(event.eventName, Collections.emptySet());

        for (AudioTrack track : playlist) {
            int lvl = track.playBehavior;
            if (lvl < 1 || lvl > 5) continue;

            stats.computeIfAbsent(lvl, k -> new int[]{0, 0});
            int[] arr = stats.get(lvl);
            arr[1]++;

            boolean exhausted = switch(lvl) {
                case 1 -> lvl1Set.contains(track.trackId);
                case 2 -> lvl2Set.contains(track.trackId);
                case 3 -> lvl3_exhausted.contains(track.trackId);
                case 4 -> lvl4_exhausted.contains(track.trackId);
                case 5 -> lvl5_exhausted.contains(track.trackId);
                default -> false;
            };
            if (!exhausted) arr[0]++;
        }
        return stats;
    }

    /**
     * Lets the event's level-2 tracks play again. Level-1 memory for the event is kept.
     */
    public static void onEventDeath(String eventName) {
        lvl2_exhausted.remove(eventName);
    }

    /**
     * Builds the world id from the singleplayer level name or the server address and turns every
     * character outside [a-zA-Z0-9.-] into '_', so the id can be used in a file name. Example: "My
     * World" becomes "SP_My_World".
     */
    public static void onLogin() {
        Minecraft mc = Minecraft.getInstance();
        ServerData serverData = mc.getCurrentServer();

        if (mc.hasSingleplayerServer() && mc.getSingleplayerServer() != null) {
            currentWorldId = "SP_" + mc.getSingleplayerServer().getWorldData().getLevelName().replaceAll("[^a-zA-Z0-9.-]", "_");
        } else if (serverData != null) {
            currentWorldId = "MP_" + serverData.ip.replaceAll("[^a-zA-Z0-9.-]", "_");
        } else {
            currentWorldId = "unknown";
        }

        lvl3_exhausted.clear();
        // Has to follow the id assignment, because getSaveFile reads currentWorldId.
        loadLevel5();
        // Включаем задержки входа в мир
        PriorityEngine.joinDelaysPending = true;
    }

    /**
     * Clears per-event and session memory but keeps the level-5 set, which the next onLogin
     * replaces from that world's file.
     */
    public static void onLogout() {
        lvl1_exhausted.clear();
        lvl2_exhausted.clear();
        lvl3_exhausted.clear();
        // The save runs synchronously, after any async save still running, so it finishes before
        // the world id changes at the next login.
        lastSave.join();
        // This save still uses the old world id, because currentWorldId changes only at the next
        // onLogin.
        saveLevel5Sync(getSaveFile(), lvl5_exhausted);
        // При выходе сбрасываем флаг задержек входа
        PriorityEngine.joinDelaysPending = false;
    }

    /**
     * Empties the set, then fills it from the file. A missing file leaves it empty. A read or
     * parse error is printed and can leave it empty too, and a null result from Gson for an empty
     * file is skipped.
     */
    private static void loadLevel5() {
        lvl5_exhausted.clear();
        File file = getSaveFile();
        if (file.exists()) {
            try (FileReader reader = new FileReader(file)) {
                Set<String> loaded = new Gson().fromJson(reader, new TypeToken<Set<String>>(){}.getType());
                if (loaded != null) lvl5_exhausted.addAll(loaded);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void saveLevel5() {
        // The file and a copy of the set are taken here, as the client thread changes both.
        File file = getSaveFile();
        Set<String> snapshot = new HashSet<>(lvl5_exhausted);
        // Chaining each save onto lastSave keeps writes in order, so an older snapshot never
        // overwrites a newer one. Each save runs on the default async executor.
        lastSave = lastSave.thenRunAsync(() -> saveLevel5Sync(file, snapshot));
    }

    /**
     * Creates the config folder if needed, then overwrites the file with a JSON array of ids.
     * Errors are printed rather than thrown, so neither the save chain nor onLogout stops.
     */
    private static void saveLevel5Sync(File file, Set<String> tracks) {
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            new Gson().toJson(tracks, writer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves to gameDirectory/config/music_events/memory_<worldId>.json, for example
     * memory_SP_My_World.json.
     */
    private static File getSaveFile() {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("config/music_events/memory_" + currentWorldId + ".json").toFile();
    }
}
