/*
 * Loads every .toml file under config/music_events in the game directory into shared static state:
 * a list of audio tracks, a map of music events by name, bulk-track exclusion groups, and a set of
 * universal defaults that event and track entries fall back on. reload clears that state, resets
 * the defaults and calls loadConfigFiles. loadConfigFiles creates the folders if they are absent
 * and hands each file to parseFile. parseFile reads the universal table first, so later sections
 * of the same file inherit it. It then reads audios, events and excluded_bulk_tracks, and finally
 * relinks every event's playlist from the tracks' target event names. Resource-name and NBT
 * strings are compiled into predicates once at load time, and small helpers convert between
 * seconds and "M:SS" text.
 */
package com.telrivio.music_events.config;

import com.telrivio.music_events.audio.AudioTrack;
import com.telrivio.music_events.audio.MusicEvent;
import com.telrivio.music_events.evaluator.PriorityEngine;

import java.util.HashMap;
import java.util.function.Predicate;

public class MusicConfigManager {

    /**
     * Stays null until setGameDirectory is called; otherwise loadConfigFiles fills it from the
     * Minecraft client instance and keeps that value for later loads.
     */
    private static java.nio.file.Path gameDirectory = null;

    /**
     * Takes effect only if called before the next loadConfigFiles; after the client path has been
     * cached, only this setter replaces it.
     */
    public static void setGameDirectory(java.nio.file.Path path) {
        gameDirectory = path;
    }

    /**
     * One entry per track table; an audios key whose value is an array adds one track per element.
     * Nothing but reload clears this list, so a bare loadConfigFiles call appends duplicates.
     */
    public static final java.util.List<com.telrivio.music_events.audio.AudioTrack> LOADED_TRACKS =
            new java.util.ArrayList<>();
    /**
     * Keyed by event_name; an event with a name already present replaces the earlier one, even
     * when it comes from another trigger category or another file.
     */
    public static final java.util.Map<String, MusicEvent> LOADED_EVENTS = new HashMap<>();
    /**
     * Maps a group name to the set of track names listed for it; entries for the same group are
     * merged across files, and the HashSet drops repeats.
     */
    public static final java.util.Map<String, java.util.Set<String>> EXCLUDED_BULK_TRACKS =
            new HashMap<>();
    /**
     * Records the file name, not the internal id, of each track whose require_all_events was
     * boolean true, so one array key can add the same name several times.
     */
    public static final java.util.List<String> LEGACY_REQUIRE_ALL_EVENTS_TRACKS =
            new java.util.ArrayList<>();

    // The Server and Universal configs
    public static final java.util.List<String> SERVER_SYNC_KEYS = new java.util.ArrayList<>();
    /**
     * The uni fields start at the same values that reload resets them to and that parseFile uses
     * as getOrElse defaults, so an absent universal key always ends at this base value.
     */
    public static float uniFadeIn = 0.0f;
    public static float uniFadeOut = 0.0f;
    public static float uniPersistence = 0.0f;
    public static float uniTimeBetween = 0.0f;
    /**
     * A negative max marks a constant gap of uniTimeBetween seconds rather than a min-max range;
     * parseCooldownRaw returns -1 in that slot.
     */
    public static float uniTimeBetweenMax = -1.0f;
    public static boolean uniHardInterrupt = false;
    public static boolean uniRememberTrack = false;
    public static boolean uniResumeTime = false;
    public static boolean uniPlayWhenPaused = false;
    /**
     * The only universal boolean that defaults to true; loadSingleTrack does not copy it and
     * leaves a track's interruptible null when the key is absent.
     */
    public static boolean uniInterruptible = true;
    public static boolean uniSeamlessHandoff = false;
    /**
     * Used by loadSingleTrack as the fallback for each track's breakthrough_priority.
     */
    public static int uniBreakthroughPriority = 0;
    public static float uniUnderwaterMuffling = 0.0f;
    public static float uniMufflingWhenPaused = 0.0f;
    public static float uniPauseVolumeMultiplier = 1.0f;
    public static float uniGuiMuffling = 0.0f;
    public static String uniJukeboxBehavior = "ignore";
    /**
     * Filled from the universal table, but loadSingleTrack builds each track's whitelist only from
     * the track's own interrupt_whitelist.
     */
    public static final java.util.List<String> uniInterruptWhitelist = new java.util.ArrayList<>();
    public static float uniCooldownGroupTime = 0.0f;
    /**
     * Same convention as uniTimeBetweenMax: -1 means the group time is a constant, not a range.
     */
    public static float uniCooldownGroupTimeMax = -1.0f;
    public static final java.util.List<String> uniCooldownGroupEvents = new java.util.ArrayList<>();
    public static float uniGuiMufflingDelay = 0.0f;
    public static final java.util.List<String> uniGuiMufflingBlacklist =
            new java.util.ArrayList<>();
    public static final java.util.List<String> uniMobBlacklist = new java.util.ArrayList<>();
    /**
     * Compiled from uniMobBlacklist whenever the universal table is read, and handed as-is to
     * every event that has no mob_blacklist of its own; the initial lambda rejects every mob.
     */
    public static java.util.function.Predicate<
                    com.telrivio.music_events.evaluator.PriorityEngine.PrecomputedMob>
            uniMobBlacklistMatcher = m -> false;
    /**
     * Read as the fallback only by events in the "mobs" category; every other category leaves its
     * min hitbox width at 0.
     */
    public static float uniMinHitboxWidth = 0.0f;

    /**
     * Returns seconds, or -1 for null, blank or unparsable input. "45.5" gives 45.5, and "1:30"
     * gives 1*60+30 = 90. The split has no limit, so "1:02:03" uses only the first two parts and
     * gives 62.
     */
    private static float parseTime(Object timeObj) {
        if (timeObj == null) return -1.0f;
        String timeStr = String.valueOf(timeObj);
        if (timeStr.trim().isEmpty()) return -1.0f;
        try {
            // Without a colon the whole string is read as plain seconds.
            if (!timeStr.contains(":")) return Float.parseFloat(timeStr);
            String[] parts = timeStr.split(":");
            // Minutes are scaled by 60 and added to the seconds part; a parse error or a missing
            // part is caught below and turned into -1.
            return (Float.parseFloat(parts[0]) * 60) + Float.parseFloat(parts[1]);
        } catch (Exception e) {
            System.out.println("[Music Events] Invalid time format: " + timeStr);
            return -1.0f;
        }
    }

    /**
     * Parses a cooldown config value into [min, max] in seconds. Accepts: number (constant), string
     * "M:SS" (constant), string "M1:SS1-M2:SS2" (range).
     */
    public static float[] parseCooldownRaw(
            Object rawValue, float fallbackMin, float fallbackMax) {
        // The dash is searched for only after the first colon, so only the "M:SS-M:SS" form
        // splits. "1:00-2:30" has colon index 1 and dash index 4, giving {60, 150}. "90-120" has
        // no colon, fails to parse as one number and yields {fallbackMin, -1}.
        if (rawValue instanceof String) {
            String str = ((String) rawValue).trim();
            int colonIdx = str.indexOf(':');
            int dashIdx = (colonIdx >= 0) ? str.indexOf('-', colonIdx + 1) : -1;
            // When a colon exists, any dash found after it sits at index 1 or later, so this test
            // is true exactly when a range dash was found.
            if (dashIdx > 0) {
                // Each half is trimmed and parsed on its own, so a bad half falls back only to its
                // own fallback; "1:00-x" gives {60, fallbackMax}.
                float min = parseSingleCooldown(str.substring(0, dashIdx).trim(), fallbackMin);
                float max = parseSingleCooldown(str.substring(dashIdx + 1).trim(), fallbackMax);
                return new float[] {min, max};
            }
            // A single value is a constant: "2:00" gives {120, -1}, and unparsable text gives
            // {fallbackMin, -1}.
            return new float[] {parseSingleCooldown(str, fallbackMin), -1.0f};
        } else if (rawValue instanceof Number) {
            // A TOML integer or float is taken as seconds with no range, so 30 gives {30, -1}.
            return new float[] {((Number) rawValue).floatValue(), -1.0f};
        }
        // Null, booleans and any other type return the fallback pair unchanged, so an absent key
        // keeps both caller values.
        return new float[] {fallbackMin, fallbackMax};
    }

    /**
     * Returns the fallback for null, empty or unparsable text and does no trimming of its own.
     * Splitting with limit 2 makes "1:02:03" fail on "02:03" and fall back, whereas parseTime
     * would give 62 for the same text.
     */
    public static float parseSingleCooldown(String s, float fallback) {
        if (s == null || s.isEmpty()) return fallback;
        try {
            if (s.contains(":")) {
                String[] parts = s.split(":", 2);
                return (Float.parseFloat(parts[0]) * 60) + Float.parseFloat(parts[1]);
            }
            return Float.parseFloat(s);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Formats a [min, max] cooldown pair as the TOML config string. A negative max means constant
     * "M:SS". Otherwise "M1:SS1-M2:SS2".
     */
    public static String formatCooldownForToml(float min, float max) {
        // A negative max yields one quoted "M:SS"; otherwise both ends are joined by a dash inside
        // quotes, for example 60 and 150 become "1:00-2:30" in quotes.
        if (max < 0) return "\"" + secondsToMmSs(min) + "\"";
        return "\"" + secondsToMmSs(min) + "-" + secondsToMmSs(max) + "\"";
    }

    /** Formats a [min, max] cooldown pair as a GUI-friendly string. */
    public static String formatCooldownForGui(float min, float max) {
        // Same rule as the TOML form but without quotes, so 120 with max -1 shows as 2:00.
        if (max < 0) return secondsToMmSs(min);
        return secondsToMmSs(min) + "-" + secondsToMmSs(max);
    }

    /** Converts a seconds float to "M:SS" format. */
    public static String secondsToMmSs(float totalSeconds) {
        // The cast applies before the division, so fractional seconds are dropped first: 754.9
        // becomes 754, which gives 12 minutes and 34 seconds, "12:34". Minutes are not capped, so
        // 3600 gives "60:00".
        int minutes = (int) totalSeconds / 60;
        int seconds = (int) totalSeconds % 60;
        return minutes + ":" + String.format("%02d", seconds);
    }

    /**
     * Clears everything before loading because parseFile only appends tracks, puts events and
     * overwrites universal fields when a file has a universal table; without this reset, entries
     * removed from disk would survive a reload.
     */
    public static void reload() {
        LOADED_TRACKS.clear();
        LOADED_EVENTS.clear();
        EXCLUDED_BULK_TRACKS.clear();
        LEGACY_REQUIRE_ALL_EVENTS_TRACKS.clear();

        // Reset Universal variables to their base defaults
        uniFadeIn = 0.0f;
        uniFadeOut = 0.0f;
        uniPersistence = 0.0f;
        uniTimeBetween = 0.0f;
        uniTimeBetweenMax = -1.0f;
        uniHardInterrupt = false;
        uniRememberTrack = false;
        uniResumeTime = false;
        uniPlayWhenPaused = false;
        uniInterruptible = true;
        uniSeamlessHandoff = false;
        uniBreakthroughPriority = 0;
        uniUnderwaterMuffling = 0.0f;
        uniMufflingWhenPaused = 0.0f;
        uniPauseVolumeMultiplier = 1.0f;
        uniGuiMuffling = 0.0f;
        uniJukeboxBehavior = "ignore";

        uniCooldownGroupTime = 0.0f;
        uniCooldownGroupTimeMax = -1.0f;
        // Final lists are cleared in place rather than replaced, so any holder of these list
        // references sees the refilled contents.
        uniInterruptWhitelist.clear();
        uniCooldownGroupEvents.clear();
        SERVER_SYNC_KEYS.clear();
        uniGuiMufflingDelay = 0.0f;
        uniGuiMufflingBlacklist.clear();
        uniMobBlacklist.clear();
        // A fresh reject-all predicate, matching the state before any universal mob_blacklist is
        // read.
        uniMobBlacklistMatcher = m -> false;
        uniMinHitboxWidth = 0.0f;

        // Loading starts only after every field is back at its base value, so the first file's
        // events fall back on defaults rather than on the previous load.
        loadConfigFiles();
    }

    /**
     * Does not clear any state itself; callers that need a clean load go through reload.
     */
    public static void loadConfigFiles() {
        if (gameDirectory == null) {
            // Cached in gameDirectory so later loads skip the client lookup.
            gameDirectory = net.minecraft.client.Minecraft.getInstance().gameDirectory.toPath();
        }
        // The config folder is resolved relative to the game directory, so a path set through
        // setGameDirectory moves both the config and audios folders.
        java.nio.file.Path configPath = gameDirectory.resolve("config/music_events");
        java.io.File configDir = configPath.toFile();
        boolean isFirstRun = false;

        // isFirstRun is set whenever the folder was absent at the start of this call, even if
        // mkdirs then fails.
        if (!configDir.exists()) {
            boolean created = configDir.mkdirs();
            if (!created)
                System.out.println("[Music Events] Warning: Failed to create config directory.");
            isFirstRun = true;
        }
        
        // The audios subfolder is checked on every load, not only on the first run, so it is
        // recreated if deleted.
        java.io.File audiosDir = new java.io.File(configDir, "audios");
        if (!audiosDir.exists()) {
            boolean created = audiosDir.mkdirs();
            if (!created)
                System.out.println("[Music Events] Warning: Failed to create audios directory.");
        }

        // Runs before the folder is listed, so any .toml file it writes there is parsed in this
        // same load.
        if (isFirstRun) MusicConfigSaver.saveConfig();

        // File.listFiles guarantees no order, so which file's universal table applies last and
        // which same-named event wins depends on the order the filesystem returns.
        java.io.File[] files = configDir.listFiles((dir, name) -> name.endsWith(".toml"));
        // listFiles returns null when the folder is missing or cannot be read, for example after a
        // failed mkdirs; nothing is loaded then.
        if (files == null) return;

        // Each file is parsed on its own, so an error in one file does not stop the others.
        for (java.io.File file : files) parseFile(file);
    }

    /**
     * Any exception, such as a ClassCastException from a value of the wrong TOML type, ends
     * parsing of this file at that point. Tracks and events already added from it stay loaded, and
     * the playlist relinking at the end is skipped for this file.
     */
    private static void parseFile(java.io.File file) {
        try (com.electronwill.nightconfig.core.file.FileConfig configData =
                com.electronwill.nightconfig.core.file.FileConfig.of(file)) {
            // The try-with-resources closes the FileConfig after parsing, even on failure.
            configData.load();

            // Every universal key is read with a default, so a file's universal table fully
            // replaces the previous universal values. Events from files parsed earlier keep the
            // values they copied at their own load.
            com.electronwill.nightconfig.core.Config universal = configData.get("universal");
            if (universal != null) {
                uniFadeIn = ((Number) universal.getOrElse("fade_in", 0.0)).floatValue();
                uniFadeOut = ((Number) universal.getOrElse("fade_out", 0.0)).floatValue();
                uniPersistence = ((Number) universal.getOrElse("persistence", 0.0)).floatValue();
                // time_between_audio accepts a number, "M:SS" or "M:SS-M:SS"; the fallbacks (0,
                // -1) apply when it is absent or of another type.
                float[] tb = parseCooldownRaw(universal.get("time_between_audio"), 0.0f, -1.0f);
                uniTimeBetween = tb[0];
                uniTimeBetweenMax = tb[1];
                // These casts need real TOML booleans; a quoted "true" throws and aborts the rest
                // of the file.
                uniHardInterrupt = (Boolean) universal.getOrElse("hard_interrupt", false);
                uniRememberTrack = (Boolean) universal.getOrElse("remember_track", false);
                uniResumeTime = (Boolean) universal.getOrElse("resume_from_timestamp", false);
                uniPlayWhenPaused = (Boolean) universal.getOrElse("play_when_paused", false);
                uniInterruptible = (Boolean) universal.getOrElse("interruptible", true);
                uniSeamlessHandoff = (Boolean) universal.getOrElse("seamless_handoff", false);

                // Read with an Integer cast, so a decimal value such as 2.0 fails instead of being
                // truncated.
                uniBreakthroughPriority =
                        (Integer) universal.getOrElse("breakthrough_priority", 0);
                uniUnderwaterMuffling =
                        ((Number) universal.getOrElse("underwater_muffling", 0.0)).floatValue();
                uniMufflingWhenPaused =
                        ((Number) universal.getOrElse("muffling_when_paused", 0.0)).floatValue();
                uniPauseVolumeMultiplier =
                        ((Number) universal.getOrElse("pause_volume_multiplier", 1.0)).floatValue();
                uniGuiMuffling = ((Number) universal.getOrElse("gui_muffling", 0.0)).floatValue();
                uniJukeboxBehavior = (String) universal.getOrElse("jukebox_behavior", "ignore");

                float[] cgt = parseCooldownRaw(universal.get("cooldown_group_time"), 0.0f, -1.0f);
                uniCooldownGroupTime = cgt[0];
                uniCooldownGroupTimeMax = cgt[1];

                // Each list is cleared before it is filled, so a file's universal table replaces,
                // rather than extends, the list from an earlier file.
                uniInterruptWhitelist.clear();
                java.util.List<String> uWhitelist = universal.get("interrupt_whitelist");
                if (uWhitelist != null) uniInterruptWhitelist.addAll(uWhitelist);

                uniCooldownGroupEvents.clear();
                if (universal.contains("cooldown_group_events"))
                    uniCooldownGroupEvents.addAll(universal.get("cooldown_group_events"));

                SERVER_SYNC_KEYS.clear();
                java.util.List<String> syncKeys = universal.get("server_nbt_sync");
                if (syncKeys != null) SERVER_SYNC_KEYS.addAll(syncKeys);

                uniGuiMufflingDelay =
                        ((Number) universal.getOrElse("gui_muffling_delay", 0.0)).floatValue();

                uniGuiMufflingBlacklist.clear();
                if (universal.contains("gui_muffling_blacklist"))
                    uniGuiMufflingBlacklist.addAll(universal.get("gui_muffling_blacklist"));

                uniMobBlacklist.clear();
                if (universal.contains("mob_blacklist"))
                    uniMobBlacklist.addAll(universal.get("mob_blacklist"));
                // Recompiled right after the list is refilled, so the stored names and the shared
                // predicate always describe the same blacklist.
                uniMobBlacklistMatcher = compileResourceMatcher(uniMobBlacklist);

                uniMinHitboxWidth =
                        ((Number) universal.getOrElse("min_hitbox_width", 0.0)).floatValue();
            }

            // Each key names an audio file. A table value gives one track, and an array of tables
            // gives several; key "boss" with three tables yields ids "boss", "boss_1" and
            // "boss_2", all sharing file name "boss".
            com.electronwill.nightconfig.core.Config audios = configData.get("audios");
            if (audios != null) {
                for (com.electronwill.nightconfig.core.Config.Entry entry : audios.entrySet()) {
                    String fileName = entry.getKey();
                    Object value = entry.getValue();

                    // An unchecked cast: the elements are assumed to be tables, and any other
                    // element type throws when the loop reaches it.
                    if (value instanceof java.util.List<?>) {
                        java.util.List<com.electronwill.nightconfig.core.Config> trackList =
                                (java.util.List<com.electronwill.nightconfig.core.Config>) value;
                        int index = 0;
                        for (com.electronwill.nightconfig.core.Config trackData : trackList) {
                            // The first element keeps the bare file name, so its id matches the
                            // single-table form.
                            String internalId = index == 0 ? fileName : fileName + "_" + index;
                            loadSingleTrack(fileName, internalId, trackData);
                            index++;
                        }
                    } else if (value instanceof com.electronwill.nightconfig.core.Config) {
                        com.electronwill.nightconfig.core.Config trackData =
                                (com.electronwill.nightconfig.core.Config) value;
                        loadSingleTrack(fileName, fileName, trackData);
                    }
                }
            }

            // Keys are trigger categories ("mobs", "kill", "player" and "biomes" get special
            // handling below), each holding an array of event tables; a category that is not an
            // array throws on the cast.
            com.electronwill.nightconfig.core.Config events = configData.get("events");
            if (events != null) {
                for (com.electronwill.nightconfig.core.Config.Entry categoryEntry :
                        events.entrySet()) {
                    String triggerType = categoryEntry.getKey();
                    java.util.List<com.electronwill.nightconfig.core.Config> eventList =
                            categoryEntry.getValue();

                    for (com.electronwill.nightconfig.core.Config eventData : eventList) {
                        String eventName = eventData.get("event_name");

                        java.util.List<String> rawResourceNames = eventData.get("resource_name");
                        // Copied into a new list so the event owns a mutable list independent of
                        // the parsed config.
                        java.util.List<String> resourceNames = new java.util.ArrayList<>();
                        if (rawResourceNames != null) resourceNames.addAll(rawResourceNames);

                        // These remain null for categories not handled below, so only "mobs" and
                        // "kill" events carry mob matchers and only "player" events carry a player
                        // matcher.
                        Predicate<PriorityEngine.PrecomputedMob> resourceMatcher = null;
                        Predicate<PriorityEngine.PrecomputedMob> nbtMatcher = null;
                        Predicate<net.minecraft.client.player.LocalPlayer> playerNbtMatcher = null;

                        if ("mobs".equals(triggerType) || "kill".equals(triggerType)) {
                            // resource_name entries become one OR-ed predicate; for an empty list
                            // it is a reject-all matcher, not null.
                            resourceMatcher = compileResourceMatcher(resourceNames);
                            java.util.List<String> rawNbtMatches = eventData.get("nbt_match");
                            java.util.List<String> nbtMatches = new java.util.ArrayList<>();
                            if (rawNbtMatches != null) nbtMatches.addAll(rawNbtMatches);
                            // Stays null when nbt_match is absent or empty, because
                            // compileNbtMatcher returns null for an empty list.
                            nbtMatcher = compileNbtMatcher(nbtMatches);
                        } else if ("player".equals(triggerType)) {
                            java.util.List<String> rawNbtMatches = eventData.get("nbt_match");
                            java.util.List<String> nbtMatches = new java.util.ArrayList<>();
                            if (rawNbtMatches != null) nbtMatches.addAll(rawNbtMatches);
                            // Player events match against the local player's NBT, overlaid with
                            // server-synced data, instead of against mobs.
                            playerNbtMatcher = compilePlayerNbtMatcher(nbtMatches);
                        }

                        // Priority has no universal counterpart and defaults to 0.
                        int priority = ((Integer) eventData.getOrElse("priority", 0)).intValue();
                        // Event values fall back on the uni fields as they stand now, which
                        // already include this file's universal table because it is parsed first.
                        float persistence =
                                ((Number) eventData.getOrElse("persistence", uniPersistence))
                                        .floatValue();
                        float fadeIn =
                                ((Number) eventData.getOrElse("fade_in", uniFadeIn)).floatValue();
                        float fadeOut =
                                ((Number) eventData.getOrElse("fade_out", uniFadeOut)).floatValue();

                        // When the key is absent, the universal pair is copied unchanged. When it
                        // is present, the universal values serve as fallbacks, so a bad half of a
                        // range falls back to the universal min or max.
                        Object rawTb = eventData.get("time_between_audio");
                        float[] tbArr =
                                rawTb != null
                                        ? parseCooldownRaw(rawTb, uniTimeBetween, uniTimeBetweenMax)
                                        : new float[] {uniTimeBetween, uniTimeBetweenMax};
                        float timeBetweenAudio = tbArr[0];
                        float timeBetweenAudioMax = tbArr[1];

                        // event_delay has no universal counterpart and defaults to 0.
                        float eventDelay =
                                ((Number) eventData.getOrElse("event_delay", 0.0)).floatValue();

                        boolean hardInterrupt =
                                (Boolean) eventData.getOrElse("hard_interrupt", uniHardInterrupt);
                        boolean rememberTrack =
                                (Boolean) eventData.getOrElse("remember_track", uniRememberTrack);
                        boolean resumeTime =
                                (Boolean) eventData.getOrElse("resume_from_timestamp", uniResumeTime);
                        boolean playWhenPaused =
                                (Boolean) eventData.getOrElse("play_when_paused", uniPlayWhenPaused);
                        boolean seamlessHandoff =
                                (Boolean)
                                        eventData.getOrElse(
                                                "seamless_handoff", uniSeamlessHandoff);

                        float underwaterMuffling =
                                ((Number)
                                                eventData.getOrElse(
                                                        "underwater_muffling",
                                                        uniUnderwaterMuffling))
                                        .floatValue();
                        float mufflingWhenPaused =
                                ((Number)
                                                eventData.getOrElse(
                                                        "muffling_when_paused", uniMufflingWhenPaused))
                                        .floatValue();
                        float pauseVolumeMultiplier =
                                ((Number)
                                                eventData.getOrElse(
                                                        "pause_volume_multiplier",
                                                        uniPauseVolumeMultiplier))
                                        .floatValue();
                        float guiMuffling =
                                ((Number) eventData.getOrElse("gui_muffling", uniGuiMuffling))
                                        .floatValue();
                        String jukeboxBehavior =
                                (String) eventData.getOrElse("jukebox_behavior", uniJukeboxBehavior);

                        // Defaults to -1; the meaning of a negative range is left to the event
                        // evaluation.
                        float detectionRange =
                                ((Number) eventData.getOrElse("detection_range", -1.0)).floatValue();
                        int activationMobs =
                                ((Integer) eventData.getOrElse("activation_mobs", 0)).intValue();
                        int deactivationMobs =
                                ((Integer) eventData.getOrElse("deactivation_mobs", 0)).intValue();
                        // These mob-related values are read for every category, not only "mobs".
                        float maxHealth = ((Number) eventData.getOrElse("max_health", 0.0)).floatValue();
                        boolean mobTargeting = (Boolean) eventData.getOrElse("mob_targeting", false);
                        String syncGroup = (String) eventData.getOrElse("sync_group", "");
                        boolean isDead = (Boolean) eventData.getOrElse("is_dead", false);
                        boolean startsLocked = (Boolean) eventData.getOrElse("locked", false);
                        String unlocksEvent = (String) eventData.getOrElse("unlocks_event", "");
                        boolean relockWhenInactive =
                                (Boolean) eventData.getOrElse("relock_when_inactive", false);

                        // The ±999999 defaults leave the coordinate bounds effectively open for
                        // events that set none.
                        float minY = ((Number) eventData.getOrElse("min_y", -999999.0)).floatValue();
                        float maxY = ((Number) eventData.getOrElse("max_y", 999999.0)).floatValue();
                        float minX = ((Number) eventData.getOrElse("min_x", -999999.0)).floatValue();
                        float maxX = ((Number) eventData.getOrElse("max_x", 999999.0)).floatValue();
                        float minZ = ((Number) eventData.getOrElse("min_z", -999999.0)).floatValue();
                        float maxZ = ((Number) eventData.getOrElse("max_z", 999999.0)).floatValue();

                        // Defaults of -1 and 16 sit just outside Minecraft's 0 to 15 light levels,
                        // so an event without bounds admits every level.
                        int minLight = ((Integer) eventData.getOrElse("min_light", -1)).intValue();
                        int maxLight = ((Integer) eventData.getOrElse("max_light", 16)).intValue();
                        String lightType = (String) eventData.getOrElse("light_type", "total");
                        boolean requireUnderwater =
                                (Boolean) eventData.getOrElse("require_underwater", false);

                        // The wave range 0 to 999 and status "any" are the open defaults.
                        int minWave = ((Integer) eventData.getOrElse("min_wave", 0)).intValue();
                        int maxWave = ((Integer) eventData.getOrElse("max_wave", 999)).intValue();
                        String raidStatus = (String) eventData.getOrElse("status", "any");
                        boolean strictBoundingBox =
                                (Boolean) eventData.getOrElse("strict_bounding_box", false);

                        int minStatisticValue =
                                ((Integer) eventData.getOrElse("min_value", 0)).intValue();
                        int requireFov = ((Integer) eventData.getOrElse("require_fov", 0)).intValue();
                        float guiMufflingDelay =
                                ((Number)
                                                eventData.getOrElse(
                                                        "gui_muffling_delay", uniGuiMufflingDelay))
                                        .floatValue();

                        // An event's own gui_muffling_blacklist replaces the universal list rather
                        // than merging with it.
                        java.util.List<String> guiMufflingBlacklist = new java.util.ArrayList<>();
                        if (eventData.contains("gui_muffling_blacklist"))
                            guiMufflingBlacklist.addAll(eventData.get("gui_muffling_blacklist"));
                        else guiMufflingBlacklist.addAll(uniGuiMufflingBlacklist);

                        // A matcher is compiled only when the event has its own mob_blacklist;
                        // otherwise both the copied universal list and the shared universal
                        // predicate are used, so list and matcher agree.
                        java.util.function.Predicate<
                                        com.telrivio.music_events.evaluator.PriorityEngine
                                                        .PrecomputedMob>
                                mobBlacklistMatcher = uniMobBlacklistMatcher;
                        java.util.List<String> mobBlacklist = new java.util.ArrayList<>();
                        if (eventData.contains("mob_blacklist")) {
                            mobBlacklist.addAll(eventData.get("mob_blacklist"));
                            mobBlacklistMatcher = compileResourceMatcher(mobBlacklist);
                        } else mobBlacklist.addAll(uniMobBlacklist);

                        // Both stay 0 for every category except "mobs"; only there is
                        // min_hitbox_width allowed to fall back on the universal value.
                        float healthOverrideThreshold = 0.0f;
                        float minHitboxWidth = 0.0f;

                        if ("mobs".equals(triggerType)) {
                            healthOverrideThreshold =
                                    ((Number)
                                                    eventData.getOrElse(
                                                            "health_override_threshold", 0.0))
                                            .floatValue();
                            minHitboxWidth =
                                    ((Number)
                                                    eventData.getOrElse(
                                                            "min_hitbox_width", uniMinHitboxWidth))
                                            .floatValue();
                        }

                        // The arguments are positional. Several parsed values, such as
                        // timeBetweenAudioMax, jukeboxBehavior and the blacklists, are not passed
                        // here and are set on the event afterwards.
                        MusicEvent event =
                                new MusicEvent(
                                        eventName,
                                        triggerType,
                                        resourceNames,
                                        resourceMatcher,
                                        nbtMatcher,
                                        playerNbtMatcher,
                                        priority,
                                        persistence,
                                        fadeIn,
                                        fadeOut,
                                        hardInterrupt,
                                        rememberTrack,
                                        resumeTime,
                                        playWhenPaused,
                                        seamlessHandoff,
                                        underwaterMuffling,
                                        mufflingWhenPaused,
                                        pauseVolumeMultiplier,
                                        guiMuffling,
                                        timeBetweenAudio,
                                        eventDelay,
                                        detectionRange,
                                        activationMobs,
                                        deactivationMobs,
                                        maxHealth,
                                        mobTargeting,
                                        syncGroup,
                                        isDead,
                                        startsLocked,
                                        unlocksEvent,
                                        relockWhenInactive,
                                        minY,
                                        maxY,
                                        minLight,
                                        maxLight,
                                        lightType,
                                        requireUnderwater,
                                        minX,
                                        maxX,
                                        minZ,
                                        maxZ,
                                        minWave,
                                        maxWave,
                                        raidStatus,
                                        strictBoundingBox,
                                        minStatisticValue,
                                        requireFov);

                        // A negative max means the event's gap is the constant timeBetweenAudio.
                        event.timeBetweenAudioMax = timeBetweenAudioMax;

                        event.jukeboxBehavior = jukeboxBehavior;

                        // Parse attacker_name
                        if (eventData.contains("attacker_name")) {
                            // Added to the event's existing attackerNames list; attackerMatcher is
                            // compiled only when the key exists, so events without it keep
                            // whatever the constructor set.
                            event.attackerNames.addAll(eventData.get("attacker_name"));
                            event.attackerMatcher =
                                    compileResourceMatcher(event.attackerNames);
                        }

                        event.guiMufflingDelay = guiMufflingDelay;
                        // Creates the list only if the constructor left it null, then appends the
                        // chosen blacklist.
                        if (event.guiMufflingBlacklist == null) event.guiMufflingBlacklist = new java.util.ArrayList<>();
                        event.guiMufflingBlacklist.addAll(guiMufflingBlacklist);

                        if (event.mobBlacklist == null) event.mobBlacklist = new java.util.ArrayList<>();
                        // The names are stored next to the predicate chosen above, so each event
                        // keeps its blacklist list and matcher in step.
                        event.mobBlacklist.addAll(mobBlacklist);
                        event.mobBlacklistMatcher = mobBlacklistMatcher;

                        event.healthOverrideThreshold = healthOverrideThreshold;
                        event.minHitboxWidth = minHitboxWidth;

                        // Overwrite the target_slots
                        if (eventData.contains("target_slots")) {
                            // Replaces whatever targetSlots held after construction, instead of
                            // appending to it.
                            event.targetSlots.clear();
                            event.targetSlots.addAll(eventData.get("target_slots"));
                        }

                        // Parse multi-resource requirement
                        event.requireAllResources =
                                (Boolean) eventData.getOrElse("require_all_resources", false);

                        // Parse explicit raw NBT
                        java.util.List<String> rawNbtList = eventData.get("nbt_match");
                        // The raw strings are kept for every category, including those for which
                        // no NBT matcher was compiled.
                        if (rawNbtList != null) {
                            event.rawNbtMatches.addAll(rawNbtList);
                        }

                        // Parse biome join_delay
                        if ("biomes".equals(triggerType)) {
                            // Only "biomes" events read join_delay, and only when it is a table.
                            // chance must be a number and min and max strings: {chance=0.5,
                            // min="0:10", max="1:00"} gives 0.5, 10 and 60. A missing chance gives
                            // 0, and a missing min or max becomes "0:00", which is 0.
                            Object rawJd = eventData.get("join_delay");
                            if (rawJd instanceof com.electronwill.nightconfig.core.Config jdCfg) {
                                Number chance = jdCfg.get("chance");
                                String minStr = jdCfg.get("min");
                                String maxStr = jdCfg.get("max");
                                event.joinDelayChance = chance != null ? chance.floatValue() : 0.0f;
                                event.joinDelayMin =
                                        parseSingleCooldown(minStr != null ? minStr : "0:00", 0.0f);
                                event.joinDelayMax =
                                        parseSingleCooldown(maxStr != null ? maxStr : "0:00", 0.0f);
                            }
                        }

                        // Stored only after every field is set; a same-named event already in the
                        // map is replaced.
                        LOADED_EVENTS.put(eventName, event);
                    }
                }
            }

            // An array of tables, each with group and tracks; entries missing either key, or with
            // an empty tracks list, are skipped.
            java.util.List<com.electronwill.nightconfig.core.Config> excludedBulkList =
                    configData.get("excluded_bulk_tracks");
            if (excludedBulkList != null) {
                for (com.electronwill.nightconfig.core.Config entry : excludedBulkList) {
                    String group = entry.get("group");
                    java.util.List<String> tracks = entry.get("tracks");
                    if (group != null && tracks != null && !tracks.isEmpty())
                        EXCLUDED_BULK_TRACKS
                                .computeIfAbsent(group, k -> new java.util.HashSet<>())
                                .addAll(tracks);
                }
            }

            // Playlists are linked by event name. This runs after every file over all tracks
            // loaded so far, against the events loaded so far, so each playlist is emptied first
            // and every track is linked once.
            for (com.telrivio.music_events.audio.MusicEvent event : LOADED_EVENTS.values()) event.playlist.clear();
            // A track is added once for each name in its targetEvents, so a repeated name adds it
            // twice to that playlist; names with no loaded event are skipped.
            for (com.telrivio.music_events.audio.AudioTrack track : LOADED_TRACKS) {
                for (String targetEventName : track.targetEvents) {
                    com.telrivio.music_events.audio.MusicEvent event =
                            LOADED_EVENTS.get(targetEventName);
                    if (event != null) event.playlist.add(track);
                }
            }

        } catch (Exception e) {
            // Only the message is printed, without a stack trace, and whatever this file loaded
            // before the error stays in place.
            System.err.println(
                    "[Music Events] Failed to load config file: " + e.getMessage());
        }
    }

    /**
     * Builds one AudioTrack from a single track table. fileName is shared by all tables under one
     * audios key, while internalId is unique per table.
     */
    private static void loadSingleTrack(
            String fileName,
            String internalId,
            com.electronwill.nightconfig.core.Config trackData) {
        // Volume defaults to 1.0 and weight to 100; weight is read with an Integer cast, so a
        // decimal weight throws.
        float volume = ((Number) trackData.getOrElse("volume", 1.0)).floatValue();
        int weight = ((Integer) trackData.getOrElse("weight", 100)).intValue();

        // Parse multi-event requirement; 0 is off
        int requireAllEvents = 0; 
        // Boolean true maps to 2 and false to 0, a number is truncated (2.7 gives 2), and an
        // absent key or any other type gives 0.
        Object rawRequire = trackData.get("require_all_events");
        if (rawRequire instanceof Boolean) {
            if ((Boolean) rawRequire) {
                requireAllEvents = 2; // Legacy compatibility: boolean true becomes 2
                LEGACY_REQUIRE_ALL_EVENTS_TRACKS.add(fileName);
            }
        } else if (rawRequire instanceof Number) {
            requireAllEvents = ((Number) rawRequire).intValue();
        }

        // target_events is preferred; the older key events is used only when target_events is
        // absent or empty.
        java.util.List<String> rawTargetEvents = trackData.get("target_events");
        if (rawTargetEvents == null || rawTargetEvents.isEmpty())
            rawTargetEvents = trackData.get("events");
        java.util.List<String> targetEvents = new java.util.ArrayList<>();
        if (rawTargetEvents != null) targetEvents.addAll(rawTargetEvents);

        float upgradeDelay = ((Number) trackData.getOrElse("upgrade_delay", 0.0)).floatValue();
        float upgradeFadeIn = ((Number) trackData.getOrElse("upgrade_fade_in", -1.0)).floatValue();
        float upgradeFadeOut =
                ((Number) trackData.getOrElse("upgrade_fade_out", -1.0)).floatValue();

        // start_time falls back to start, then to an empty string, which parseTime turns into -1.
        float startTime =
                parseTime(
                        trackData.getOrElse("start_time", trackData.<Object>getOrElse("start", "")));
        // An absent end_time also becomes -1 through parseTime.
        float endTime = parseTime(trackData.getOrElse("end_time", ""));

        // start_x defaults to -1 and is read with an Integer cast.
        int startX = ((Integer) trackData.getOrElse("start_x", -1)).intValue();

        float loopStart = -1.0f;
        float loopEnd = -1.0f;
        // String.valueOf lets numbers through as text, so loop_start = 30 becomes "30" and then 30
        // seconds; only the empty default skips parsing and leaves -1.
        String loopStartStr = String.valueOf(trackData.<Object>getOrElse("loop_start", ""));
        if (!loopStartStr.isEmpty()) loopStart = parseTime(loopStartStr);
        String loopEndStr = String.valueOf(trackData.<Object>getOrElse("loop_end", ""));
        if (!loopEndStr.isEmpty()) loopEnd = parseTime(loopEndStr);
        // A "loop" range written as "1:00-2:30" overrides loop_start and loop_end with 60 and 150.
        // It must be a TOML string, or the cast throws.
        String loopStr = (String) trackData.getOrElse("loop", "");
        if (loopStr.contains("-")) {
            String[] parts = loopStr.split("-");
            loopStart = parseTime(parts[0]);
            loopEnd = parseTime(parts[1]);
        }

        // play_once is read as an integer play behavior, not as a boolean, so a value of true
        // fails the cast.
        int playBehavior = ((Integer) trackData.getOrElse("play_once", 0)).intValue();

        // Kept null when absent, so an unset flag can be told apart from an explicit false.
        Boolean interruptible = null;
        if (trackData.contains("interruptible"))
            interruptible = (Boolean) trackData.get("interruptible");

        // Falls back to the universal breakthrough priority as read from the files loaded so far.
        int breakthroughPriority =
                ((Integer) trackData.getOrElse("breakthrough_priority", uniBreakthroughPriority))
                        .intValue();

        java.util.List<String> rawTrackWhitelist = trackData.get("interrupt_whitelist");
        java.util.List<String> finalWhitelist = new java.util.ArrayList<>();
        
        // Tracks only use their own whitelist, not the universal one
        if (rawTrackWhitelist != null) {
            finalWhitelist.addAll(rawTrackWhitelist);
        }

        // Left as an empty list when biomes is absent.
        java.util.List<String> rawBiomes = trackData.get("biomes");
        java.util.List<String> allowedBiomes = new java.util.ArrayList<>();
        if (rawBiomes != null) allowedBiomes.addAll(rawBiomes);

        // Positional arguments; endTime and allowedBiomes are not among them and are set on the
        // new track afterwards.
        AudioTrack newTrack =
                new AudioTrack(
                        internalId,
                        fileName,
                        volume,
                        weight,
                        requireAllEvents,
                        targetEvents,
                        upgradeDelay,
                        upgradeFadeIn,
                        upgradeFadeOut,
                        startTime,
                        startX,
                        loopStart,
                        loopEnd,
                        playBehavior,
                        interruptible,
                        breakthroughPriority,
                        finalWhitelist);

        newTrack.endTime = endTime;
        newTrack.allowedBiomes = allowedBiomes;
        // The track is added here, but it joins an event's playlist only in parseFile's relinking
        // pass.
        LOADED_TRACKS.add(newTrack);
    }

    /**
     * Returns one predicate that ORs an entry for each string, starting from reject-all, so null
     * or an empty list matches nothing. Checks run in a fixed order: a "category:" prefix, then a
     * "#" tag, then any text containing *, ? or ., and otherwise an exact id.
     */
    private static Predicate<PriorityEngine.PrecomputedMob> compileResourceMatcher(java.util.List<String> resources) {
        if (resources == null || resources.isEmpty()) return m -> false;
        Predicate<PriorityEngine.PrecomputedMob> finalPredicate = m -> false;

        for (String res : resources) {
            Predicate<PriorityEngine.PrecomputedMob> currentPredicate;
            if (res.startsWith("category:")) {
                // Strips the nine-character "category:" prefix. Matching ignores case against the
                // entity's category name, and the extra names undead, arthropod and illager match
                // through the entity type tags checked below.
                String cat = res.substring(9).toLowerCase();
                currentPredicate =
                        m -> {
                            if (m.entity
                                    .getType()
                                    .getCategory()
                                    .getName()
                                    .toLowerCase()
                                    .equals(cat)) return true;
                            if (cat.equals("undead")
                                    && m.entity
                                            .getType()
                                            .is(net.minecraft.tags.EntityTypeTags.UNDEAD))
                                return true;
                            if (cat.equals("arthropod")
                                    && m.entity
                                            .getType()
                                            .is(net.minecraft.tags.EntityTypeTags.ARTHROPOD))
                                return true;
                            if (cat.equals("illager")
                                    && m.entity
                                            .getType()
                                            .is(net.minecraft.tags.EntityTypeTags.ILLAGER))
                                return true;
                            return false;
                        };
            } else if (res.startsWith("#")) {
                // tryParse returns null for an invalid id, and that entry then never matches.
                String tagStr = res.substring(1);
                net.minecraft.resources.ResourceLocation tagId =
                        net.minecraft.resources.ResourceLocation.tryParse(tagStr);
                if (tagId != null) {
                    net.minecraft.tags.TagKey<net.minecraft.world.entity.EntityType<?>> tagKey =
                            net.minecraft.tags.TagKey.create(
                                    net.minecraft.core.registries.Registries.ENTITY_TYPE, tagId);
                    // The tag key is built once at load; membership is checked against the entity
                    // type each time the predicate runs.
                    currentPredicate = m -> m.entity.getType().is(tagKey);
                } else {
                    currentPredicate = m -> false;
                }
            } else if (res.contains("*") || res.contains("?") || res.contains(".")) {
                // Any id containing a dot also lands here, where the dot matches any character. A
                // * becomes .* only if the text holds no ".*" already, and ? stays a regex
                // quantifier, so "minecraft:zombies?" matches both "minecraft:zombie" and
                // "minecraft:zombies".
                String regexString = res;
                if (regexString.contains("*") && !regexString.contains(".*"))
                    regexString = regexString.replace("*", ".*");
                final String safeRegex = regexString;
                currentPredicate =
                        m -> {
                            try {
                                // String.matches needs the whole id to match and compiles the
                                // pattern on every call; a bad pattern just returns false each
                                // time.
                                return m.id.matches(safeRegex);
                            } catch (java.util.regex.PatternSyntaxException e) {
                                return false;
                            }
                        };
            } else {
                // A plain name must equal the mob id exactly, including case.
                currentPredicate = m -> m.id.equals(res);
            }
            // or() keeps the entries in list order and stops at the first that matches.
            finalPredicate = finalPredicate.or(currentPredicate);
        }
        return finalPredicate;
    }

    /**
     * Returns null for an absent or empty list, unlike compileResourceMatcher. Unparsable strings
     * are skipped with a message, so a list where every string is invalid yields a reject-all
     * predicate instead of null.
     */
    private static Predicate<PriorityEngine.PrecomputedMob> compileNbtMatcher(java.util.List<String> nbtList) {
        if (nbtList == null || nbtList.isEmpty()) return null;
        Predicate<PriorityEngine.PrecomputedMob> finalPredicate = m -> false;
        for (String nbtString : nbtList) {
            try {
                net.minecraft.nbt.CompoundTag parsedTag =
                        net.minecraft.nbt.TagParser.parseTag(nbtString);
                finalPredicate =
                        finalPredicate.or(
                                m -> {
                                    net.minecraft.nbt.CompoundTag mobTag =
                                            new net.minecraft.nbt.CompoundTag();
                                    // The entity is written into a fresh tag on every test, so
                                    // each evaluation pays for a full serialization.
                                    m.entity.saveWithoutId(mobTag);
                                    // With the last argument true, every key of the config tag
                                    // must exist in the mob tag with a matching value, and each
                                    // element of a config list must be found in the mob's list;
                                    // extra mob data is ignored.
                                    return net.minecraft.nbt.NbtUtils.compareNbt(
                                            parsedTag, mobTag, true);
                                });
            } catch (Exception e) {
                System.out.println("[Music Events] Invalid NBT string in config: " + nbtString);
            }
        }
        return finalPredicate;
    }

    /**
     * Same scheme as compileNbtMatcher, but it tests the local player and lays server-synced data
     * over the player's own tag first.
     */
    private static Predicate<net.minecraft.client.player.LocalPlayer> compilePlayerNbtMatcher(
            java.util.List<String> nbtList) {
        if (nbtList == null || nbtList.isEmpty()) return null;
        Predicate<net.minecraft.client.player.LocalPlayer> finalPredicate = p -> false;
        for (String nbtString : nbtList) {
            try {
                net.minecraft.nbt.CompoundTag parsedTag =
                        net.minecraft.nbt.TagParser.parseTag(nbtString);
                finalPredicate =
                        finalPredicate.or(
                                p -> {
                                    // A fresh tag is built on each test, so the overlay below
                                    // never changes the player's stored data.
                                    net.minecraft.nbt.CompoundTag playerTag =
                                            new net.minecraft.nbt.CompoundTag();
                                    p.saveWithoutId(playerTag);

                                    // Overlay the server-synced data over the local data
                                    net.minecraft.nbt.CompoundTag syncedData =
                                            com.telrivio.music_events.network.ClientSyncedData
                                                    .playerNbt;
                                    // ClientSyncedData.playerNbt is read on every test, so synced
                                    // updates after load take effect without recompiling. Each
                                    // top-level synced key replaces the whole local value of the
                                    // same name.
                                    if (syncedData != null) {
                                        for (String key : syncedData.getAllKeys()) {
                                            net.minecraft.nbt.Tag syncedTag = syncedData.get(key);
                                            if (syncedTag != null) playerTag.put(key, syncedTag);
                                        }
                                    }

                                    // Compared with the same containment rules as mob NBT, so a
                                    // config tag matches when all of its keys are found in the
                                    // merged tag.
                                    return net.minecraft.nbt.NbtUtils.compareNbt(
                                            parsedTag, playerTag, true);
                                });
            } catch (Exception e) {
                System.out.println(
                        "[Music Events] Invalid Player NBT string in config: " + nbtString);
            }
        }
        return finalPredicate;
    }
}
