package com.telrivio.music_events.audio;

import com.telrivio.music_events.EngineTest;
import com.telrivio.music_events.evaluator.PriorityEngine;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PlaybackTest extends EngineTest {
    static final String PLAINS = """
            [[events.biomes]]
            event_name = "plains_theme"
            priority = 5
            resource_name = ["minecraft:plains"]
            [[audios."tone.ogg"]]
            target_events = ["plains_theme"]
            """;

    @Test
    void chosenTrackStreamsThroughOpenAL() throws Exception {
        start(PLAINS);
        tick(40);
        assertEquals("plains_theme", PriorityEngine.currentActiveEvent.eventName);
        assertEquals("tone.ogg", AudioController.currentPlayingTrack.fileName);
        System.out.println(AudioController.currentState + " " + AudioController.getCurrentTimestamp());
        float t1 = AudioController.getCurrentTimestamp();
        tick(10);
        System.out.println(AudioController.currentState + " " + AudioController.getCurrentTimestamp());
        assertTrue(AudioController.getCurrentTimestamp() > t1);
    }
}
