/*
 * The tests either click through the screen or call AudioSaver.parseTime,
 * MusicConfigManager.parseCooldownRaw and EventDataHandler directly, with boxes built by box(). In
 * the starting config, night inherits the universal fade_in and dawn overrides it. Tracks calm and
 * storm are both linked to night, and only calm sets volume and start_x.
 */
package com.telrivio.music_events.config;

import com.telrivio.music_events.audio.AudioTrack;
import com.telrivio.music_events.audio.MusicEvent;
import com.telrivio.music_events.config.panels.AudioSaver;
import com.telrivio.music_events.config.panels.EventDataHandler;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The rules under the jobs: what the savers write or leave out, and how typed text is parsed. */
class SaverRulesTest extends ScreenTestBase {
    @Override
    String initialToml() {
        return "[universal]\nfade_in = 1.0\n[[events.time]]\nevent_name = \"night\"\n[[events.time]]\nevent_name = \"dawn\"\nfade_in = 4.0\nevent_delay = 5.0\n"
                + "[[audios.\"calm\"]]\nvolume = 0.5\nstart_x = 3\ntarget_events = [\"night\"]\n[[audios.\"storm\"]]\ntarget_events = [\"night\"]\n";
    }

    static AudioTrack track(String id) {
        return MusicConfigManager.LOADED_TRACKS.stream().filter(t -> t.trackId.equals(id)).findFirst().orElseThrow();
    }

    /**
     * Builds a detached EditBox holding the text. The 2000 limit keeps values longer than the
     * default length whole.
     */
    static EditBox box(String value) {
        EditBox box = new EditBox(null, 0, 0, 80, 20, Component.empty());
        box.setMaxLength(2000);
        box.setValue(value);
        return box;
    }

    @Test
    void universalChangeReachesOnlyInheritingEventsAndTheFileKeepsOnlyDifferences() throws Exception {
        // Only night, which sets no fade_in, follows the new universal 2, while dawn keeps its 4.
        typeInto(row("FADE IN:").get(0), "2");
        click("Save To TOML");
        assertEquals(2f, MusicConfigManager.LOADED_EVENTS.get("night").fadeIn);
        assertEquals(4f, MusicConfigManager.LOADED_EVENTS.get("dawn").fadeIn);
        String toml = tomlText();
        assertTrue(toml.contains("[universal]\nfade_in = 2.0\n"), toml);
        assertTrue(toml.contains("event_name = \"dawn\"\nfade_in = 4.0\n"), toml);
        // night's block is written with no fade_in line, and dawn keeps 4.0 because it differs
        // from the universal value.
        assertTrue(toml.contains("event_name = \"night\"\n\n"), toml);
    }

    @Test
    void bulkEditOfAPartlySetParameterRewritesOnlyTheTracksThatSetIt() {
        click("Audios");
        click("[TIME] night");
        // A bulk edit for night rewrites calm, which set a volume, and leaves storm at the default
        // 1.0.
        typeInto(row("VOLUME:").get(0), "0.7");
        click("Save To TOML");
        assertEquals(0.7f, track("calm").volume);
        assertEquals(1.0f, track("storm").volume);
    }

    @Test
    void typedValuesParseOrKeepThePreviousValue() {
        assertEquals(90f, AudioSaver.parseTime("1:30"));
        assertEquals(90.5f, AudioSaver.parseTime(" 90.5 "));
        // Empty or non-numeric text gives -1 instead of throwing.
        assertEquals(-1f, AudioSaver.parseTime(""));
        assertEquals(-1f, AudioSaver.parseTime("soon"));
        assertArrayEquals(new float[]{60f, 150f}, MusicConfigManager.parseCooldownRaw("1:00-2:30", 0f, -1f));
        // An unreadable maximum falls back to the given default of 9.
        assertArrayEquals(new float[]{60f, 9f}, MusicConfigManager.parseCooldownRaw("1:00-x", 0f, 9f));
        assertArrayEquals(new float[]{45f, -1f}, MusicConfigManager.parseCooldownRaw("45", 0f, -1f));

        MusicEvent night = MusicConfigManager.LOADED_EVENTS.get("night");
        night.priority = 3;
        // The boxes hold a word where a number belongs, a comma decimal, a list with blank
        // entries, and links that name calm's partner storm plus an unknown ghost.
        Map<String, EditBox> boxes = new HashMap<>(Map.of("priority", box("high"), "fade_in", box("2,5"),
                "resource_name", box("a, ,b,"), "linked_audios", box("storm, ghost")));
        // The last argument lists the keys to save, here all four boxes.
        EventDataHandler.save("night", boxes, new HashMap<>(), new ArrayList<>(boxes.keySet()));
        // high does not parse, so the earlier 3 is kept. 2,5 reads as 2.5, and blank list entries
        // are dropped.
        assertEquals(3, night.priority);
        assertEquals(2.5f, night.fadeIn);
        assertEquals(List.of("a", "b"), night.triggerResources);
        // The linked list replaces night's links: calm is not listed and loses night, while storm
        // keeps it.
        assertEquals(List.of(), track("calm").targetEvents);
        assertEquals(List.of("night"), track("storm").targetEvents);
    }

    @Test
    void bulkSaveLeavesStartXOffTheTracksThatHaveNone() throws Exception {
        click("Audios");
        click("[TIME] night");
        click("Save To TOML");
        // A bulk save with no edits keeps calm's 3 and leaves storm at -1, so storm's block gets
        // no start_x line.
        assertEquals(3, track("calm").startX);
        assertEquals(-1, track("storm").startX);
        assertFalse(tomlText().substring(tomlText().indexOf("[[audios.\"storm\"]]")).contains("start_x"), tomlText());
    }

    @Test
    void wipingAnEventToHiddenDefaultsLeavesNoParameterShowing() {
        MusicEvent dawn = MusicConfigManager.LOADED_EVENTS.get("dawn");
        // dawn set fade_in and event_delay, yet after the wipe populateActiveParams finds no row
        // to show.
        EventDataHandler.wipeToHiddenDefaults(dawn);
        List<String> active = new ArrayList<>();
        EventDataHandler.populateActiveParams(dawn, active, new HashMap<>());
        assertEquals(List.of(), active);
    }
}
