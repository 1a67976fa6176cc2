/*
 * Tests how AudioMemory remembers tracks set with play_once, using the shared test setup. A track
 * at level 5 is written at logout to a JSON file for each world and read back at login, so it
 * stays excluded in later sessions. Levels 1 to 4 free their tracks at different moments: when the
 * cycle ends, when the event ends, when the world is left, or not within the game session. Each
 * test runs one ContextEvaluator.doClientTick call directly instead of ticking the client in real
 * time.
 */
package com.telrivio.music_events.audio;

import com.telrivio.music_events.EngineTest;
import com.telrivio.music_events.config.MusicConfigManager;
import com.telrivio.music_events.evaluator.ContextEvaluator;
import com.telrivio.music_events.evaluator.PriorityEngine;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AudioMemoryTest extends EngineTest {

    @Test
    void levelFiveIsKeptOnDiskPerWorld() throws Exception {
        start("""
                [[events.biomes]]
                event_name = "plains"
                resource_name = ["minecraft:plains"]
                [[audios."tone.ogg"]]
                target_events = ["plains"]
                play_once = 5
                """);
        AudioMemory.onLogin();
        // A single evaluation is enough for the plains event to choose its only track.
        ContextEvaluator.doClientTick();
        assertEquals("tone.ogg", AudioController.currentPlayingTrack.fileName);
        // Logging out writes the level-5 set; the file name comes from the world name "Test World"
        // that start() loads.
        AudioMemory.onLogout();
        Path memory = gameDir.resolve("config/music_events/memory_SP_Test_World.json");
        assertTrue(Files.readString(memory).contains("tone.ogg"));

        // Clearing the in-memory set and resetting both engines makes the check below pass only if
        // onLogin reads the file back from disk.
        AudioMemory.lvl5_exhausted.clear();
        AudioController.hardReset();
        PriorityEngine.hardReset();
        AudioMemory.onLogin();
        assertTrue(AudioMemory.lvl5_exhausted.contains("tone.ogg"));
        ContextEvaluator.doClientTick();
        // The only candidate track is excluded, so nothing starts.
        assertNull(AudioController.currentPlayingTrack, "a level-5 track never plays again in that world");
    }

    @Test
    void levelsOneToFourForgetAtTheirOwnTime() throws Exception {
        start("""
                [[events.biomes]]
                event_name = "plains"
                resource_name = ["minecraft:plains"]
                [[audios."tone.ogg"]]
                target_events = ["plains"]
                play_once = 1
                [[audios."tone2.ogg"]]
                target_events = ["plains"]
                play_once = 1
                [[audios."tone.ogg"]]
                target_events = ["plains"]
                play_once = 2
                [[audios."tone.ogg"]]
                target_events = ["plains"]
                play_once = 3
                [[audios."tone.ogg"]]
                target_events = ["plains"]
                play_once = 4
                """);
        // Playlist order follows the config entries: 0 is tone.ogg at level 1, 1 is tone2.ogg at
        // level 1, and 2, 3 and 4 are tone.ogg at levels 2, 3 and 4.
        MusicEvent plains = MusicConfigManager.LOADED_EVENTS.get("plains");
        List<AudioTrack> tracks = plains.playlist;
        // Marking every entry as played leaves each level fully used.
        for (AudioTrack t : tracks) AudioMemory.markTrackPlayed(plains, t);
        // Index 1, a level-1 track, is treated as playing, so the restarted level-1 cycle can
        // offer only index 0.
        AudioController.currentPlayingTrack = tracks.get(1);
        // Every level-1 track has played: the cycle restarts without the one playing now.
        assertEquals(List.of(tracks.get(0)), AudioMemory.filterAvailableTracks(plains, tracks));

        // Ending the event frees level 2 but not level 3.
        AudioMemory.onEventDeath("plains");
        assertTrue(AudioMemory.filterAvailableTracks(plains, tracks).contains(tracks.get(2)), "level 2 ends with the event");
        assertFalse(AudioMemory.filterAvailableTracks(plains, tracks).contains(tracks.get(3)));
        // A logout and login frees level 3, while level 4 stays blocked.
        AudioMemory.onLogout();
        AudioMemory.onLogin();
        assertTrue(AudioMemory.filterAvailableTracks(plains, tracks).contains(tracks.get(3)), "level 3 ends with the world");
        assertFalse(AudioMemory.filterAvailableTracks(plains, tracks).contains(tracks.get(4)), "level 4 lasts the game session");
    }
}
