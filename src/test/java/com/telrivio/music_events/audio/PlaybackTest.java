/*
 * Plays the real 4-second tone.ogg through OpenALStreamer and checks AudioController's state,
 * position, fades, loop points, resume, sync groups, seamless handoffs, pausing and muffling. Each
 * test writes a config with start() and then runs tick(n) in real time at 20 ticks a second, so n
 * ticks take n/20 seconds. To change which event PriorityEngine picks, the tests change level or
 * player fields such as raining, thundering, dayTime, underWater or the open screen. Position
 * tolerances allow for timing jitter in real-time ticking.
 */
package com.telrivio.music_events.audio;

import com.telrivio.music_events.EngineTest;
import com.telrivio.music_events.evaluator.PriorityEngine;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PlaybackTest extends EngineTest {

    /**
     * Playback position in seconds.
     */
    private static float position() {
        return AudioController.getCurrentTimestamp();
    }

    @Test
    void chosenTrackStreamsThroughOpenAL() throws Exception {
        start("""
                [[events.biomes]]
                event_name = "plains_theme"
                resource_name = ["minecraft:plains"]
                [[audios."tone.ogg"]]
                target_events = ["plains_theme"]
                """);
        // 20 ticks give one second for the event to be chosen and the track to start.
        tick(20);
        assertEquals("plains_theme", PriorityEngine.currentActiveEvent.eventName);
        assertEquals(AudioController.AudioState.PLAYING, AudioController.currentState);
        assertEquals(4.0f, OpenALStreamer.getTrackDuration("tone.ogg"), 0.05f);
        float before = position();
        // 10 ticks are 0.5 s, so the position should move by 0.5 s, give or take 0.2 s.
        tick(10);
        assertEquals(before + 0.5f, position(), 0.2f);
    }

    @Test
    void fadesInAndOut() throws Exception {
        start("""
                [[events.weather]]
                event_name = "clear"
                resource_name = ["clear"]
                fade_in = 1.0
                fade_out = 1.0
                [[audios."tone.ogg"]]
                target_events = ["clear"]
                """);
        // After 0.4 s of a 1.0 s fade-in, the fade is still running with more than 0.3 s left.
        tick(8);
        assertEquals(AudioController.AudioState.FADING_IN, AudioController.currentState);
        assertTrue(AudioController.getRemainingFadeInTime() > 0.3f);
        // By now 1.4 s have passed, which is past the fade, so the track is playing normally.
        tick(20);
        assertEquals(AudioController.AudioState.PLAYING, AudioController.currentState);
        // Rain stops the "clear" weather event from matching, so the fade-out should start within
        // 4 ticks.
        mc.level.raining = true;
        tick(4);
        assertTrue(AudioController.isFadingOut());
        // 25 ticks are 1.25 s, longer than the 1.0 s fade-out, so the fade has finished.
        tick(25);
        assertFalse(AudioController.isFadingOut());
    }

    @Test
    void aTrackStartedOrLoopedNearItsEndStillPlays() throws Exception {
        // Playback starts at 3.0 s of a 4.0 s file and loops between 3.0 and 3.8 s, so there is
        // only 1 s left before the end of the file.
        start("""
                [[events.biomes]]
                event_name = "plains"
                resource_name = ["minecraft:plains"]
                [[audios."tone.ogg"]]
                target_events = ["plains"]
                start_time = "0:03"
                start_x = 1
                loop_start = "0:03"
                loop_end = "0:03.8"
                """);
        // After 0.5 s the position is past 3.1, so playback really started at 0:03.
        tick(10);
        assertTrue(position() > 3.1f, "plays from 0:03, position " + position());
        // 1.5 s in total is longer than the 0.8 s loop, so the position stays at 3.0 or above only
        // if playback jumped back to loop_start instead of ending or restarting from zero.
        tick(20);
        assertTrue(position() >= 3.0f, "loops back to 0:03, position " + position());
    }

    @Test
    void loopPointsKeepThePositionInsideTheLoop() throws Exception {
        start("""
                [[events.biomes]]
                event_name = "plains"
                resource_name = ["minecraft:plains"]
                [[audios."tone.ogg"]]
                target_events = ["plains"]
                loop_start = "0:01"
                loop_end = "0:02"
                """);
        // 70 ticks are 3.5 s, long enough to wrap the 1 s loop several times, and the position
        // must stay between 1 and 2 s, with 0.1 s of slack.
        tick(70);
        assertEquals("tone.ogg", AudioController.currentPlayingTrack.fileName);
        assertTrue(position() >= 0.9f && position() <= 2.1f, "position " + position());
    }

    @Test
    void interruptedEventResumesWhereItStopped() throws Exception {
        // Overworld remembers its track and timestamp; storm, with priority 10 and hard_interrupt,
        // takes over when it thunders.
        start("""
                [[events.dimensions]]
                event_name = "overworld"
                resource_name = ["minecraft:overworld"]
                resume_from_timestamp = true
                remember_track = true
                [[events.weather]]
                event_name = "storm"
                priority = 10
                resource_name = ["thunder"]
                hard_interrupt = true
                [[audios."tone.ogg"]]
                target_events = ["overworld"]
                [[audios."tone2.ogg"]]
                target_events = ["storm"]
                """);
        tick(30);
        // After 1.5 s of overworld music, this is the point to resume from.
        float stoppedAt = position();
        mc.level.thundering = true;
        tick(6);
        assertEquals("tone2.ogg", AudioController.currentPlayingTrack.fileName);
        mc.level.thundering = false;
        tick(6);
        assertEquals("overworld", PriorityEngine.currentActiveEvent.eventName);
        // Overworld comes back at or after the point it stopped, not from zero.
        assertTrue(position() >= stoppedAt, position() + " < " + stoppedAt);
    }

    @Test
    void syncGroupAndSeamlessHandOffsKeepThePosition() throws Exception {
        // Calm and rain share the sync group "layers". Night has the higher priority 20, uses
        // seamless_handoff, and shares tone.ogg with calm.
        start("""
                [[events.dimensions]]
                event_name = "calm"
                resource_name = ["minecraft:overworld"]
                sync_group = "layers"
                [[events.weather]]
                event_name = "rain"
                priority = 10
                resource_name = ["rain"]
                sync_group = "layers"
                [[events.time]]
                event_name = "night"
                priority = 20
                resource_name = ["night"]
                seamless_handoff = true
                [[audios."tone.ogg"]]
                target_events = ["calm", "night"]
                [[audios."tone2.ogg"]]
                target_events = ["rain"]
                """);
        tick(30);
        float calmAt = position();
        mc.level.raining = true;
        tick(6);
        assertEquals("tone2.ogg", AudioController.currentPlayingTrack.fileName);
        // The synced rain track begins at calm's position instead of at zero.
        assertTrue(position() >= calmAt, "the synced track starts where the other one was");

        mc.level.raining = false;
        tick(6);
        float at = position();
        // A dayTime of 14000 is expected to match the night event, as the next assertion checks.
        mc.level.dayTime = 14000;
        tick(2);
        assertEquals("night", PriorityEngine.currentActiveEvent.eventName);
        assertEquals("tone.ogg", AudioController.currentPlayingTrack.fileName);
        // Calm and night use the same file, so the handoff keeps the position instead of
        // restarting.
        assertTrue(position() >= at, "seamless: the same file keeps playing");
    }

    @Test
    void pausesInMenusAndMufflesUnderwaterAndOnScreens() throws Exception {
        // The muffle amounts are 0.8 underwater and 0.5 under a screen that does not pause the
        // game.
        start("""
                [[events.biomes]]
                event_name = "plains"
                resource_name = ["minecraft:plains"]
                underwater_muffling = 0.8
                gui_muffling = 0.5
                [[audios."tone.ogg"]]
                target_events = ["plains"]
                """);
        tick(10);
        // Unlike the chat screen below, this screen does not override isPauseScreen, and the test
        // expects it to pause the source.
        mc.setScreen(new Screen(Component.literal("Game Menu")) {});
        // Four ticks let the pause take effect before the position is read.
        tick(4);
        float pausedAt = position();
        tick(10);
        assertEquals(pausedAt, position(), 0.01f, "the source is paused under a pause menu");
        mc.setScreen(null);
        tick(10);
        // Once the screen closes, 0.5 s of playback should move the position by more than 0.2 s,
        // with no muffling.
        assertTrue(position() > pausedAt + 0.2f);
        assertEquals(0f, AudioController.getCurrentMuffleAmount());
        mc.player.underWater = true;
        // One second lets the muffle amount ramp up to 0.8, within 0.05.
        tick(20);
        assertEquals(0.8f, AudioController.getCurrentMuffleAmount(), 0.05f);
        mc.player.underWater = false;
        // A screen that does not pause keeps the music playing but muffles it by 0.5.
        mc.setScreen(new Screen(Component.literal("Chat")) {
            @Override public boolean isPauseScreen() { return false; }
        });
        tick(20);
        assertEquals(0.5f, AudioController.getCurrentMuffleAmount(), 0.05f);
    }
}
