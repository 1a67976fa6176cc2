/*
 * Drives the Events tab of the config screen with ScreenTestBase's simulated clicks and typing,
 * then checks the loaded MusicEvent and AudioTrack objects and the TOML text that Save To TOML
 * writes. Each test starts from the calm entry in the config and the tone file copied in by the
 * base class. It creates events or reloads them from disk, then edits parameter rows that it finds
 * by their drawn labels. The tests cover linking audios, duplicating and deleting events, keeping
 * typed values across rebuilds of the rows, matching a raid status against a running raid, and
 * saving and reloading quoted NBT text.
 */
package com.telrivio.music_events.config;

import com.telrivio.music_events.ModConfig;
import com.telrivio.music_events.audio.AudioTrack;
import com.telrivio.music_events.audio.MusicEvent;
import com.telrivio.music_events.evaluator.ContextEvaluator;
import com.telrivio.music_events.evaluator.PriorityEngine;
import com.telrivio.music_events.network.ClientSyncedData;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.raid.Raid;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class EventsPanelTest extends ScreenTestBase {
    @Override
    String initialToml() { return "[universal]\n[[audios.\"calm\"]]\nweight = 100\n"; }

    /**
     * Looks a track up by id and throws when none matches, so a missing track fails the test
     * instead of giving null.
     */
    static AudioTrack track(String id) {
        return MusicConfigManager.LOADED_TRACKS.stream().filter(t -> t.trackId.equals(id)).findFirst().orElseThrow();
    }

    /**
     * Typing the type narrows the type picker before the pick. Names given with spaces come back
     * with underscores in the assertions, so "boss fight" becomes boss_fight.
     */
    void createEvent(String name, String type) {
        click("Events");
        click("Create New Event");
        type(name);
        click("Type:");
        type(type);
        pick(type);
        click("Create");
    }

    @Test
    void createEditLinkDuplicateDeleteAndSave() throws Exception {
        createEvent("boss fight", "biomes");
        // Each added parameter gets its own row, and the row lookups below only succeed after
        // these adds.
        for (String p : List.of("priority", "hard_interrupt", "jukebox_behavior", "resource_name")) addParam(p);
        // Row widgets are sorted left to right, so index 0 is the value control beside the label.
        typeInto(row("PRIORITY:").get(0), "7");
        click(row("HARD INTERRUPT:").get(0));
        click(row("JUKEBOX BEHAVIOR:").get(0));
        pick("muffle");
        // Index 1 opens the resource picker. Both the tag and the plain biome are picked, and the
        // duplicate later keeps them in that order.
        click(row("RESOURCE NAME:").get(1));
        type("forest");
        pick("#minecraft:is_forest");
        pick("minecraft:forest");
        clickAway();
        // Registering tone from the event links it to the event, as tone's targetEvents naming
        // boss_fight shows.
        click("Register Audio");
        pick("tone");
        clickAway();
        assertEquals(List.of("boss_fight"), track("tone").targetEvents);
        click(row("LINKED AUDIOS:").get(1));
        pick("calm");
        // A pick with button 1 removes tone's link, so calm is left as the only linked audio.
        pick("tone", 1);
        clickAway();
        assertEquals("calm", text(row("LINKED AUDIOS:").get(0)));
        assertEquals(List.of("boss_fight"), track("calm").targetEvents);
        assertEquals(List.of(), track("tone").targetEvents);

        // Nothing has been saved yet, so the copy must take its priority and resources from the
        // in-memory edits.
        click("Duplicate event");
        click("[BIOMES] boss_fight");
        type("boss copy");
        // After this key press and a frame the copy exists in LOADED_EVENTS under boss_copy.
        mc.pressKey(257);
        frame();
        MusicEvent copy = MusicConfigManager.LOADED_EVENTS.get("boss_copy");
        assertEquals(7, copy.priority);
        assertEquals(List.of("#minecraft:is_forest", "minecraft:forest"), copy.triggerResources);
        // The delete removes the copy and keeps boss_fight, which is still read below.
        click("Delete Event");
        assertFalse(MusicConfigManager.LOADED_EVENTS.containsKey("boss_copy"));

        click("Save To TOML");
        MusicEvent ev = MusicConfigManager.LOADED_EVENTS.get("boss_fight");
        assertTrue(ev.hardInterrupt);
        assertEquals("muffle", ev.jukeboxBehavior);
        String toml = tomlText();
        // event_name comes first, then priority, so this contains check also fixes the order of
        // the keys.
        assertTrue(toml.contains("[[events.biomes]]\nevent_name = \"boss_fight\"\npriority = 7\n"), toml);
        assertTrue(toml.contains("hard_interrupt = true"), toml);
        assertTrue(toml.contains("jukebox_behavior = \"muffle\""), toml);
        assertTrue(toml.contains("\"#minecraft:is_forest\", \"minecraft:forest\""), toml);
        // The deleted copy leaves no block in the saved file.
        assertFalse(toml.contains("event_name = \"boss_copy\""), toml);
    }

    @Test
    void aRaidStatusPickedOnTheScreenMatchesARunningRaid() throws Exception {
        createEvent("raid fight", "raid");
        addParam("status");
        click(row("STATUS:").get(0));
        pick("ongoing");
        click("Save To TOML");
        assertTrue(tomlText().contains("status = \"ongoing\""), tomlText());

        // These fields are static, so they are cleared first, and the match then depends on the
        // raid added to the server's overworld.
        ClientSyncedData.raidStatus = "none";
        ClientSyncedData.raidWave = 0;
        Raid raid = new Raid(new BlockPos(0, 64, 0));
        // With one group spawned, the raid is expected to read as ongoing, the status saved above.
        raid.groupsSpawned = 1;
        mc.getSingleplayerServer().overworld().raids.add(raid);
        // Ticking evaluationTickRate times lets the evaluator reach a full pass, whatever rate is
        // configured.
        for (int i = 0; i < ModConfig.evaluationTickRate; i++) ContextEvaluator.doClientTick();
        assertTrue(PriorityEngine.currentlyActiveEventNames.contains("raid_fight"));
    }

    @Test
    void typedValuesAreKeptWhenARowIsRemovedOrTheCreateDialogIsOpened() throws Exception {
        createEvent("night", "time");
        for (String p : List.of("priority", "persistence")) addParam(p);
        typeInto(row("PRIORITY:").get(0), "20");
        // Index 1 removes the persistence row, which rebuilds the rows, and the typed 20 must
        // survive that.
        click(row("PERSISTENCE:").get(1));
        assertEquals("20", text(row("PRIORITY:").get(0)));
        typeInto(row("PRIORITY:").get(0), "33");
        // Opening and cancelling the create dialog must not drop the typed 33, which the save then
        // writes.
        click("Create New Event");
        click("Cancel");
        assertEquals("33", text(row("PRIORITY:").get(0)));
        click("Save To TOML");
        assertTrue(tomlText().contains("event_name = \"night\"\npriority = 33\n"), tomlText());
    }

    @Test
    void duplicatingAnEventCopiesItsLinkedAudios() throws Exception {
        createEvent("night", "time");
        click(row("LINKED AUDIOS:").get(1));
        pick("calm");
        clickAway();
        click("Duplicate event");
        click("[TIME] night");
        type("night copy");
        mc.pressKey(257);
        frame();
        click("Save To TOML");
        // The copy is appended after the source in calm's targetEvents, and the save writes both
        // names in that order.
        assertEquals(List.of("night", "night_copy"), track("calm").targetEvents);
        assertTrue(tomlText().contains("target_events = [\"night\", \"night_copy\"]"), tomlText());
    }

    @Test
    void duplicatingKeepsATypedValueAndCopiesJoinDelayHitboxWidthAndCooldownRange() throws Exception {
        // The file is written directly, so Reload Engine is needed before the screen shows these
        // events.
        Files.writeString(toml, """
                [[events.biomes]]
                event_name = "forest_walk"
                priority = 12
                join_delay = { chance = 0.5, min = "0:10", max = "0:20" }
                [[events.mobs]]
                event_name = "cave_mobs"
                min_hitbox_width = 1.5
                time_between_audio = "1:00-2:30"
                """);
        click("Reload Engine");
        click("Events");
        click("forest_walk");
        typeInto(row("PRIORITY:").get(0), "40");
        click("Duplicate event");
        // Cancelling the duplicate dialog leaves the unsaved 40 in the priority box.
        click("CANCEL");
        assertEquals("40", text(row("PRIORITY:").get(0)));

        // Each pair holds the source label shown in the dialog and the new name. The forest copy
        // takes the unsaved 40, not the file's 12.
        for (String[] sourceAndName : new String[][] {{"[BIOMES] forest_walk", "forest copy"}, {"[MOBS] cave_mobs", "cave copy"}}) {
            click("Duplicate event");
            click(sourceAndName[0]);
            type(sourceAndName[1]);
            mc.pressKey(257);
            frame();
        }
        MusicEvent forest = MusicConfigManager.LOADED_EVENTS.get("forest_copy"), cave = MusicConfigManager.LOADED_EVENTS.get("cave_copy");
        assertEquals(40, forest.priority);
        // The mm:ss join delay bounds 0:10 and 0:20 load as 10 and 20 seconds.
        assertEquals(List.of(0.5f, 10f, 20f), List.of(forest.joinDelayChance, forest.joinDelayMin, forest.joinDelayMax));
        // The range 1:00-2:30 splits into a minimum of 60 and a maximum of 150 seconds.
        assertEquals(List.of(1.5f, 60f, 150f), List.of(cave.minHitboxWidth, cave.timeBetweenAudio, cave.timeBetweenAudioMax));
    }

    @Test
    void anNbtMatchWithQuotesIsSavedAndLoadsAgain() throws Exception {
        createEvent("boss", "mobs");
        addParam("nbt_match");
        // The escaped quotes belong to the value, and saving then reloading must give the same
        // string back.
        typeInto(row("NBT MATCH:").get(0), "{CustomName:\"Boss\"}");
        click("Save To TOML");
        click("Reload Engine");
        assertEquals(List.of("{CustomName:\"Boss\"}"), MusicConfigManager.LOADED_EVENTS.get("boss").rawNbtMatches);
    }
}
