/*
 * Writes the values typed into a config panel's edit boxes and dropdowns back onto AudioTrack
 * objects. In single-track mode the track is found by id in the loaded list and edited directly.
 * In bulk mode the inputs are first parsed into a proxy track, and then each active parameter is
 * copied from that proxy onto every track in the selected group that is not excluded. Coverage
 * counts decide whether a parameter that only some tracks in the group set is written to every
 * track or only to the tracks that already set it. Unparsable numbers keep the track's current
 * value, while unparsable times become -1.
 */
package com.telrivio.music_events.config.panels;

import com.telrivio.music_events.audio.AudioTrack;
import com.telrivio.music_events.config.MusicConfigManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.components.EditBox;

public class AudioSaver {

    /**
     * When coverage for the parameter is below the group total, only tracks that already hold a
     * non-default value are overwritten. When there is no coverage entry, or coverage equals the
     * total, every track is written. Example: coverage 3 of 5 writes to those 3 tracks only, and 5
     * of 5 writes to all five.
     */
    private static boolean shouldWriteParam(String param, AudioTrack t, Map<String, Integer> bulkParamCoverage, int bulkGroupTotal) {
        Integer cov = bulkParamCoverage.get(param);
        if (cov != null && cov < bulkGroupTotal) {
            return trackHasParam(t, param);
        }
        return true;
    }

    /**
     * "Has" means the value differs from its default: volume 1.0, weight 100, behavior, flags and
     * priority 0, times and fades above 0, start_x not -1. A whitelist counts only if it is
     * non-empty and differs from the shared MusicConfigManager.uniInterruptWhitelist. Unknown
     * names return false, so under partial coverage they are never written.
     */
    private static boolean trackHasParam(AudioTrack t, String param) {
        switch (param) {
            case "volume": return t.volume != 1.0f;
            case "weight": return t.weight != 100;
            case "play_once": return t.playBehavior != 0;
            case "interruptible": return t.interruptible != null;
            case "require_all_events": return t.requireAllEvents != 0;
            case "biomes": return t.allowedBiomes != null && !t.allowedBiomes.isEmpty();
            case "target_events": return t.targetEvents != null && !t.targetEvents.isEmpty();
            case "interrupt_whitelist": return t.interruptWhitelist != null && !t.interruptWhitelist.isEmpty() && !t.interruptWhitelist.equals(MusicConfigManager.uniInterruptWhitelist);
            case "loop_start": return t.loopStart > 0f;
            case "loop_end": return t.loopEnd > 0f;
            case "start_time": return t.startTime > 0f;
            case "end_time": return t.endTime > 0f;
            case "start_x": return t.startX != -1;
            case "upgrade_delay": return t.upgradeDelay > 0f;
            case "upgrade_fade_in": return t.upgradeFadeIn > 0f;
            case "upgrade_fade_out": return t.upgradeFadeOut > 0f;
            case "breakthrough_priority": return t.breakthroughPriority != 0;
            default: return false;
        }
    }

    /**
     * Does nothing without a selected group. A selected track id chooses single-track mode, and a
     * null id means bulk mode over the whole group.
     */
    public static void performSave(
            String selectedGroupSig, String selectedTrackId,
            Map<String, List<AudioTrack>> groupedTracks, AudioTrack bulkProxy,
            Map<String, EditBox> activeBoxes, Map<String, String> activeDropdownValues,
            List<String> activeTrackParams, Map<String, Integer> bulkParamCoverage, int bulkGroupTotal) {

        if (selectedGroupSig == null) return;

        if (selectedTrackId != null) {
            // If no loaded track has this id, nothing is saved and no error is reported.
            AudioTrack t = getTrackById(selectedTrackId);
            if (t != null) saveToTrack(t, activeBoxes, activeDropdownValues, activeTrackParams);
        } else {
            // The proxy must be filled before the loop, because the loop copies its fields rather
            // than reading the boxes again.
            saveToTrack(bulkProxy, activeBoxes, activeDropdownValues, activeTrackParams);

            List<AudioTrack> tracks = groupedTracks.get(selectedGroupSig);
            // Tracks are skipped by file name, and a group with no exclusion entry excludes
            // nothing.
            Set<String> excluded = MusicConfigManager.EXCLUDED_BULK_TRACKS.getOrDefault(selectedGroupSig, Collections.emptySet());

            if (tracks != null) {
                for (AudioTrack t : tracks) {
                    if (excluded.contains(t.fileName)) continue;

                    // A field is copied only if the panel shows it (activeTrackParams) and the
                    // coverage rule in shouldWriteParam allows it.
                    if (activeTrackParams.contains("volume") && shouldWriteParam("volume", t, bulkParamCoverage, bulkGroupTotal)) t.volume = bulkProxy.volume;
                    if (activeTrackParams.contains("weight") && shouldWriteParam("weight", t, bulkParamCoverage, bulkGroupTotal)) t.weight = bulkProxy.weight;
                    if (activeTrackParams.contains("play_once") && shouldWriteParam("play_once", t, bulkParamCoverage, bulkGroupTotal)) t.playBehavior = bulkProxy.playBehavior;
                    if (activeTrackParams.contains("interruptible") && shouldWriteParam("interruptible", t, bulkParamCoverage, bulkGroupTotal)) t.interruptible = bulkProxy.interruptible;
                    if (activeTrackParams.contains("require_all_events") && shouldWriteParam("require_all_events", t, bulkParamCoverage, bulkGroupTotal)) t.requireAllEvents = bulkProxy.requireAllEvents;
                    if (activeTrackParams.contains("loop_start") && shouldWriteParam("loop_start", t, bulkParamCoverage, bulkGroupTotal)) t.loopStart = bulkProxy.loopStart;
                    if (activeTrackParams.contains("loop_end") && shouldWriteParam("loop_end", t, bulkParamCoverage, bulkGroupTotal)) t.loopEnd = bulkProxy.loopEnd;
                    if (activeTrackParams.contains("start_time") && shouldWriteParam("start_time", t, bulkParamCoverage, bulkGroupTotal)) t.startTime = bulkProxy.startTime;
                    if (activeTrackParams.contains("end_time") && shouldWriteParam("end_time", t, bulkParamCoverage, bulkGroupTotal)) t.endTime = bulkProxy.endTime;
                    if (activeTrackParams.contains("start_x") && shouldWriteParam("start_x", t, bulkParamCoverage, bulkGroupTotal)) t.startX = bulkProxy.startX;
                    if (activeTrackParams.contains("upgrade_delay") && shouldWriteParam("upgrade_delay", t, bulkParamCoverage, bulkGroupTotal)) t.upgradeDelay = bulkProxy.upgradeDelay;
                    if (activeTrackParams.contains("upgrade_fade_in") && shouldWriteParam("upgrade_fade_in", t, bulkParamCoverage, bulkGroupTotal)) t.upgradeFadeIn = bulkProxy.upgradeFadeIn;
                    if (activeTrackParams.contains("upgrade_fade_out") && shouldWriteParam("upgrade_fade_out", t, bulkParamCoverage, bulkGroupTotal)) t.upgradeFadeOut = bulkProxy.upgradeFadeOut;
                    if (activeTrackParams.contains("breakthrough_priority") && shouldWriteParam("breakthrough_priority", t, bulkParamCoverage, bulkGroupTotal)) t.breakthroughPriority = bulkProxy.breakthroughPriority;

                    // Lists are refilled in place with clear and addAll, so each track keeps its
                    // own list instance and does not share the proxy's list.
                    if (activeTrackParams.contains("biomes") && shouldWriteParam("biomes", t, bulkParamCoverage, bulkGroupTotal)) { t.allowedBiomes.clear(); t.allowedBiomes.addAll(bulkProxy.allowedBiomes); }
                    if (activeTrackParams.contains("target_events") && shouldWriteParam("target_events", t, bulkParamCoverage, bulkGroupTotal)) { t.targetEvents.clear(); t.targetEvents.addAll(bulkProxy.targetEvents); }
                    if (activeTrackParams.contains("interrupt_whitelist") && shouldWriteParam("interrupt_whitelist", t, bulkParamCoverage, bulkGroupTotal)) {
                        t.interruptWhitelist.clear(); t.interruptWhitelist.addAll(bulkProxy.interruptWhitelist);
                    }
                }
            }
        }
    }

    /**
     * Only keys present in activeBoxes are touched. Number fields keep the current value on bad
     * input, but time fields take whatever parseTime returns, so blank or bad text stores -1.
     */
    private static void saveToTrack(AudioTrack t, Map<String, EditBox> activeBoxes, Map<String, String> activeDropdownValues, List<String> activeTrackParams) {
        if (activeBoxes.containsKey("volume")) t.volume = safeParseFloat(activeBoxes.get("volume").getValue(), t.volume);
        if (activeBoxes.containsKey("weight")) t.weight = safeParseInt(activeBoxes.get("weight").getValue(), t.weight);
        if (activeBoxes.containsKey("upgrade_delay")) t.upgradeDelay = safeParseFloat(activeBoxes.get("upgrade_delay").getValue(), t.upgradeDelay);
        if (activeBoxes.containsKey("upgrade_fade_in")) t.upgradeFadeIn = safeParseFloat(activeBoxes.get("upgrade_fade_in").getValue(), t.upgradeFadeIn);
        if (activeBoxes.containsKey("upgrade_fade_out")) t.upgradeFadeOut = safeParseFloat(activeBoxes.get("upgrade_fade_out").getValue(), t.upgradeFadeOut);
        if (activeBoxes.containsKey("start_time")) t.startTime = parseTime(activeBoxes.get("start_time").getValue());
        if (activeBoxes.containsKey("end_time")) t.endTime = parseTime(activeBoxes.get("end_time").getValue());
        if (activeBoxes.containsKey("start_x")) t.startX = safeParseInt(activeBoxes.get("start_x").getValue(), t.startX);
        if (activeBoxes.containsKey("breakthrough_priority")) t.breakthroughPriority = safeParseInt(activeBoxes.get("breakthrough_priority").getValue(), t.breakthroughPriority);
        if (activeBoxes.containsKey("loop_start")) t.loopStart = parseTime(activeBoxes.get("loop_start").getValue());
        if (activeBoxes.containsKey("loop_end")) t.loopEnd = parseTime(activeBoxes.get("loop_end").getValue());

        if (activeBoxes.containsKey("biomes")) {
            String raw = activeBoxes.get("biomes").getValue();
            t.allowedBiomes.clear();
            // Splits on commas, trims each part and drops empty parts: "plains, ,desert" gives
            // [plains, desert]. A blank box leaves the list empty.
            if(!raw.trim().isEmpty()) t.allowedBiomes.addAll(Arrays.stream(raw.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList());
        }
        if (activeBoxes.containsKey("target_events")) {
            String raw = activeBoxes.get("target_events").getValue();
            t.targetEvents.clear();
            // Parts are trimmed but not filtered here, so "a,,b" stores "a", "", "b".
            if(!raw.trim().isEmpty()) t.targetEvents.addAll(Arrays.stream(raw.split(",")).map(String::trim).toList());
        }
        if (activeBoxes.containsKey("interrupt_whitelist")) {
            String raw = activeBoxes.get("interrupt_whitelist").getValue();
            t.interruptWhitelist.clear();
            // Same parsing as the event list, with no filtering of empty parts.
            if(!raw.trim().isEmpty()) t.interruptWhitelist.addAll(Arrays.stream(raw.split(",")).map(String::trim).toList());
        }

        // The first digit of the dropdown label picks behavior 1 to 5, so "3 (Session)" gives 3.
        // With no dropdown value, the current behavior's own label is used, so the behavior is
        // kept. Any other text falls back to 1.
        if (activeTrackParams.contains("play_once")) {
            String val = activeDropdownValues.getOrDefault("play_once", getPlayOnceLabel(t.playBehavior));
            if (val.startsWith("1")) t.playBehavior = 1;
            else if (val.startsWith("2")) t.playBehavior = 2;
            else if (val.startsWith("3")) t.playBehavior = 3;
            else if (val.startsWith("4")) t.playBehavior = 4;
            else if (val.startsWith("5")) t.playBehavior = 5;
            else t.playBehavior = 1;
        }
    }

    /**
     * Maps 2 to 5 to their labels and every other value, including 0, to the label for 1. The
     * leading digit of each label is what saveToTrack reads back.
     */
    public static String getPlayOnceLabel(int behavior) {
        if (behavior == 2) return "2 (Event Lifetime)";
        if (behavior == 3) return "3 (Session)";
        if (behavior == 4) return "4 (JVM Session)";
        if (behavior == 5) return "5 (Persistent World)";
        return "1 (Round Robin)";
    }

    /**
     * Linear scan of the loaded tracks that returns the first match, or null when none matches.
     */
    private static AudioTrack getTrackById(String id) {
        for (AudioTrack t : MusicConfigManager.LOADED_TRACKS) if (t.trackId.equals(id)) return t;
        return null;
    }

    /**
     * Any exception, including one from a null input, returns the fallback unchanged.
     */
    private static float safeParseFloat(String val, float fallback) { try { return Float.parseFloat(val); } catch (Exception e) { return fallback; } }
    private static int safeParseInt(String val, int fallback) { try { return Integer.parseInt(val); } catch (Exception e) { return fallback; } }

    /**
     * Accepts plain seconds or minutes:seconds, for example "45.5" gives 45.5 and "1:30" gives
     * 1*60+30 = 90. Only the first two colon parts are used, so "1:2:3" gives 62. Blank text, text
     * that will not parse, or "5:", which has no second part, all give -1.
     */
    public static float parseTime(String timeStr) {
        try {
            if (timeStr == null || timeStr.trim().isEmpty()) return -1.0f;
            if (!timeStr.contains(":")) return Float.parseFloat(timeStr.trim());
            String[] parts = timeStr.split(":");
            float m = Float.parseFloat(parts[0].trim());
            float s = Float.parseFloat(parts[1].trim());
            return m * 60.0f + s;
        } catch (Exception e) { return -1.0f; }
    }
}
