/*
 * Runs the evaluator against a loaded config and a test world whose rain and day time the tests
 * set, then checks which event PriorityEngine makes active and which track AudioController plays.
 * The evaluate helper calls ContextEvaluator.doClientTick a given number of times and returns the
 * active event's name. The cases cover persistence and event delay, a locked event, upgrade delay,
 * a track that only a breakthrough priority can interrupt, and the cooldowns that start after a
 * track ends on its own.
 */
package com.telrivio.music_events.evaluator;

import com.telrivio.music_events.EngineTest;
import com.telrivio.music_events.audio.AudioController;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The timers and gates that sit between a valid event and the music that plays. */
class EngineRulesTest extends EngineTest {

    /**
     * Returns null when no event is active, so tests can compare names directly.
     */
    private String evaluate(int passes) {
        for (int i = 0; i < passes; i++) ContextEvaluator.doClientTick();
        return PriorityEngine.currentActiveEvent == null ? null : PriorityEngine.currentActiveEvent.eventName;
    }

    @Test
    void persistenceAndEventDelay() throws Exception {
        start("""
                [[events.weather]]
                event_name = "rain"
                resource_name = ["rain"]
                persistence = 1.0
                [[events.time]]
                event_name = "night"
                resource_name = ["night"]
                event_delay = 0.5
                """);
        mc.level.raining = true;
        // Setting dayTime to 14000 is expected to satisfy the night resource, and 1000 below not
        // to.
        mc.level.dayTime = 14000;
        // Five passes bring rain in but not night, which is still within its 0.5 event_delay. Six
        // more passes let night in.
        evaluate(5);
        assertTrue(PriorityEngine.currentlyActiveEventNames.contains("rain"));
        assertFalse(PriorityEngine.currentlyActiveEventNames.contains("night"), "still within its delay");
        evaluate(6);
        assertTrue(PriorityEngine.currentlyActiveEventNames.contains("night"));

        mc.level.raining = false;
        mc.level.dayTime = 1000;
        // With both conditions gone, rain's 1.0 persistence keeps it through five passes, while
        // night has none and drops at once. Twenty passes later rain is gone too.
        evaluate(5);
        assertTrue(PriorityEngine.currentlyActiveEventNames.contains("rain"), "kept by persistence");
        assertFalse(PriorityEngine.currentlyActiveEventNames.contains("night"));
        evaluate(20);
        assertFalse(PriorityEngine.currentlyActiveEventNames.contains("rain"));
    }

    @Test
    void lockedEventWaitsForItsUnlock() throws Exception {
        start("""
                [[events.weather]]
                event_name = "phase1"
                priority = 1
                resource_name = ["clear"]
                unlocks_event = "phase2"
                [[events.dimensions]]
                event_name = "phase2"
                priority = 10
                resource_name = ["minecraft:overworld"]
                locked = true
                [[audios."tone.ogg"]]
                target_events = ["phase1"]
                [[audios."tone.ogg"]]
                target_events = ["phase2"]
                """);
        // phase2 outranks phase1 with 10 against 1, but it is held back while locked, so phase1 is
        // chosen.
        assertEquals("phase1", evaluate(1));
        // phase1 ends naturally (no persistence), which unlocks phase2.
        mc.level.raining = true;
        assertEquals("phase2", evaluate(1));
    }

    @Test
    void upgradeDelayHoldsTheCurrentTrackThenSwitches() throws Exception {
        start("""
                [[events.dimensions]]
                event_name = "overworld"
                priority = 10
                resource_name = ["minecraft:overworld"]
                [[events.time]]
                event_name = "night"
                priority = 1
                resource_name = ["night"]
                [[audios."tone.ogg"]]
                target_events = ["overworld"]
                [[audios."tone.ogg"]]
                target_events = ["overworld", "night"]
                require_all_events = 2
                upgrade_delay = 0.5
                """);
        // In the daytime only overworld holds, so only the first tone entry qualifies.
        evaluate(1);
        assertEquals("tone.ogg", AudioController.currentPlayingTrack.trackId);
        mc.level.dayTime = 14000;
        // At night the second entry, which needs both events, qualifies, but its 0.5 upgrade_delay
        // keeps the first entry playing for these five passes.
        evaluate(5);
        assertEquals("tone.ogg", AudioController.currentPlayingTrack.trackId, "upgrade still pending");
        evaluate(7);
        // The second entry for the same file is loaded with the id tone.ogg_1, and that id shows
        // the switch has happened.
        assertEquals("tone.ogg_1", AudioController.currentPlayingTrack.trackId);
    }

    @Test
    void shieldedTrackYieldsOnlyToBreakthroughPriority() throws Exception {
        start("""
                [[events.dimensions]]
                event_name = "low"
                priority = 5
                resource_name = ["minecraft:overworld"]
                [[events.weather]]
                event_name = "mid"
                priority = 10
                resource_name = ["rain"]
                [[events.time]]
                event_name = "high"
                priority = 60
                resource_name = ["night"]
                [[audios."tone.ogg"]]
                target_events = ["low"]
                interruptible = false
                breakthrough_priority = 50
                [[audios."tone.ogg"]]
                target_events = ["mid", "high"]
                """);
        // low's track is not interruptible. mid's 10 in the rain does not replace it, but high's
        // 60 is above the breakthrough of 50 and takes over.
        assertEquals("low", evaluate(1));
        mc.level.raining = true;
        assertEquals("low", evaluate(3));
        mc.level.dayTime = 14000;
        assertEquals("high", evaluate(1));
    }

    @Test
    void naturalEndStartsPersonalAndGroupCooldowns() throws Exception {
        start("""
                [universal]
                cooldown_group_time = 60
                cooldown_group_events = ["overworld"]
                [[events.dimensions]]
                event_name = "overworld"
                priority = 10
                resource_name = ["minecraft:overworld"]
                time_between_audio = 30
                [[events.biomes]]
                event_name = "plains"
                priority = 5
                resource_name = ["minecraft:plains"]
                [[audios."tone.ogg"]]
                target_events = ["overworld"]
                end_time = "0:01"
                [[audios."tone.ogg"]]
                target_events = ["plains"]
                """);
        // Fifty ticks is enough for overworld's track, which ends at 0:01, to finish. Its 30
        // second personal timer and the 60 second group timer are then still close to those
        // starting values.
        tick(50);
        assertTrue(PriorityEngine.eventCooldownTimers.get("overworld") > 25);
        assertTrue(PriorityEngine.globalGroupCooldownTimer > 55);
        // The cooling event still claims its priority, so the lower one does not take over.
        assertNull(PriorityEngine.currentActiveEvent);
        assertNull(AudioController.currentPlayingTrack);
    }
}
