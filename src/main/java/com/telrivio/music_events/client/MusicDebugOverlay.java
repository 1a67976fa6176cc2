/*
 * Draws a text debug panel at the top-left of the screen showing the music-event engine state,
 * track playback progress, cooldowns and play-once memory counts, with optional performance,
 * standby, persistence, GUI and mob sections chosen by ModConfig flags. renderDebug reads static
 * fields from PriorityEngine, AudioController, ContextEvaluator and AudioMemory on every call and
 * stacks its lines downward using a running y coordinate. The helper renderers take the current y
 * and return the advanced one, so sections never overlap. toggle flips a static flag, and
 * renderDebug checks that flag before drawing anything.
 */
package com.telrivio.music_events.client;

import com.telrivio.music_events.ModConfig;
import com.telrivio.music_events.audio.AudioController;
import com.telrivio.music_events.audio.AudioMemory;
import com.telrivio.music_events.audio.MusicEvent;
import com.telrivio.music_events.audio.OpenALStreamer;
import com.telrivio.music_events.evaluator.ContextEvaluator;
import com.telrivio.music_events.evaluator.PriorityEngine;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class MusicDebugOverlay {

    /**
     * Shared by toggle and renderDebug; it starts false, so nothing is drawn until the first
     * accepted toggle.
     */
    private static boolean isEnabled = false;
    /**
     * Time of the last accepted toggle in milliseconds; it is compared against the clock to reject
     * quick repeats.
     */
    private static long lastToggleTime = 0;

    public static void toggle() {
        // Debounce: a call less than 250 ms after the last accepted one is ignored, so rapid
        // repeated calls flip the flag only once.
        if (System.currentTimeMillis() - lastToggleTime > 250) {
            isEnabled = !isEnabled;
            lastToggleTime = System.currentTimeMillis();
        }
    }

    /**
     * Returns at once when the overlay is disabled or the font is not yet available, so it is
     * cheap to call every frame.
     */
    public static void renderDebug(GuiGraphics guiGraphics) {
        if (!isEnabled) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.font == null) return;

        // Running vertical cursor: each text line adds 10 px, and section ends add 15 px, or an
        // extra 5 px, as spacing.
        int y = 10;
        int color = 0xFFFFFF;
        
        guiGraphics.drawString(mc.font, "--- MUSIC EVENTS DEBUG ---", 10, y, 0xFFAA00); 
        y += 15;

        // --- SECTION 0: PERFORMANCE METRICS ---
        if (ModConfig.showPerformanceMetrics) {
            guiGraphics.drawString(mc.font, "--- PERFORMANCE ---", 10, y, 0x55FFFF);
            y += 10;
            
            // Thresholds are checked from the highest down: below 1.0 ms stays 0x55FF55, then 1.0,
            // 2.0, 5.0 and 10.0 ms each switch the colour; for example, 3.2 ms gets 0xFFAA00.
            double cpu = ContextEvaluator.lastTickTimeMs;
            int cpuColor = 0x55FF55; 
            if (cpu >= 10.0) cpuColor = 0xFF0000;      
            else if (cpu >= 5.0) cpuColor = 0xFF5555; 
            else if (cpu >= 2.0) cpuColor = 0xFFAA00; 
            else if (cpu >= 1.0) cpuColor = 0xFFFF55; 
            
            guiGraphics.drawString(mc.font, String.format("Mod CPU Time: %.3f ms", cpu), 15, y, cpuColor);
            y += 15;
        }

        // --- SECTION 1: MAIN ENGINE ---
        String eventName = PriorityEngine.currentActiveEvent != null ? PriorityEngine.currentActiveEvent.eventName : "NONE";
        // A priority of -1 marks that no event is active, matching the "NONE" name.
        int priority = PriorityEngine.currentActiveEvent != null ? PriorityEngine.currentActiveEvent.priority : -1;
        
        guiGraphics.drawString(mc.font, "Active Event: " + eventName + " (P: " + priority + ")", 10, y, 0x55FF55);
        y += 10;
        
        // A negative timer means no upgrade is pending; a timer of exactly 0 is still shown.
        if (PriorityEngine.pendingUpgradeTimer >= 0) {
            guiGraphics.drawString(mc.font, String.format("Transition Delay: %.1fs remaining...", PriorityEngine.pendingUpgradeTimer), 15, y, 0xFF5555);
            y += 10;
        }

        if (PriorityEngine.globalGroupCooldownTimer > 0) {
            guiGraphics.drawString(mc.font, "Group Cooldown: " + fmtCooldown(PriorityEngine.globalGroupCooldownTimer), 10, y, 0xFF5555);
            y += 10;
        }

        // --- PERSONAL COOLDOWNS ---
        boolean hasPersonalCooldowns = false;
        // This first pass only checks whether any timer is positive, so the heading appears only
        // when at least one entry will be listed; zero and negative entries are never printed.
        for (float val : PriorityEngine.eventCooldownTimers.values()) {
            if (val > 0) { hasPersonalCooldowns = true; break; }
        }
        
        if (hasPersonalCooldowns) {
            guiGraphics.drawString(mc.font, "Personal Cooldowns:", 10, y, 0xFFAA00);
            y += 10;
            for (Map.Entry<String, Float> entry : PriorityEngine.eventCooldownTimers.entrySet()) {
                if (entry.getValue() > 0) {
                    guiGraphics.drawString(mc.font, " - " + entry.getKey() + ": " + fmtCooldown(entry.getValue()), 15, y, 0xFF5555);
                    y += 10;
                }
            }
            y += 5;
        }
        
        // --- SECTION 2: AUDIO CONTROLLER STATE ---
        String trackName = "None";
        String progressString = "0:00 / 0:00";
        String fadeStr = "";
        
        // With no track playing, the defaults "None" and "0:00 / 0:00" are shown with no fade
        // suffix.
        if (AudioController.currentPlayingTrack != null) {
            trackName = AudioController.currentPlayingTrack.fileName;
            float currentTime = AudioController.getCurrentTimestamp();
            float totalTime = OpenALStreamer.getTrackDuration(trackName);
            
            // A positive endTime replaces the file duration, so a track cut at 95 s shows a total
            // of 1:35.
            if (AudioController.currentPlayingTrack.endTime > 0) {
                totalTime = AudioController.currentPlayingTrack.endTime;
            }
            
            // The cast binds before the division, so fractions are truncated: 125.7 s becomes 125,
            // which gives 2 min and 5 s, shown as 2:05.
            int pMin = (int) currentTime / 60;
            int pSec = (int) currentTime % 60;
            int tMin = (int) totalTime / 60;
            int tSec = (int) totalTime % 60;
            
            progressString = String.format("%d:%02d / %d:%02d", pMin, pSec, tMin, tSec);
            
            // Rewinding and fading in both report the remaining fade-in time; only the label
            // differs.
            if (AudioController.currentState == AudioController.AudioState.REWINDING) {
                float inFade = AudioController.getRemainingFadeInTime();
                fadeStr = String.format(" | Rewind: %.1fs", inFade);
            } else if (AudioController.currentState == AudioController.AudioState.FADING_IN) {
                float inFade = AudioController.getRemainingFadeInTime();
                fadeStr = String.format(" | Fade: %.1fs", inFade);
            }
            
            if (AudioController.getCurrentMuffleAmount() > 0.0f) {
                fadeStr += String.format(" | Muffled: %.1f", AudioController.getCurrentMuffleAmount());
            }
        }

        // True only when the previous track is the one currently fading out and fade time remains;
        // its block is then drawn above the current track instead of below it.
        boolean previousIsFadingOut = AudioController.previousTrackName != null && 
                                      AudioController.previousTrackName.equals(AudioController.fadingOutTrackName) && 
                                      AudioController.getRemainingFadeOutTime() > 0;

        if (previousIsFadingOut) {
            y = renderPreviousTrackInfo(guiGraphics, mc, y, color);
        }

        guiGraphics.drawString(mc.font, "Playing: " + trackName, 10, y, 0x55FFFF); 
        y += 10;
        guiGraphics.drawString(mc.font, "  Progress: " + progressString + " | State: " + AudioController.currentState + fadeStr, 15, y, color);
        y += 15; 
        
        // Drawn below only when it was not already drawn above, so the previous track appears at
        // most once.
        if (AudioController.previousTrackName != null && !previousIsFadingOut) {
            y = renderPreviousTrackInfo(guiGraphics, mc, y, color);
        }

        // Play-Once Memory Stats (shows current event + last event if different)
        y = renderPlayOnceStats(guiGraphics, mc, y);
        
        // --- SECTION 3: STANDBY EVENTS ---
        if (ModConfig.showStandbyEvents) {
            guiGraphics.drawString(mc.font, "Standby Events:", 10, y, 0xFFAA00);
            y += 10;
            boolean hasStandby = false;
            // Names equal to the active event's name are skipped, so only the other active events
            // are listed; when no event is active, every name is compared against "NONE".
            for (String activeName : PriorityEngine.currentlyActiveEventNames) {
                if (!activeName.equals(eventName)) {
                    guiGraphics.drawString(mc.font, " - " + activeName, 15, y, 0xAAAAAA);
                    y += 10;
                    hasStandby = true;
                }
            }
            if (!hasStandby) {
                guiGraphics.drawString(mc.font, " - None", 15, y, 0x555555);
                y += 10;
            }
            y += 5;
        }

        // --- SECTION 4: PERSISTENCE TIMERS (Ghosts) ---
        if (ModConfig.showPersistenceTimers) {
            guiGraphics.drawString(mc.font, "Persistence Timers (Ghosts):", 10, y, 0xFFAA00);
            y += 10;
            
            // An empty map prints "None"; otherwise each remaining time is printed with one
            // decimal.
            if (PriorityEngine.persistenceTimers.isEmpty()) {
                guiGraphics.drawString(mc.font, " - None", 15, y, 0x555555);
                y += 10;
            } else {
                for (Map.Entry<String, Float> entry : PriorityEngine.persistenceTimers.entrySet()) {
                    guiGraphics.drawString(mc.font, String.format(" - %s: %.1fs", entry.getKey(), entry.getValue()), 15, y, 0xFF5555);
                    y += 10;
                }
            }
            y += 5;
        }

        // --- SECTION 4.1: GUI & LOOKING AT ---
        if (ModConfig.showCurrentGui) {
            Screen currentScreen = mc.screen;
            // Only the screen's simple class name is shown, or "None" when no screen is open.
            String screenName = (currentScreen != null) ? currentScreen.getClass().getSimpleName() : "None";
            guiGraphics.drawString(mc.font, "Current GUI: " + screenName, 10, y, 0x55FFFF);
            y += 15;
        }

        // --- SECTION 5: MOB TARGETING (Nearby & Reverse) ---
        if (ModConfig.showNearbyMobs) {
            // 1. Looking At
            guiGraphics.drawString(mc.font, "Currently Looking At:", 10, y, 0xFFAA00);
            y += 10;
            String lookingAtStr = "None";
            if (mc.crosshairPickEntity != null) {
                // Players get a fixed id string; every other entity is looked up in the entity
                // type registry.
                if (mc.crosshairPickEntity instanceof Player) {
                    lookingAtStr = "minecraft:player";
                } else {
                    ResourceLocation rl = BuiltInRegistries.ENTITY_TYPE.getKey(mc.crosshairPickEntity.getType());
                    // If the registry returns no key, the label stays "None".
                    if (rl != null) lookingAtStr = rl.toString();
                }
            }
            guiGraphics.drawString(mc.font, " - " + lookingAtStr, 15, y, 0xAAAAAA);
            y += 15;

            // 2. Targeting You
            guiGraphics.drawString(mc.font, "Targeting You:", 10, y, 0xFF5555);
            y += 10;
            boolean hasTargeting = false;
            // Only counts above zero are listed, and "None" is printed when there are none; the
            // nearby-mob list below uses the same rule.
            for (Map.Entry<String, Integer> entry : PriorityEngine.TARGETING_MOBS.entrySet()) {
                if (entry.getValue() > 0) {
                    guiGraphics.drawString(mc.font, " - " + entry.getKey() + ": " + entry.getValue(), 15, y, 0xFF5555);
                    y += 10;
                    hasTargeting = true;
                }
            }
            if (!hasTargeting) {
                guiGraphics.drawString(mc.font, " - None", 15, y, 0x555555);
                y += 10;
            }
            y += 15;

            // 3. Nearby Mobs
            guiGraphics.drawString(mc.font, "Nearby Mobs:", 10, y, 0xFFAA00);
            y += 10;
            boolean hasMobs = false;
            for (Map.Entry<String, Integer> entry : ContextEvaluator.NEARBY_MOBS.entrySet()) {
                if (entry.getValue() > 0) {
                    guiGraphics.drawString(mc.font, " - " + entry.getKey() + ": " + entry.getValue(), 15, y, color);
                    y += 10;
                    hasMobs = true;
                }
            }
            if (!hasMobs) {
                guiGraphics.drawString(mc.font, " - None", 15, y, 0x555555);
                y += 10;
            }
        }
    }

    /**
     * Splits the truncated whole seconds into minutes and zero-padded seconds; for example, 75.9
     * becomes 75, shown as "1:15".
     */
    private static String fmtCooldown(float seconds) {
        int m = (int) seconds / 60;
        int s = (int) seconds % 60;
        return m + ":" + String.format("%02d", s);
    }

    /**
     * Index 0 is blank so that play-once levels 1 to 5 index the array directly; any other level
     * is shown as "Lvl" plus its number.
     */
    private static final String[] PLAY_ONCE_NAMES = {"", "Round Robin", "Event Life", "Session", "JVM", "World"};

    /**
     * Returns y unchanged when neither event has stats; otherwise it returns y past the section
     * plus 5 px of spacing.
     */
    private static int renderPlayOnceStats(GuiGraphics guiGraphics, Minecraft mc, int y) {
        MusicEvent current = PriorityEngine.currentActiveEvent;
        MusicEvent last = PriorityEngine.lastActiveEvent;
        
        // If last is the same as current, don't show it
        if (last == current) last = null;
        
        // Check if we have any stats to show
        boolean hasCurrentStats = false;
        boolean hasLastStats = false;
        LinkedHashMap<Integer, int[]> currentStats = null;
        LinkedHashMap<Integer, int[]> lastStats = null;
        
        if (current != null) {
            // Each entry maps a play-once level to an array that is printed as arr[0] remaining
            // out of arr[1]; entries are drawn in the map's iteration order.
            currentStats = AudioMemory.getPlayOnceStats(current, current.playlist);
            hasCurrentStats = !currentStats.isEmpty();
        }
        
        if (last != null) {
            lastStats = AudioMemory.getPlayOnceStats(last, last.playlist);
            hasLastStats = !lastStats.isEmpty();
        }
        
        // Skip section entirely if no stats to show
        if (!hasCurrentStats && !hasLastStats) {
            return y;
        }
        
        guiGraphics.drawString(mc.font, "Play-Once Memory:", 10, y, 0xFFAA00);
        y += 10;
        
        // Show current event stats
        if (hasCurrentStats) {
            guiGraphics.drawString(mc.font, " [" + current.eventName + "] (Current):", 15, y, 0x55FFFF);
            y += 10;
            
            for (Map.Entry<Integer, int[]> entry : currentStats.entrySet()) {
                int lvl = entry.getKey();
                int[] arr = entry.getValue();
                String lvlName = (lvl >= 1 && lvl <= 5) ? PLAY_ONCE_NAMES[lvl] : "Lvl" + lvl;
                // Red if none remaining, gray otherwise
                int statColor = (arr[0] == 0) ? 0xFF5555 : 0xAAAAAA;
                guiGraphics.drawString(mc.font, String.format("   %s: %d/%d remaining", lvlName, arr[0], arr[1]), 20, y, statColor);
                y += 10;
            }
        }
        
        // Show last event stats
        if (hasLastStats) {
            guiGraphics.drawString(mc.font, " [" + last.eventName + "] (Last):", 15, y, 0xAAAAAA);
            y += 10;
            
            for (Map.Entry<Integer, int[]> entry : lastStats.entrySet()) {
                int lvl = entry.getKey();
                int[] arr = entry.getValue();
                String lvlName = (lvl >= 1 && lvl <= 5) ? PLAY_ONCE_NAMES[lvl] : "Lvl" + lvl;
                // Same layout as the current event, but non-exhausted levels use the darker
                // 0x777777 so the last event reads as secondary.
                int statColor = (arr[0] == 0) ? 0xFF5555 : 0x777777;
                guiGraphics.drawString(mc.font, String.format("   %s: %d/%d remaining", lvlName, arr[0], arr[1]), 20, y, statColor);
                y += 10;
            }
        }
        y += 5;
        
        return y;
    }

    /**
     * Draws two lines for the previous track from its stored timestamp and duration, labelled
     * STOPPED unless it is the track currently fading out, and returns the advanced y.
     */
    private static int renderPreviousTrackInfo(GuiGraphics guiGraphics, Minecraft mc, int y, int color) {
        String fTrackName = AudioController.previousTrackName;
        float fCurrentTime = AudioController.previousTrackTimestamp;
        float fTotalTime = AudioController.previousTrackDuration;
        
        String fState = "STOPPED";
        String fFadeStr = "";
        
        if (fTrackName != null && fTrackName.equals(AudioController.fadingOutTrackName)
                && AudioController.getRemainingFadeOutTime() > 0) {
            float fadingTime = AudioController.getFadingTimestamp();
            // A negative fading timestamp is ignored, and the stored position is kept.
            if (fadingTime >= 0) fCurrentTime = fadingTime;

            float remainingFadeTime = AudioController.getRemainingFadeOutTime();
            fState = "FADING_OUT";
            fFadeStr = String.format(" | Fade: %.1fs", remainingFadeTime);
            if (AudioController.getCurrentMuffleAmount() > 0.0f) {
                fFadeStr += String.format(" | Muffled: %.1f", AudioController.getCurrentMuffleAmount());
            }
        }

        // Clamping stops negative values from printing odd text: -65 s gives -1 and -5, which are
        // clamped to show 0:00.
        int fPM = Math.max(0, (int) fCurrentTime / 60);
        int fPS = Math.max(0, (int) fCurrentTime % 60);
        int fTM = Math.max(0, (int) fTotalTime / 60);
        int fTS = Math.max(0, (int) fTotalTime % 60);
        String fProgressDesc = String.format("%d:%02d / %d:%02d", fPM, fPS, fTM, fTS);

        guiGraphics.drawString(mc.font, "Previously Played: " + (fTrackName == null ? "None" : fTrackName), 10, y, 0xAAAAAA); 
        y += 10;
        guiGraphics.drawString(mc.font, "  Progress: " + fProgressDesc + " | State: " + fState + fFadeStr, 15, y, color);
        y += 15;
        
        return y;
    }
}
