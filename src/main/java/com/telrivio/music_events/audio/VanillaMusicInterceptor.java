/*
 * Keeps the game's built-in background music silent while this mod's own track, its fade-out or a
 * hover preview is playing, and lets it resume after a short grace period. onPlaySound cancels
 * MUSIC-category sounds while disableVanillaMusic is set, and it records RECORDS-category sounds
 * for isJukeboxPlaying. onClientTickPre and onClientTick are called each tick. They compare the
 * current mod and preview state with the flags saved on the previous tick and adjust the music
 * manager's next-song delay and current track through reflection. The Field handles they use are
 * cached in static fields. The screen hooks add a cooldown slider to the sound options screen and
 * reposition it against the list scroll on init, render, click and drag.
 */
package com.telrivio.music_events.audio;

import com.telrivio.music_events.ModConfig;
import com.telrivio.music_events.client.VanillaCooldownSlider;

import java.lang.reflect.Field;
import java.util.List;

public class VanillaMusicInterceptor {
    /**
     * Starts true, so music is cancelled until a tick method first recomputes it. Both tick
     * methods rewrite it each tick.
     */
    public static boolean disableVanillaMusic = true;
    /**
     * Filled by onPlaySound. Entries are only pruned when isJukeboxPlaying runs and the sound
     * manager reports them inactive.
     */
    public static final List<net.minecraft.client.resources.sounds.SoundInstance> activeRecords = new java.util.ArrayList<>();

    /**
     * Returns true if any still-active record sound lies within 64 blocks of the player. 4096 is
     * 64 squared, because distanceToSqr returns a squared distance.
     */
    public static boolean isJukeboxPlaying() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.getSoundManager() == null) return false;
        // Pruning happens before the player check, so stale entries are dropped even when there is
        // no player.
        activeRecords.removeIf(s -> !mc.getSoundManager().isActive(s));
        if (mc.player == null) return false;
        for (var sound : activeRecords) {
            if (mc.player.distanceToSqr(sound.getX(), sound.getY(), sound.getZ()) <= 4096.0) return true;
        }
        return false;
    }

    /**
     * These flags hold the previous tick's state so onClientTick can detect when playback or a
     * preview starts or stops.
     */
    private static boolean wasModPlaying = false;
    private static boolean wasPreviewActive = false;
    /**
     * Armed with VANILLA_GRACE_TICKS when mod playback ends, and decremented only in
     * onClientTickPre while vanilla is allowed and the mod is idle. With 3, the first two ticks
     * keep the delay at MAX_VALUE and the third releases it.
     */
    private static int vanillaGraceTicks = 0;
    private static final int VANILLA_GRACE_TICKS = 3;

    /**
     * Resolved on first successful lookup by the getters below and reused afterwards.
     */
    private static Field nextSongDelayField = null;
    private static Field currentMusicField = null;

    // Slider
    private static VanillaCooldownSlider cooldownSlider = null;
    /**
     * Set only when the slider consumed a click, and cleared on every click. It gates
     * onMouseDraggedPre so drags that started elsewhere are not forwarded.
     */
    private static boolean sliderDragging = false;

    /**
     * Returning true cancels the sound. Records are tracked even when they are not cancelled, and
     * null input returns false.
     */
    public static boolean onPlaySound(net.minecraft.client.resources.sounds.SoundInstance sound) {
        if (sound == null) return false;
        if (sound.getSource() == net.minecraft.sounds.SoundSource.RECORDS) {
            activeRecords.add(sound);
        }
        if (disableVanillaMusic && sound.getSource() == net.minecraft.sounds.SoundSource.MUSIC) return true;
        return false;
    }

    public static void onClientTickPre() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.getMusicManager() == null) return;
        boolean modPlaying = isModActivePlaying();
        boolean previewActive = AudioController.isHoverPreviewActive();
        // Computed before the grace counter is decremented, so the tick that brings it to zero
        // still counts as disabled.
        disableVanillaMusic = !ModConfig.allowVanillaMusic || modPlaying || previewActive || vanillaGraceTicks > 0;

        // Vanilla allowed and nothing of the mod playing: while grace remains the delay is held at
        // MAX_VALUE. On the tick it reaches zero, a 30-second cooldown becomes 600 ticks.
        if (ModConfig.allowVanillaMusic && !modPlaying && !previewActive) {
            if (vanillaGraceTicks > 0) {
                vanillaGraceTicks--;
                if (vanillaGraceTicks > 0) {
                    setNextSongDelay(mc, Integer.MAX_VALUE);
                } else {
                    // Release cooldown: set to configured value, or 0 if slider is off
                    setNextSongDelay(mc, ModConfig.vanillaCooldownSlider
                            ? ModConfig.vanillaMusicCooldownSeconds * 20 : 0);
                }
            }
            return;
        }
        // Vanilla disallowed, or mod or preview playing: the next song is pushed as far out as an
        // int allows, every tick.
        setNextSongDelay(mc, Integer.MAX_VALUE);
    }

    public static void onClientTick() {
        // When vanilla music is disallowed, both the manager's tracked song and every
        // MUSIC-category sound are stopped each tick. The saved flags still update, so edge
        // detection stays correct if the setting is switched back on.
        if (!ModConfig.allowVanillaMusic) {
            // Aggressively silence vanilla every tick
            net.minecraft.client.Minecraft mcStop = net.minecraft.client.Minecraft.getInstance();
            if (mcStop.getMusicManager() != null) {
                stopVanillaIfCurrentlyPlaying(mcStop);
                sweepStopVanillaMusic(mcStop);
            }
            wasModPlaying = isModActivePlaying();
            wasPreviewActive = AudioController.isHoverPreviewActive();
            return;
        }

        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        boolean isModPlaying = isModActivePlaying();
        boolean isPreviewActive = AudioController.isHoverPreviewActive();

        // When mod playback starts, vanilla is fully stopped. On later ticks the else branch keeps
        // it blocked.
        if (!wasModPlaying && isModPlaying) {
            stopVanillaImmediately(mc);
            sweepStopVanillaMusic(mc);
            setNextSongDelay(mc, Integer.MAX_VALUE);
        } else if (isModPlaying || isPreviewActive) {
            // Every tick, block vanilla restart and kill any currently playing vanilla music
            blockVanillaRestart(mc);
            stopVanillaIfCurrentlyPlaying(mc);
            sweepStopVanillaMusic(mc);
        }

        // Preview just started
        if (!wasPreviewActive && isPreviewActive) {
            // This can run on the same tick as the else branch above, and it pins the delay even
            // if that branch left it unchanged.
            stopVanillaImmediately(mc);
            setNextSongDelay(mc, Integer.MAX_VALUE);
        }

        if (wasModPlaying && !isModPlaying) {
            // When mod playback ends, the grace countdown that onClientTickPre runs begins.
            vanillaGraceTicks = VANILLA_GRACE_TICKS;
        }

        disableVanillaMusic = isModPlaying || isPreviewActive || vanillaGraceTicks > 0;

        // The clamp applies only when idle. During grace the delay is MAX_VALUE, which
        // capNextSongDelay leaves alone because it exceeds 100000.
        if (!isModPlaying && !isPreviewActive) {
            capNextSongDelay(mc);
        }

        wasModPlaying = isModPlaying;
        wasPreviewActive = isPreviewActive;
    }

    // ===== GUI Hooks =====

    public static void onScreenInit(net.minecraft.client.gui.screens.Screen screen) {
        // On any other screen the slider and drag state are dropped, so the render and mouse hooks
        // do nothing until the sound options screen opens again.
        if (!(screen instanceof net.minecraft.client.gui.screens.options.SoundOptionsScreen)) {
            cooldownSlider = null;
            sliderDragging = false;
            return;
        }

        // The slider's left edge sits 5 pixels right of the screen centre. Its Y of 0 is a
        // placeholder that syncWidgetPositions replaces straight away.
        int rowRight = screen.width / 2 + 5;

        // Rebuild slider
        cooldownSlider = new VanillaCooldownSlider(rowRight, 0, 150, 20);
        sliderDragging = false;
        // Set initial Y position immediately
        syncWidgetPositions(screen);
    }

    public static void onScreenRender(net.minecraft.client.gui.screens.Screen screen,
                                      net.minecraft.client.gui.GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (!(screen instanceof net.minecraft.client.gui.screens.options.SoundOptionsScreen)) return;
        if (cooldownSlider == null) return;

        // Sync Y with scroll position
        syncWidgetPositions(screen);

        // visible combines the config toggle with the viewport check made in syncWidgetPositions
        // just above.
        if (cooldownSlider.visible) {
            cooldownSlider.render(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    /** Returns true if the click was consumed. */
    public static boolean onMouseButtonPre(net.minecraft.client.gui.screens.Screen screen,
                                           double mouseX, double mouseY, int button) {
        if (!(screen instanceof net.minecraft.client.gui.screens.options.SoundOptionsScreen)) return false;
        if (cooldownSlider == null) return false;

        // The position is synced before hit-testing so the click is checked against the current
        // scroll. Any click that misses the slider ends a previous drag.
        syncWidgetPositions(screen);
        sliderDragging = false;

        if (cooldownSlider.visible && cooldownSlider.active &&
                cooldownSlider.mouseClicked(mouseX, mouseY, button)) {
            sliderDragging = true;
            return true;
        }
        return false;
    }

    /** Returns true if the drag was consumed. */
    public static boolean onMouseDraggedPre(net.minecraft.client.gui.screens.Screen screen,
                                            double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!(screen instanceof net.minecraft.client.gui.screens.options.SoundOptionsScreen)) return false;
        if (cooldownSlider == null || !sliderDragging) return false;

        syncWidgetPositions(screen);
        if (cooldownSlider.visible && cooldownSlider.active) {
            // The drag counts as consumed whatever mouseDragged returns.
            cooldownSlider.mouseDragged(mouseX, mouseY, button, dragX, dragY);
            return true;
        }
        return false;
    }

    // ===== Helpers =====

    private static boolean isModActivePlaying() {
        // A fade-out counts as playing, so vanilla music stays silent through the fade tail.
        return (AudioController.currentPlayingTrack != null &&
                AudioController.currentState != AudioController.AudioState.STOPPED)
                || AudioController.isFadingOut();
    }

    private static void stopVanillaImmediately(net.minecraft.client.Minecraft mc) {
        if (mc.getMusicManager() != null) {
            mc.getMusicManager().stopPlaying();
        }
    }

    /**
     * Does nothing if the manager or the delay field is unavailable or reflection fails. The delay
     * is in ticks.
     */
    private static void setNextSongDelay(net.minecraft.client.Minecraft mc, int delay) {
        try {
            net.minecraft.client.sounds.MusicManager mgr = mc.getMusicManager();
            if (mgr == null) return;
            Field field = getNextSongDelayField(mgr);
            if (field != null) field.setInt(mgr, delay);
        } catch (Exception ignored) {}
    }

    private static void blockVanillaRestart(net.minecraft.client.Minecraft mc) {
        try {
            net.minecraft.client.sounds.MusicManager mgr = mc.getMusicManager();
            if (mgr == null) return;
            Field field = getNextSongDelayField(mgr);
            if (field == null) return;
            // Values of 100000 and above are treated as already blocked and left as they are.
            // Anything lower is a pending restart and is pushed to MAX_VALUE.
            if (field.getInt(mgr) < 100000) {
                field.setInt(mgr, Integer.MAX_VALUE);
            }
        } catch (Exception ignored) {}
    }

    private static void capNextSongDelay(net.minecraft.client.Minecraft mc) {
        if (!ModConfig.vanillaCooldownSlider) return; // no cap when slider is off
        try {
            net.minecraft.client.sounds.MusicManager mgr = mc.getMusicManager();
            if (mgr == null) return;
            Field field = getNextSongDelayField(mgr);
            if (field == null) return;

            // For example, a 45-second cooldown gives a cap of 900 ticks. A current delay of 6000
            // becomes 900, 400 is kept, and a block above 100000 is left untouched.
            int cap = ModConfig.vanillaMusicCooldownSeconds * 20;
            int current = field.getInt(mgr);
            if (current > 100000) return;
            if (current > cap) {
                field.setInt(mgr, cap);
            }
        } catch (Exception ignored) {}
    }

    /** Returns the scroll amount of the first AbstractSelectionList in the screen. */
    private static int getListScrollAmount(net.minecraft.client.gui.screens.Screen screen) {
        // Only the first selection-list child counts. If there is none, the scroll is taken as 0.
        for (net.minecraft.client.gui.components.events.GuiEventListener child : screen.children()) {
            if (child instanceof net.minecraft.client.gui.components.AbstractSelectionList<?> list) {
                return (int) list.getScrollAmount();
            }
        }
        return 0;
    }

    /**
     * Positions the slider widget synced with the list scroll.
     * Also sets visible = false when out of viewport bounds.
     */
    private static void syncWidgetPositions(net.minecraft.client.gui.screens.Screen screen) {
        if (cooldownSlider == null) return;

        int scrollAmount = getListScrollAmount(screen);
        // Position as a child of the list (moves with scroll)
        int rowY = 161 - scrollAmount;
        cooldownSlider.setY(rowY);
        // Hide when scrolled off-screen
        cooldownSlider.visible = ModConfig.vanillaCooldownSlider &&
                rowY >= 32 && (rowY + 20) <= screen.height - 32;
        // active is reset to true on every sync.
        cooldownSlider.active = true;
    }

    /** Stops ALL vanilla music immediately, regardless of what's currently playing. */
    private static void sweepStopVanillaMusic(net.minecraft.client.Minecraft mc) {
        if (mc.getSoundManager() == null) return;
        // This kills anything on the MUSIC category
        mc.getSoundManager().stop(null, net.minecraft.sounds.SoundSource.MUSIC);
    }

    /** If vanilla music is currently active, stops it and resets the delay. */
    private static void stopVanillaIfCurrentlyPlaying(net.minecraft.client.Minecraft mc) {
        try {
            net.minecraft.client.sounds.MusicManager mgr = mc.getMusicManager();
            if (mgr == null) return;
            Field musicField = getCurrentMusicField(mgr);
            if (musicField == null) return;
            net.minecraft.client.resources.sounds.SoundInstance current =
                    (net.minecraft.client.resources.sounds.SoundInstance) musicField.get(mgr);
            // Acts only when the manager's tracked music is actually active. It then pins the
            // delay so the manager does not pick another song at once.
            if (current != null && mc.getSoundManager().isActive(current)) {
                mgr.stopPlaying();
                setNextSongDelay(mc, Integer.MAX_VALUE);
            }
        } catch (Exception ignored) {}
    }

    private static Field getCurrentMusicField(net.minecraft.client.sounds.MusicManager mgr) {
        if (currentMusicField != null) return currentMusicField;
        // Takes the first non-static field whose type is compatible with SoundInstance on the
        // manager's runtime class. A failed lookup is not cached, so the scan repeats on the next
        // call.
        for (Field f : mgr.getClass().getDeclaredFields()) {
            if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()) &&
                    net.minecraft.client.resources.sounds.SoundInstance.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                currentMusicField = f;
                return f;
            }
        }
        return null;
    }

    private static Field getNextSongDelayField(net.minecraft.client.sounds.MusicManager mgr) {
        if (nextSongDelayField != null) return nextSongDelayField;
        // Each listed name is tried in turn, and the first one that exists is cached.
        for (String name : new String[]{"nextSongDelay", "f_120337_", "f_119771_", "f_120338_"}) {
            try {
                Field f = mgr.getClass().getDeclaredField(name);
                f.setAccessible(true);
                nextSongDelayField = f;
                return f;
            } catch (NoSuchFieldException ignored) {}
        }
        // If no listed name exists, the first non-static int field found is used as the delay.
        for (Field f : mgr.getClass().getDeclaredFields()) {
            if (f.getType() == int.class && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                nextSongDelayField = f;
                return f;
            }
        }
        return null;
    }
}
