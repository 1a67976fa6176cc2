/*
 * Drives music playback on OpenAL sources through OpenALStreamer, keeping all state in static
 * fields: one main source, at most one fading-out source, and an independent hover-preview source.
 * onRenderTick runs each render frame, turns elapsed wall-clock time into 20-per-second client
 * ticks via doClientTick, and eases the muffle and pause volume toward targets taken from the
 * active event and jukebox state. playTrack either reclaims a still-fading source of the same file
 * or starts an async decode that doClientTick commits later, while stopTrack hands the main source
 * to the fade-out slot. Main and fading volumes always go through updateSourceVolume, which
 * multiplies track volume, the music slider, muffleVolumeMultiplier and the pause multiplier.
 */
package com.telrivio.music_events.audio;

import com.telrivio.music_events.config.MusicConfigManager;
import com.telrivio.music_events.evaluator.ContextEvaluator;
import com.telrivio.music_events.evaluator.PriorityEngine;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.EXTEfx;

public class AudioController {
    // --- Virtual Hover Preview Track ---
    private static int previewSourceId = -1;

    /**
     * Set by pauseForMenu and cleared by resumeFromMenu; each of them checks it first, so a
     * repeated pause does nothing and a resume without a pause returns early.
     */
    public static boolean isPreviewing = false;

    /**
     * The track bound to the main source, or during LOADING the track whose decode is pending;
     * null once stopped.
     */
    public static AudioTrack currentPlayingTrack = null;

    public static boolean isHoverPreviewActive() {
        return previewSourceId != -1;
    }
    public static boolean isFadingOut() { return fadingOutSourceId != -1; }

    // Getters
    public static float getCurrentTimestamp() {
        return OpenALStreamer.getPlaybackPosition(alSourceId);
    }

    /**
     * Calculates how many seconds are left in the current fade-in/rewind process.
     */
    public static float getRemainingFadeInTime() {
        // Example: target 1.0, current 0.4 and a speed of 0.01 per tick give 0.6 / 0.01 = 60
        // ticks, which is 3 seconds at 20 ticks per second.
        if ((currentState == AudioState.FADING_IN || currentState == AudioState.REWINDING) && fadeSpeedPerTick > 0.0f) {
            // Volume left to climb / (Volume per tick * 20 ticks per second)
            return (targetVolume - currentVolume) / fadeSpeedPerTick / 20.0f;
        }
        return 0.0f;
    }

    /**
     * Calculates how many seconds are left in the current fade-out process.
     */
    public static float getRemainingFadeOutTime() {
        float tps = 20f;
        // Example: fadingOutVolume 0.5 falling 0.025 per tick leaves 20 ticks, which is 1 second.
        if (fadingOutSourceId != -1 && fadingOutSpeedPerTick > 0.0f) {
            // Volume left to drop / (Volume per tick * 20 ticks per second)
            return (fadingOutVolume / fadingOutSpeedPerTick) / tps;
        }
        return 0.0f;
    }

    //  Getter for the fading-out track's timestamp
    public static float getFadingTimestamp() {
        if (fadingOutSourceId != -1) return OpenALStreamer.getPlaybackPosition(fadingOutSourceId);
        // -1 signals that nothing is fading out.
        return -1.0f;
    }

    //  Immediately kills the fading-out track
    public static void cancelFadeOut() {
        if (fadingOutSourceId != -1) {
            // Clearing the name and track as well means playTrack and reverseFadeOut can no longer
            // match the freed source.
            OpenALStreamer.stopAndClear(fadingOutSourceId);
            fadingOutSourceId = -1;
            fadingOutTrackName = null;
            fadingOutTrack = null;
        }
    }

    public static void stopMainTrackImmediate() {
        // The decode is cancelled first so that a track still LOADING cannot commit a source after
        // this stop.
        OpenALStreamer.cancelPendingDecode();
        if (alSourceId != -1) {
            // The previous-track info is captured before the source is freed, because
            // getCurrentTimestamp reads alSourceId.
            if (currentPlayingTrack != null) {
                previousTrackName = currentPlayingTrack.fileName;
                previousTrackTimestamp = getCurrentTimestamp();
                previousTrackDuration = OpenALStreamer.getTrackDuration(currentPlayingTrack.fileName);
            }
            OpenALStreamer.stopAndClear(alSourceId);
            alSourceId = -1;
        }
        currentState = AudioState.STOPPED;
        currentPlayingTrack = null;
    }

    //  Rewind a fading out track
    public static boolean reverseFadeOut() {
        if (fadingOutSourceId != -1 && fadingOutTrack != null) {
            // If we are currently queued up to pop into another track, kill it!
            if (alSourceId != -1) {
                OpenALStreamer.stopAndClear(alSourceId);
                alSourceId = -1;
            }

            alSourceId = fadingOutSourceId;
            // Emptying the fading slot stops doClientTick from lowering this source any further.
            fadingOutSourceId = -1;
            fadingOutTrackName = null;
            currentPlayingTrack = fadingOutTrack;
            fadingOutTrack = null;

            currentState = AudioState.REWINDING;
            targetVolume = currentPlayingTrack.volume;
            currentVolume = fadingOutVolume;

            // Example: a 5 second fade from 1.0 drops 0.01 per tick, so a reversal at 0.6 takes 40
            // ticks (2 seconds) to get back to 1.0.
            fadeSpeedPerTick = fadingOutSpeedPerTick;

            updateOpenALVolume();

            // If sources are physically paused, the reclaimed source is kept paused and marked so
            // that onRenderTick's resume branch restarts it later.
            if (isPhysicallyPaused) {
                OpenALStreamer.pause(alSourceId);
                wasPausedByMenu = true;
            }

            return true;
        }
        return false;
    }

    /**
     * FADING_IN and REWINDING both raise currentVolume each tick in doClientTick; LOADING means a
     * decode is pending and no main source exists yet.
     */
    public enum AudioState {
        STOPPED,
        LOADING,
        PLAYING,
        PAUSED,
        FADING_IN,
        REWINDING
    }

    public static AudioState currentState = AudioState.STOPPED;

    /**
     * currentVolume and targetVolume are track-level volumes, before the slider, muffle and pause
     * multipliers are applied.
     */
    private static float currentVolume = 0.0f;
    private static float targetVolume = 0.0f;
    private static float fadeSpeedPerTick = 0.0f;
    private static int alSourceId = -1;


    /**
     * The source of the last stopped track while it fades out; -1 when none. Starting a new fade
     * stops any older one first.
     */
    private static int fadingOutSourceId = -1;
    private static float fadingOutVolume = 0.0f;
    private static float fadingOutSpeedPerTick = 0.0f;

    // Public info about the fading-out track
    public static String fadingOutTrackName = null;
    public static AudioTrack fadingOutTrack = null;

    //  Info about the last stopped track
    public static String previousTrackName = null;
    public static float previousTrackTimestamp = 0.0f;
    public static float previousTrackDuration = 0.0f;

    //  Fade-in to apply once the async decode finishes
    private static float pendingFadeIn = 0.0f;


    /**
     * currentMuffleAmount is the eased value; targetMuffleAmount is rebuilt every frame from
     * engineMuffleAmount and the event settings.
     */
    private static float currentMuffleAmount = 0.0f;
    private static float targetMuffleAmount = 0.0f;
    /**
     * The filter is re-sent only when the eased amount moves more than 0.01 away from this value;
     * -1 forces the first update.
     */
    private static float lastAppliedMuffle = -1.0f;
    private static float engineMuffleAmount = 0.0f;

    // Jukebox Pause State
    private static boolean wasPausedByMenu = false;
    private static boolean isPhysicallyPaused = false;

    // EFX Tracking
    private static int muffleFilterId = -1;
    private static boolean efxSupported = true;
    public static float muffleVolumeMultiplier = 1.0f;

    // Timing for the render-frame-to-20tps conversion
    private static long lastRenderTime = 0;
    /**
     * Holds leftover seconds under one 0.05 s tick between frames.
     */
    private static float clientTickAccumulator = 0.0f;

    // Centralized Audio Muffling
    public static void setMuffleIntensity(float intensity) {
        // Serves as the floor for the muffle target each frame; onRenderTick eases the actual
        // muffle toward it rather than applying it at once.
        engineMuffleAmount = intensity;
    }

    public static float getCurrentMuffleAmount() {
        return currentMuffleAmount;
    }

    /**
     * If the requested file is the one currently fading out, its source is reused and faded back
     * up from its current volume, and startTimestamp is not used. Otherwise the main source is
     * freed and an async decode starts at startTimestamp, and the state stays LOADING until
     * doClientTick commits it.
     */
    public static void playTrack(AudioTrack track, float fadeInSeconds, float startTimestamp) {
        if (fadingOutSourceId != -1 && fadingOutTrackName != null && fadingOutTrackName.equals(track.fileName)) {

            // Steal the still-playing fading source to overlap!
            if (alSourceId != -1) {
                OpenALStreamer.stopAndClear(alSourceId);
                alSourceId = -1;
            }
            alSourceId = fadingOutSourceId;
            fadingOutSourceId = -1;
            fadingOutTrackName = null;

            currentState = AudioState.FADING_IN;
            currentPlayingTrack = track;
            targetVolume = currentPlayingTrack.volume;
            currentVolume = fadingOutVolume;

            // The fade-out rate is preferred so that the climb back mirrors the fall. Otherwise
            // the rate comes from fadeInSeconds, for example volume 0.8 over 2 seconds is 0.8 / 40
            // = 0.02 per tick, and with neither the volume jumps straight to full.
            if (fadingOutSpeedPerTick > 0.0f) {
                fadeSpeedPerTick = fadingOutSpeedPerTick;
            } else if (fadeInSeconds > 0.0f) {
                fadeSpeedPerTick = targetVolume / (fadeInSeconds * 20);
            } else {
                currentVolume = targetVolume;
                currentState = AudioState.PLAYING;
            }

            updateOpenALVolume();

            if (isPhysicallyPaused) {
                OpenALStreamer.pause(alSourceId);
                wasPausedByMenu = true;
            }

        } else {
            if (alSourceId != -1) {
                OpenALStreamer.stopAndClear(alSourceId);
                alSourceId = -1;
            }

            // Cancelling here stops an older decode request from committing over this one.
            OpenALStreamer.cancelPendingDecode();

            currentState = AudioState.LOADING;
            currentPlayingTrack = track;
            pendingFadeIn = fadeInSeconds;

            OpenALStreamer.startAsyncDecode(track.fileName, startTimestamp);
        }
    }

    /**
     * With a positive fade, the main source moves to the fading slot and drops at a rate that
     * reaches zero in fadeOutSeconds, for example 0.8 over 2 seconds is 0.02 per tick. Otherwise
     * it is stopped at once. Either way the main slot ends empty and STOPPED.
     */
    public static void stopTrack(float fadeOutSeconds) {
        OpenALStreamer.cancelPendingDecode();

        if (alSourceId != -1) {
            // "Unknown" is recorded when a source exists but no track is attached.
            previousTrackName = currentPlayingTrack != null ? currentPlayingTrack.fileName : "Unknown";
            previousTrackTimestamp = getCurrentTimestamp();
            previousTrackDuration = currentPlayingTrack != null ? OpenALStreamer.getTrackDuration(currentPlayingTrack.fileName) : 0.0f;

            if (fadeOutSeconds > 0.0f) {
                if (fadingOutSourceId != -1) {
                    OpenALStreamer.stopAndClear(fadingOutSourceId);
                    fadingOutTrack = null;
                }

                fadingOutSourceId = alSourceId;
                // If currentVolume is 0, the speed is 0 too, and doClientTick frees the source on
                // its next tick because the volume is already at or below zero.
                fadingOutVolume = currentVolume;
                // Save the natural fade-out speed so we can rewind perfectly
                fadingOutSpeedPerTick = currentVolume / (fadeOutSeconds * 20.0f);
                fadingOutTrackName = previousTrackName;
                fadingOutTrack = currentPlayingTrack;
            } else {
                OpenALStreamer.stopAndClear(alSourceId);
            }
            alSourceId = -1;
        }
        currentState = AudioState.STOPPED;
        currentPlayingTrack = null;
    }

    /**
     * Only a main source in PLAYING is paused here, together with the fading source; a main source
     * that is still fading in keeps sounding.
     */
    public static void pauseForMenu() {
        if (!isPreviewing) {
            if (alSourceId != -1 && currentState == AudioState.PLAYING) OpenALStreamer.pause(alSourceId);
            if (fadingOutSourceId != -1) OpenALStreamer.pause(fadingOutSourceId);
            isPreviewing = true;
        }
    }

    public static void resumeFromMenu() {
        if (!isPreviewing) return;
        isPreviewing = false;
        // The hover preview exists only while the menu is open, so it is freed on leaving.
        if (previewSourceId != -1) {
            OpenALStreamer.stopAndClear(previewSourceId);
            previewSourceId = -1;
        }
        // When onRenderTick has physically paused the sources, they stay paused here; its own
        // resume branch restarts them once the pause ends.
        if (!isPhysicallyPaused) {
            if (alSourceId != -1 && currentState == AudioState.PLAYING) {
                OpenALStreamer.resume(alSourceId);
            }
            if (fadingOutSourceId != -1) {
                OpenALStreamer.resume(fadingOutSourceId);
            }
        }
    }

    /**
     * If createStream returns -1, nothing else happens. Otherwise the preview starts at a random
     * point in [0, duration) and its volume follows only the music slider, without the muffle or
     * pause multipliers.
     */
    public static void playHoverPreview(String fileName) {
        // Stop the old preview if we are spam-hovering
        if (previewSourceId != -1) {
            OpenALStreamer.stopAndClear(previewSourceId);
            previewSourceId = -1;
        }

        // Create a brand new independent stream for this hover
        previewSourceId = OpenALStreamer.createStream(fileName);

        if (previewSourceId != -1) {
            // Pick a random start time anywhere in the track
            float duration = OpenALStreamer.getTrackDuration(fileName);
            if (duration > 0) {
                float randomStart = (float)(Math.random() * duration);
                OpenALStreamer.setPlaybackPosition(previewSourceId, randomStart);
            }

            // Match the preview volume to the music volume setting
            Minecraft mc = Minecraft.getInstance();
            // A volume of 1.0 is used when the game instance or its options are not available.
            float musicVolume = (mc != null && mc.options != null) ? mc.options.getSoundSourceVolume(SoundSource.MUSIC) : 1.0f;
            OpenALStreamer.setVolume(previewSourceId, musicVolume);
        }
    }

    public static void stopHoverPreview() {
        if (previewSourceId != -1) {
            OpenALStreamer.stopAndClear(previewSourceId);
            previewSourceId = -1;
        }
    }

    public static void stopPreviewTrackOnly() {
        if (previewSourceId != -1) {
            OpenALStreamer.stopAndClear(previewSourceId);
            previewSourceId = -1;
        }
    }


    /**
     * Configures the shared low-pass filter with full gain and gainHF = 1 - 0.9 * amount, so
     * amount 0.5 gives 0.55 and amount 1 gives 0.1, then attaches it to the source. A zero filter
     * id, an AL error or any exception turns EFX off and refreshes both volumes.
     */
    private static void applyMuffleState(int sourceId, float amount) {
        if (!efxSupported) {
            muffleVolumeMultiplier = 1.0f;
            updateOpenALVolume();
            updateFadingVolume();
            return;
        }

        try {
            if (muffleFilterId == -1) {
                muffleFilterId = EXTEfx.alGenFilters();
                if (muffleFilterId == 0 || AL10.alGetError() != AL10.AL_NO_ERROR) throw new Exception("EFX fail");
                EXTEfx.alFilteri(muffleFilterId, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
            }

            float trueMufflePower = 0.9f;

            float gain = 1.0f;
            float gainHF = 1.0f - (amount * trueMufflePower);

            EXTEfx.alFilterf(muffleFilterId, EXTEfx.AL_LOWPASS_GAIN, gain);
            EXTEfx.alFilterf(muffleFilterId, EXTEfx.AL_LOWPASS_GAINHF, gainHF);

            // Attach the low-pass filter to this source
            AL10.alSourcei(sourceId, EXTEfx.AL_DIRECT_FILTER, muffleFilterId);

        } catch (Exception e) {
            efxSupported = false;
            muffleVolumeMultiplier = 1.0f;
            updateOpenALVolume();
            updateFadingVolume();
        }

    }

    private static void removeMuffle(int sourceId) {
        // Setting the direct filter to 0 detaches it from the source; any failure here is ignored,
        // and the volumes are refreshed regardless.
        if (efxSupported && muffleFilterId != -1) {
            try {
                AL10.alSourcei(sourceId, EXTEfx.AL_DIRECT_FILTER, 0);
            } catch (Exception ignored) {}
        }
        muffleVolumeMultiplier = 1.0f;
        updateOpenALVolume();
        updateFadingVolume();
    }

    /**
     * The pause volume multiplier is eased toward its target and multiplied into the volume of the
     * main and fading sources.
     */
    private static float targetPauseVolumeMult = 1.0f;
    private static float currentPauseVolumeMult = 1.0f;

    public static void onRenderTick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;

        try {
            // If LWJGL reports no OpenAL capabilities on this thread, the whole frame is skipped,
            // including ticks, before any AL call.
            AL.getCapabilities();
        } catch (IllegalStateException ignored) {
            return;
        }

        boolean isMenuPaused = mc.isPaused();

        // Determine if a standard jukebox is playing over our music
        boolean isJukeboxPlaying = VanillaMusicInterceptor.isJukeboxPlaying();
        // The active event's jukebox behavior overrides the global default.
        String jukeboxBehavior = PriorityEngine.currentActiveEvent != null
                ? PriorityEngine.currentActiveEvent.jukeboxBehavior
                : MusicConfigManager.uniJukeboxBehavior;
        boolean isJukeboxPaused = isJukeboxPlaying && "pause".equalsIgnoreCase(jukeboxBehavior);
        boolean isPaused = isMenuPaused || isJukeboxPaused;

        long currentTime = System.currentTimeMillis();
        // The first frame assumes 16 ms. There is no clamp, so a 0.5 s stall runs 10 ticks in one
        // frame.
        float deltaTime = lastRenderTime == 0 ? 0.016f : (currentTime - lastRenderTime) / 1000.0f;
        lastRenderTime = currentTime;

        clientTickAccumulator += deltaTime;
        // 0.05 s is one tick at 20 ticks per second.
        while (clientTickAccumulator >= 0.05f) {
            clientTickAccumulator -= 0.05f;
            doClientTick();
        }

        // Get play_when_paused state and what to apply
        boolean eventAllowsPlayForMenu = PriorityEngine.currentActiveEvent != null &&
                PriorityEngine.currentActiveEvent.playWhenPaused;

        // A jukebox in 'pause' mode still pauses playback even in play_when_paused mode
        boolean eventAllowsPlay = eventAllowsPlayForMenu && !isJukeboxPaused;

        // The targets start fresh each frame, so a condition that ends stops contributing right
        // away.
        targetPauseVolumeMult = 1.0f;
        targetMuffleAmount = engineMuffleAmount;

        // If the active event keeps playing in the pause menu, apply its pause muffling and volume
        if (isMenuPaused && eventAllowsPlayForMenu && PriorityEngine.currentActiveEvent != null) {
            targetMuffleAmount = Math.max(targetMuffleAmount, PriorityEngine.currentActiveEvent.mufflingWhenPaused);
            targetPauseVolumeMult = PriorityEngine.currentActiveEvent.pauseVolumeMultiplier;
        }

        // Jukebox 'muffle' behavior: lower the volume and muffle while a jukebox plays
        if (isJukeboxPlaying && "muffle".equalsIgnoreCase(jukeboxBehavior) && PriorityEngine.currentActiveEvent != null) {
            // Taking the min of the volume and the max of the muffle means the stronger effect
            // wins when the pause menu and a jukebox overlap.
            targetPauseVolumeMult = Math.min(targetPauseVolumeMult, PriorityEngine.currentActiveEvent.pauseVolumeMultiplier);
            targetMuffleAmount = Math.max(targetMuffleAmount, PriorityEngine.currentActiveEvent.mufflingWhenPaused);
        }

        if (Math.abs(currentMuffleAmount - targetMuffleAmount) > 0.001f || Math.abs(currentPauseVolumeMult - targetPauseVolumeMult) > 0.001f) {
            // Both values move at 1 unit per second scaled by deltaTime, so easing the muffle from
            // 0 to 0.6 takes about 0.6 s at any frame rate.
            float transitionSpeed = 1.0f; // 1.0 base will take roughly ~1 second to fade

            if (currentMuffleAmount < targetMuffleAmount) {
                currentMuffleAmount = Math.min(targetMuffleAmount, currentMuffleAmount + (transitionSpeed * deltaTime));
            } else {
                currentMuffleAmount = Math.max(targetMuffleAmount, currentMuffleAmount - (transitionSpeed * deltaTime));
            }

            if (currentPauseVolumeMult < targetPauseVolumeMult) {
                currentPauseVolumeMult = Math.min(targetPauseVolumeMult, currentPauseVolumeMult + (transitionSpeed * deltaTime));
            } else {
                currentPauseVolumeMult = Math.max(targetPauseVolumeMult, currentPauseVolumeMult - (transitionSpeed * deltaTime));
            }

            updateOpenALVolume();
            updateFadingVolume();

            // The filter is updated only on a change above 0.01, which limits AL calls while
            // volumes still update every frame.
            if (Math.abs(currentMuffleAmount - lastAppliedMuffle) > 0.01f) {
                lastAppliedMuffle = currentMuffleAmount;
                if (alSourceId != -1) applyMuffleState(alSourceId, currentMuffleAmount);
                if (fadingOutSourceId != -1) applyMuffleState(fadingOutSourceId, currentMuffleAmount);
            }
        } else if (currentMuffleAmount > 0.0f && targetMuffleAmount == 0.0f) {
            // Snap the muffle fully off once the target is reached
            currentMuffleAmount = 0.0f;
            lastAppliedMuffle = 0.0f;
            if (alSourceId != -1) removeMuffle(alSourceId);
            if (fadingOutSourceId != -1) removeMuffle(fadingOutSourceId);
        }

        // This runs once, when a pause begins. If the event keeps playing, the sources are left
        // running, but the flag is still set so that the end of the pause is handled only once.
        if (isPaused && !wasPausedByMenu) {
            if (!eventAllowsPlay) {
                if (alSourceId != -1) OpenALStreamer.pause(alSourceId);
                if (fadingOutSourceId != -1) OpenALStreamer.pause(fadingOutSourceId);
                isPhysicallyPaused = true;
            }
            wasPausedByMenu = true;
        } else if (!isPaused && wasPausedByMenu) {
            if (isPhysicallyPaused) {
                // A LOADING or PAUSED main source is not resumed.
                if (alSourceId != -1 && currentState != AudioState.PAUSED && currentState != AudioState.LOADING) OpenALStreamer.resume(alSourceId);
                if (fadingOutSourceId != -1) OpenALStreamer.resume(fadingOutSourceId);
                isPhysicallyPaused = false;
            }
            wasPausedByMenu = false;
        }
    }

    /**
     * Each tick refreshes the evaluator and streams, handles end and loop points, steps the
     * fade-out, commits a finished decode, and then steps the fade-in.
     */
    private static void doClientTick() {
        ContextEvaluator.doClientTick();
        OpenALStreamer.updateStreams();

        if (alSourceId != -1 && currentPlayingTrack != null && currentState == AudioState.PLAYING) {
            float currentPos = OpenALStreamer.getPlaybackPosition(alSourceId);

            // ENDING POINT CHECK
            if (currentPlayingTrack.endTime > 0 && currentPos >= currentPlayingTrack.endTime) {
                // Alert the Priority Engine that the track naturally finished!
                PriorityEngine.onTrackFinishedNaturally();

            } else if ((currentPlayingTrack.loopEnd > 0) && (currentPlayingTrack.loopStart >= 0)) {
                // Looping needs loopEnd > 0 and allows loopStart 0; reaching loopEnd jumps back to
                // loopStart.
                if (currentPos >= currentPlayingTrack.loopEnd) {
                    OpenALStreamer.setPlaybackPosition(alSourceId, currentPlayingTrack.loopStart);
                }
            }
        }

        // The fade-out is frozen while sources are physically paused, so it does not advance on a
        // silent source.
        if (fadingOutSourceId != -1 && !isPhysicallyPaused) {
            // Drops a fixed step each tick while the source plays. Once volume reaches zero or
            // below, the source is freed.
            fadingOutVolume -= fadingOutSpeedPerTick;
            if (fadingOutVolume <= 0.0f) {
                OpenALStreamer.stopAndClear(fadingOutSourceId);
                fadingOutSourceId = -1;
                fadingOutTrackName = null;
                fadingOutTrack = null;
            } else {
                updateFadingVolume();
            }
        }

        if (currentState == AudioState.LOADING) {
            // tryCommitDecodedStream returns -1 until the decode is ready; the early return keeps
            // the fade logic idle while LOADING.
            int sourceId = OpenALStreamer.tryCommitDecodedStream();
            if (sourceId != -1) {
                alSourceId = sourceId;
                // The filter is attached per source, so the newly committed source needs the
                // current muffle applied.
                if (currentMuffleAmount > 0.01f) applyMuffleState(alSourceId, currentMuffleAmount);

                // Once decoded, handle the delayed fade-in
                if (pendingFadeIn > 0) {
                    currentVolume = 0.0f;
                    targetVolume = currentPlayingTrack.volume;
                    // Example: volume 1.0 with pendingFadeIn 4 gives 1.0 / 80 = 0.0125 per tick,
                    // which is 80 ticks.
                    fadeSpeedPerTick = targetVolume / (pendingFadeIn * 20);
                    currentState = AudioState.FADING_IN;
                } else {
                    currentVolume = currentPlayingTrack.volume;
                    targetVolume = currentPlayingTrack.volume;
                    currentState = AudioState.PLAYING;
                }

                updateOpenALVolume();
                // A track that finishes decoding during a pause is paused immediately.
                if (isPhysicallyPaused) {
                    OpenALStreamer.pause(alSourceId);
                    wasPausedByMenu = true;
                }
            }
            return;
        }

        if (currentState == AudioState.STOPPED || currentState == AudioState.PAUSED) return;

        if (currentState == AudioState.FADING_IN || currentState == AudioState.REWINDING) {
            // The fade-in is held while paused so it does not jump ahead when play resumes.
            if (isPhysicallyPaused) return;
            currentVolume += fadeSpeedPerTick;
            if (currentVolume >= targetVolume) {
                currentVolume = targetVolume;
                currentState = AudioState.PLAYING;
            }
            updateOpenALVolume();
        } else if (currentState == AudioState.PLAYING) {
            updateOpenALVolume();

            // NATURAL KILL CHECK
            if (OpenALStreamer.isStopped(alSourceId)) {
                PriorityEngine.onTrackFinishedNaturally();
            }
        }
    }

    private static void updateOpenALVolume() {
        updateSourceVolume(alSourceId, currentVolume);
    }

    private static void updateFadingVolume() {
        if (fadingOutSourceId != -1) updateSourceVolume(fadingOutSourceId, fadingOutVolume);
    }

    private static void updateSourceVolume(int sourceId, float trackVol) {
        // Nothing is written without a source or before the game options exist.
        if (sourceId == -1 || Minecraft.getInstance().options == null) return;
        float masterMusicVolume = Minecraft.getInstance().options.getSoundSourceVolume(SoundSource.MUSIC);

        // Example: track 0.8 × slider 0.5 × muffle 1 × pause 0.6 gives a volume of 0.24.
        OpenALStreamer.setVolume(sourceId, trackVol * masterMusicVolume * muffleVolumeMultiplier * currentPauseVolumeMult);
    }

    /**
     * resumeFromMenu runs first so that the preview source and isPreviewing are cleared. The
     * muffle amounts, pause multipliers and previous-track info are not reset here.
     */
    public static void hardReset() {
        resumeFromMenu();
        if (alSourceId != -1) OpenALStreamer.stopAndClear(alSourceId);
        if (fadingOutSourceId != -1) OpenALStreamer.stopAndClear(fadingOutSourceId);

        currentState = AudioState.STOPPED;
        currentVolume = 0.0f;
        currentPlayingTrack = null;
        alSourceId = -1;
        fadingOutSourceId = -1;
        fadingOutTrackName = null;
        fadingOutTrack = null;
        wasPausedByMenu = false;
        isPhysicallyPaused = false;
        lastAppliedMuffle = -1.0f;
        pendingFadeIn = 0.0f;

        OpenALStreamer.cancelPendingDecode();
        OpenALStreamer.clearCaches();
    }
}
