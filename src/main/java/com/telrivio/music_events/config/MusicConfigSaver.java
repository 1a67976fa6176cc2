package com.telrivio.music_events.config;

import com.telrivio.music_events.audio.AudioTrack;
import com.telrivio.music_events.audio.MusicEvent;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;

public class MusicConfigSaver {

    /**
     * Returns nothing and throws nothing: any exception while writing is caught and only printed
     * to standard error. All data comes from MusicConfigManager's static fields, so the call must
     * come after those are loaded or edited.
     */
    public static void saveConfig() {
        Path configRoot = Minecraft.getInstance().gameDirectory.toPath().resolve("config/music_events");
        
        File configDir = configRoot.toFile();
        // The mkdirs result is ignored; if the folder cannot be made, listFiles returns null and
        // opening the FileWriter below fails into the catch.
        if (!configDir.exists()) configDir.mkdirs();

        // Only direct children ending in .toml are removed, and subfolders and other files are
        // left alone. Deletion runs before the write and each delete result is ignored, so a file
        // that cannot be deleted stays in place.
        File[] oldFiles = configDir.listFiles((dir, name) -> name.endsWith(".toml"));
        if (oldFiles != null) {
            for (File f : oldFiles) {
                f.delete(); 
            }
        }

        File masterFile = new File(configDir, "music_events.toml");
        
        // FileWriter truncates an existing file, and try-with-resources closes and flushes the
        // writer even when an exception is thrown midway. Only opening the file or a runtime
        // exception reaches the catch, since PrintWriter records write errors internally instead
        // of throwing.
        try (PrintWriter writer = new PrintWriter(new FileWriter(masterFile))) {
            
            writer.println("# ==========================================");
            writer.println("# UNIVERSAL SETTINGS");
            writer.println("# ==========================================");
            writer.println("[universal]");
            // Universal keys are compared with built-in baselines and omitted when equal: 0 for
            // the numeric values, 1.0 for the pause multiplier, "ignore" for jukebox behavior,
            // true for interruptible and false for the other flags.
            if (MusicConfigManager.uniFadeIn != 0.0f) writer.println("fade_in = " + MusicConfigManager.uniFadeIn);
            if (MusicConfigManager.uniFadeOut != 0.0f) writer.println("fade_out = " + MusicConfigManager.uniFadeOut);
            if (MusicConfigManager.uniPersistence != 0.0f) writer.println("persistence = " + MusicConfigManager.uniPersistence);
            // The cooldown key is written when the minimum is nonzero or the maximum is zero or
            // more, so a zero minimum with a negative maximum leaves it out. formatCooldownForToml
            // builds the value from both numbers.
            if (MusicConfigManager.uniTimeBetween != 0.0f || MusicConfigManager.uniTimeBetweenMax >= 0.0f) writer.println("time_between_audio = " + MusicConfigManager.formatCooldownForToml(MusicConfigManager.uniTimeBetween, MusicConfigManager.uniTimeBetweenMax));
            if (MusicConfigManager.uniMufflingWhenPaused != 0.0f) writer.println("muffling_when_paused = " + MusicConfigManager.uniMufflingWhenPaused);
            if (MusicConfigManager.uniUnderwaterMuffling != 0.0f) writer.println("underwater_muffling = " + MusicConfigManager.uniUnderwaterMuffling);
            if (MusicConfigManager.uniGuiMuffling != 0.0f) writer.println("gui_muffling = " + MusicConfigManager.uniGuiMuffling);
            if (!MusicConfigManager.uniJukeboxBehavior.equals("ignore")) writer.println("jukebox_behavior = \"" + MusicConfigManager.uniJukeboxBehavior + "\"");
            if (MusicConfigManager.uniPauseVolumeMultiplier != 1.0f) writer.println("pause_volume_multiplier = " + MusicConfigManager.uniPauseVolumeMultiplier);
            if (MusicConfigManager.uniPlayWhenPaused) writer.println("play_when_paused = true");
            if (!MusicConfigManager.uniInterruptible) writer.println("interruptible = false");
            if (MusicConfigManager.uniHardInterrupt) writer.println("hard_interrupt = true");
            if (MusicConfigManager.uniRememberTrack) writer.println("remember_track = true");
            if (MusicConfigManager.uniResumeTime) writer.println("resume_from_timestamp = true"); 
            if (MusicConfigManager.uniSeamlessHandoff) writer.println("seamless_handoff = true");
            if (!MusicConfigManager.uniInterruptWhitelist.isEmpty()) writer.println("interrupt_whitelist = " + formatList(MusicConfigManager.uniInterruptWhitelist));
            // Follows the same rule as time_between_audio above.
            if (MusicConfigManager.uniCooldownGroupTime != 0.0f || MusicConfigManager.uniCooldownGroupTimeMax >= 0.0f) writer.println("cooldown_group_time = " + MusicConfigManager.formatCooldownForToml(MusicConfigManager.uniCooldownGroupTime, MusicConfigManager.uniCooldownGroupTimeMax));
            if (!MusicConfigManager.uniCooldownGroupEvents.isEmpty()) writer.println("cooldown_group_events = " + formatList(MusicConfigManager.uniCooldownGroupEvents)); 
            if (MusicConfigManager.uniGuiMufflingDelay != 0.0f) writer.println("gui_muffling_delay = " + MusicConfigManager.uniGuiMufflingDelay);
            if (!MusicConfigManager.uniGuiMufflingBlacklist.isEmpty()) writer.println("gui_muffling_blacklist = " + formatList(MusicConfigManager.uniGuiMufflingBlacklist));
            if (!MusicConfigManager.uniMobBlacklist.isEmpty()) writer.println("mob_blacklist = " + formatList(MusicConfigManager.uniMobBlacklist));
			if (MusicConfigManager.uniMinHitboxWidth != 0.0f) writer.println("min_hitbox_width = " + MusicConfigManager.uniMinHitboxWidth);
            // (Also save the universal server sync list!)
            if (!MusicConfigManager.SERVER_SYNC_KEYS.isEmpty()) {
                writer.println("server_nbt_sync = " + formatList(MusicConfigManager.SERVER_SYNC_KEYS));
            }
            writer.println();

            writer.println("# ==========================================");
            writer.println("# EVENTS (TRIGGERS)");
            writer.println("# ==========================================");
            
            // Each event becomes one entry in an array of tables named by its trigger type, so
            // events sharing a type repeat the same header, for example two zones events both open
            // with [[events.zones]].
            for (MusicEvent event : MusicConfigManager.LOADED_EVENTS.values()) {
                writer.println("[[events." + event.triggerType + "]]");
                writer.println("event_name = \"" + event.eventName + "\"");
				// Forced Overrides (Delta Logic)
                if (event.priority != 0) writer.println("priority = " + event.priority);
                if (event.persistence != MusicConfigManager.uniPersistence) writer.println("persistence = " + event.persistence);
                if (event.fadeIn != MusicConfigManager.uniFadeIn) writer.println("fade_in = " + event.fadeIn);
                if (event.fadeOut != MusicConfigManager.uniFadeOut) writer.println("fade_out = " + event.fadeOut);
                
                // A difference in either bound writes both, because the one TOML value carries the
                // pair.
                if (event.timeBetweenAudio != MusicConfigManager.uniTimeBetween || event.timeBetweenAudioMax != MusicConfigManager.uniTimeBetweenMax) {
                    writer.println("time_between_audio = " + MusicConfigManager.formatCooldownForToml(event.timeBetweenAudio, event.timeBetweenAudioMax));
                }
                
                if (event.eventDelay != 0.0f) writer.println("event_delay = " + event.eventDelay);
                if (event.hardInterrupt != MusicConfigManager.uniHardInterrupt) writer.println("hard_interrupt = " + event.hardInterrupt);
                if (event.rememberTrack != MusicConfigManager.uniRememberTrack) writer.println("remember_track = " + event.rememberTrack);
                if (event.resumeFromTimestamp != MusicConfigManager.uniResumeTime) writer.println("resume_from_timestamp = " + event.resumeFromTimestamp);
                if (event.playWhenPaused != MusicConfigManager.uniPlayWhenPaused) writer.println("play_when_paused = " + event.playWhenPaused);
                if (event.seamlessHandoff != MusicConfigManager.uniSeamlessHandoff) writer.println("seamless_handoff = " + event.seamlessHandoff);
                if (event.underwaterMuffling != MusicConfigManager.uniUnderwaterMuffling) writer.println("underwater_muffling = " + event.underwaterMuffling);
                if (event.mufflingWhenPaused != MusicConfigManager.uniMufflingWhenPaused) writer.println("muffling_when_paused = " + event.mufflingWhenPaused);
                if (event.pauseVolumeMultiplier != MusicConfigManager.uniPauseVolumeMultiplier) writer.println("pause_volume_multiplier = " + event.pauseVolumeMultiplier);
                if (event.guiMuffling != MusicConfigManager.uniGuiMuffling) writer.println("gui_muffling = " + event.guiMuffling);
                
				if (!event.jukeboxBehavior.equals(MusicConfigManager.uniJukeboxBehavior)) writer.println("jukebox_behavior = \"" + event.jukeboxBehavior + "\"");
				// Global Context Conditions
                if (event.detectionRange != -1.0f) writer.println("detection_range = " + event.detectionRange); 
                
                // Mob counts, targeting, hitbox width, the mob blacklist and the health threshold
                // are written only for the mobs trigger, even when they are set on an event of
                // another type.
                if (event.activationMobs > 0 && "mobs".equals(event.triggerType)) writer.println("activation_mobs = " + event.activationMobs); 
                if (event.deactivationMobs > 0 && "mobs".equals(event.triggerType)) writer.println("deactivation_mobs = " + event.deactivationMobs); 
                if (event.mobTargeting && "mobs".equals(event.triggerType)) writer.println("mob_targeting = true"); 
                
				if (!event.syncGroup.isEmpty()) writer.println("sync_group = \"" + event.syncGroup + "\""); 
                if (event.isDead) writer.println("is_dead = true"); 
                
				if (event.startsLocked) writer.println("locked = true");
                if (!event.unlocksEvent.isEmpty()) writer.println("unlocks_event = \"" + event.unlocksEvent + "\"");
                if (event.relockWhenInactive) writer.println("relock_when_inactive = true");
				
				// 1. Environment Boundaries
                if (event.minY != -999999.0f) writer.println("min_y = " + event.minY);
                if (event.maxY != 999999.0f) writer.println("max_y = " + event.maxY);
                if (event.minX != -999999.0f) writer.println("min_x = " + event.minX);
                if (event.maxX != 999999.0f) writer.println("max_x = " + event.maxX);
                if (event.minZ != -999999.0f) writer.println("min_z = " + event.minZ);
                if (event.maxZ != 999999.0f) writer.println("max_z = " + event.maxZ);
                if (event.minLight != -1) writer.println("min_light = " + event.minLight); 
                if (event.maxLight != 16) writer.println("max_light = " + event.maxLight); 
                if (!event.lightType.equals("total")) writer.println("light_type = \"" + event.lightType + "\""); 
                if (event.requireUnderwater) writer.println("require_underwater = true"); 
                
                // 2. Raid Trigger Shared Parameters
                if (event.minWave != 0) writer.println("min_wave = " + event.minWave); 
                if (event.maxWave != 999) writer.println("max_wave = " + event.maxWave);
                if (!event.raidStatus.equals("any")) writer.println("status = \"" + event.raidStatus + "\""); 
                if (event.strictBoundingBox) writer.println("strict_bounding_box = true");
                
                // 3. THE SHARED VALUE TRIGGER
                if (event.minStatisticValue != 0) writer.println("min_value = " + event.minStatisticValue);
                // join_delay is written as an inline table, only for biomes events with a positive
                // chance; secondsToMmSs converts its min and max seconds.
                if ("biomes".equals(event.triggerType) && event.joinDelayChance > 0.0f) {
                    writer.println("join_delay = { chance = " + event.joinDelayChance + ", min = \"" + MusicConfigManager.secondsToMmSs(event.joinDelayMin) + "\", max = \"" + MusicConfigManager.secondsToMmSs(event.joinDelayMax) + "\" }");
                }
				// Immersion
                if (event.guiMufflingDelay != MusicConfigManager.uniGuiMufflingDelay) writer.println("gui_muffling_delay = " + event.guiMufflingDelay);
                // List equals compares order as well as contents, so the same entries in a
                // different order still write the event's list.
                if (!event.guiMufflingBlacklist.equals(MusicConfigManager.uniGuiMufflingBlacklist)) writer.println("gui_muffling_blacklist = " + formatList(event.guiMufflingBlacklist));
                
                if (event.requireFov > 0 && ("mobs".equals(event.triggerType) || "kill".equals(event.triggerType))) {
                    writer.println("require_fov = " + event.requireFov);
                }
                
				if (event.healthOverrideThreshold != 0.0f && "mobs".equals(event.triggerType)) writer.println("health_override_threshold = " + event.healthOverrideThreshold);
				
				// An event width of 0 is never written, even when the universal width is nonzero.
				if ("mobs".equals(event.triggerType) && event.minHitboxWidth != MusicConfigManager.uniMinHitboxWidth && event.minHitboxWidth != 0.0f) {
                    writer.println("min_hitbox_width = " + event.minHitboxWidth);
                }
				
				if ("mobs".equals(event.triggerType) && !event.mobBlacklist.equals(MusicConfigManager.uniMobBlacklist)) {
                    writer.println("mob_blacklist = " + formatList(event.mobBlacklist));
                }
                
				if (event.maxHealth > 0.0f && ("mobs".equals(event.triggerType) || "player".equals(event.triggerType))) writer.println("max_health = " + event.maxHealth);
				
				if (!event.rawNbtMatches.isEmpty()) {
                    writer.println("nbt_match = " + formatList(event.rawNbtMatches));
                }
				
				// --- RESOURCE TRIGGER SETTINGS ---
                if (!event.triggerResources.isEmpty()) {
                    writer.println("resource_name = " + formatList(event.triggerResources));
                }
                if (event.requireAllResources) {
                    writer.println("require_all_resources = true");
                }
                
                // --- SLOT LIMITS FOR RESOURCE TRIGGER AND OTHER THINGS ---
                if (event.targetSlots != null && !event.targetSlots.isEmpty() && !(event.targetSlots.size() == 1 && event.targetSlots.get(0).equals("any"))) {
                    writer.println("target_slots = " + formatList(event.targetSlots));
                }
				
				writer.println();

                // --- ENTITY (DAMAGE/PLAYER) MATCHERS ---
                if (!event.attackerNames.isEmpty()) {
                    writer.println("attacker_name = " + formatList(event.attackerNames));
                }
				
                writer.println();
            }

            writer.println("# ==========================================");
            writer.println("# AUDIOS (SONGS)");
            writer.println("# ==========================================");
            
            for (AudioTrack track : MusicConfigManager.LOADED_TRACKS) {
                // The file name is a quoted key, so dots in it, such as those of a file extension,
                // stay part of one key instead of nesting tables.
                writer.println("[[audios.\"" + track.fileName + "\"]]");
                
				// Audio-specific overrides (delta logic)
                if (track.volume != 1.0f) writer.println("volume = " + track.volume);
                if (track.weight != 100) writer.println("weight = " + track.weight);
                if (track.requireAllEvents != 0) writer.println("require_all_events = " + track.requireAllEvents);
                
				if (track.upgradeDelay != 0.0f) writer.println("upgrade_delay = " + track.upgradeDelay);
                if (track.upgradeFadeIn != -1.0f) writer.println("upgrade_fade_in = " + track.upgradeFadeIn);
                if (track.upgradeFadeOut != -1.0f) writer.println("upgrade_fade_out = " + track.upgradeFadeOut);
                
				// Loop points use -1 as unset, while start and end times are written only when
				// positive. All four go through formatTime, so 95.0 becomes "1:35".
				if (track.loopStart != -1.0f) writer.println("loop_start = \"" + formatTime(track.loopStart) + "\"");
                if (track.loopEnd != -1.0f) writer.println("loop_end = \"" + formatTime(track.loopEnd) + "\"");
                if (track.startTime > 0.0f) writer.println("start_time = \"" + formatTime(track.startTime) + "\"");
                if (track.endTime > 0.0f) writer.println("end_time = \"" + formatTime(track.endTime) + "\"");
                if (track.startX != -1) writer.println("start_x = " + track.startX);
                // playBehavior is written under the key play_once.
                if (track.playBehavior != 0) writer.println("play_once = " + track.playBehavior);
                
                if (track.breakthroughPriority != MusicConfigManager.uniBreakthroughPriority) writer.println("breakthrough_priority = " + track.breakthroughPriority);
                // interruptible is a nullable Boolean, and null means the track sets nothing. A
                // non-null value is unboxed for the comparison with the universal flag.
                if (track.interruptible != null && track.interruptible != MusicConfigManager.uniInterruptible) writer.println("interruptible = " + track.interruptible);
                if (track.interruptWhitelist != null && !track.interruptWhitelist.equals(MusicConfigManager.uniInterruptWhitelist)) writer.println("interrupt_whitelist = " + formatList(track.interruptWhitelist));                
				
                if (track.allowedBiomes != null && !track.allowedBiomes.isEmpty()) writer.println("biomes = " + formatList(track.allowedBiomes));
                if (track.targetEvents != null && !track.targetEvents.isEmpty()) writer.println("target_events = " + formatList(track.targetEvents));
                writer.println();
            }
			// --- BULK TRACK EXCLUSIONS ---
            if (!MusicConfigManager.EXCLUDED_BULK_TRACKS.isEmpty()) {
                writer.println("# ==========================================");
                writer.println("# EXCLUDED BULK TRACKS");
                writer.println("# ==========================================");
                
                // Group order follows the map's iteration order, and groups with a null or empty
                // set produce no output.
                for (Map.Entry<String, Set<String>> entry : MusicConfigManager.EXCLUDED_BULK_TRACKS.entrySet()) {
                    if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                        writer.println("[[excluded_bulk_tracks]]");
                        // The group name is escaped for backslashes and quotes, as formatList
                        // escapes the track names.
                        String safeGroup = entry.getKey().replace("\\", "\\\\").replace("\"", "\\\"");
                        writer.println("group = \"" + safeGroup + "\"");
                        
                        // Convert the Set to a List and use the existing formatList method
                        writer.println("tracks = " + formatList(new ArrayList<>(entry.getValue())));
                        writer.println();
                    }
                }
            }
            // Printed only after every section has been written without an exception.
            System.out.println("[Music Events] Successfully saved config to TOML!");
            
        } catch (Exception e) {
            // Only the exception message is printed; the stack trace is not.
            System.err.println("[Music Events] Failed to save config file: " + e.getMessage());
        }
    }

	// --- Helper to format lists for TOML ---
    private static String formatList(List<String> list) {
        // Null and empty both yield an empty TOML array.
        if (list == null || list.isEmpty()) return "[]";
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: the items a"b and c give ["a\"b", "c"].
        StringBuilder sb = new StringBuilder("[\"");
        // Backslashes and quotes inside an item are escaped, as for the group name.
        sb.append(String.join("\", \"", list.stream().map(s -> s.replace("\\", "\\\\").replace("\"", "\\\"")).toList()));
        sb.append("\"]");
        return sb.toString();
    }

    // --- Helper to format float seconds back into clean m:ss TOML string ---
    private static String formatTime(float totalSeconds) {
        // Negative input returns an empty string.
        if (totalSeconds < 0) return "";
        // The cast binds before the division, so minutes come from the truncated whole seconds
        // while the remainder keeps its fraction: 125.5 gives m = 2 and s = 5.5.
        int m = (int) totalSeconds / 60;
        float s = totalSeconds % 60;
        // Whole seconds print as 2:05. Other values get two decimals padded to width five, giving
        // 2:05.50, and Locale.US keeps the decimal separator a period.
        if (s == Math.floor(s)) return String.format("%d:%02d", m, (int) s);
        return String.format(Locale.US, "%d:%05.2f", m, s);
    }
}
