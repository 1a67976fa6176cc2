/*
 * Registers MusicCommandHandler's commands on a local Brigadier dispatcher and runs them as the
 * player. Each command's reply is read back as the player's newest chat message. One test runs
 * skip, unlock, relock, reload, zone suggestions, pos1, pos2 and save, and checks their effect on
 * PriorityEngine and MusicConfigManager. The other checks that zone save refuses names it cannot
 * save.
 */
package com.telrivio.music_events.command;

import com.mojang.brigadier.CommandDispatcher;
import com.telrivio.music_events.EngineTest;
import com.telrivio.music_events.audio.MusicEvent;
import com.telrivio.music_events.config.MusicConfigManager;
import com.telrivio.music_events.evaluator.ContextEvaluator;
import com.telrivio.music_events.evaluator.PriorityEngine;
import net.minecraft.commands.CommandSourceStack;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MusicCommandTest extends EngineTest {
    /**
     * Two empty zone events to offer as suggestions, and a plains event so there is something to
     * skip.
     */
    static final String CONFIG = """
            [[events.zones]]
            event_name = "arena"
            [[events.zones]]
            event_name = "arena_2"
            [[events.biomes]]
            event_name = "plains"
            resource_name = ["minecraft:plains"]
            [[audios."tone.ogg"]]
            target_events = ["plains"]
            """;
    final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Returns the last chat line, so the check relies on the command having sent a reply.
     */
    private String run(String command) throws Exception {
        dispatcher.execute(command, new CommandSourceStack(mc.player));
        return mc.player.messages.get(mc.player.messages.size() - 1);
    }

    @Test
    void everySubcommandRunsAndReplies() throws Exception {
        start(CONFIG);
        MusicCommandHandler.register(dispatcher);
        // One evaluation makes plains active, which gives skip something to clear.
        ContextEvaluator.doClientTick();
        assertEquals("plains", PriorityEngine.currentActiveEvent.eventName);

        assertTrue(run("musicevents skip").contains("Track skipped"));
        assertNull(PriorityEngine.currentActiveEvent);
        assertTrue(run("musicevents unlock boss_phase").contains("Unlocked event: boss_phase"));
        assertTrue(PriorityEngine.unlockedPhaseEvents.contains("boss_phase"));
        run("musicevents relock boss_phase");
        assertFalse(PriorityEngine.unlockedPhaseEvents.contains("boss_phase"));
        // Unlocking "a" just before means "relock all" has at least one entry to clear.
        run("musicevents unlock a");
        assertTrue(run("musicevents relock all").contains("Relocked ALL"));
        assertTrue(PriorityEngine.unlockedPhaseEvents.isEmpty());

        Path toml = gameDir.resolve("config/music_events/music_events.toml");
        // An added weather event shows up after reload only if reload reads the file again.
        Files.writeString(toml, Files.readString(toml) + "[[events.weather]]\nevent_name = \"rain\"\nresource_name = [\"rain\"]\n");
        assertTrue(run("musicevents reload").contains("reloaded"));
        assertTrue(MusicConfigManager.LOADED_EVENTS.containsKey("rain"));

        // Only the zone events are suggested for "ar"; the list is sorted before comparing.
        assertEquals(List.of("arena", "arena_2"), dispatcher.getCompletionSuggestions("musicevents zone save ar", null).getList().stream().sorted().toList());
        mc.player.setPos(-3.5, 60, 10.2);
        // Coordinates round down: -3.5 becomes -4 and 10.2 becomes 10.
        assertTrue(run("musicevents zone pos1").contains("Pos1 set to -4, 60, 10"));
        mc.player.setPos(8, 70, -2);
        run("musicevents zone pos2");
        assertTrue(run("musicevents zone save arena").contains("successfully updated and saved"));
        MusicConfigManager.reload();
        MusicEvent arena = MusicConfigManager.LOADED_EVENTS.get("arena");
        // The saved bounds are the per-axis minimum and maximum of the two corners: x -4 and 8, y
        // 60 and 70, z -2 and 10, with z swapped because pos1's z is the larger one.
        assertEquals(List.of(-4f, 8f, 60f, 70f, -2f, 10f), List.of(arena.minX, arena.maxX, arena.minY, arena.maxY, arena.minZ, arena.maxZ));
    }

    @Test
    void zoneSaveRefusesWhatItCannotSave() throws Exception {
        start(CONFIG);
        MusicCommandHandler.register(dispatcher);
        run("musicevents zone pos1");
        run("musicevents zone pos2");
        // An unknown name is refused even though both corners are set.
        assertTrue(run("musicevents zone save nowhere").contains("does not exist"));
        assertTrue(run("musicevents zone save plains").contains("is not a zones event"));
    }
}
