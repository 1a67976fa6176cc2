/*
 * Drives the Audios panel of the config screen through ScreenTestBase helpers, starting from a
 * night time event with the tracks "calm" and "storm". The tests check the live LOADED_TRACKS
 * after each edit and the TOML text after saving. They cover registering, editing, duplicating and
 * deleting tracks, and bulk edits on the night group with excluded tracks. They also check that a
 * typed value survives each action that rebuilds the rows, and how a parameter set on only some
 * tracks appears.
 */
package com.telrivio.music_events.config;

import com.telrivio.music_events.audio.AudioTrack;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AudiosPanelTest extends ScreenTestBase {
    @Override
    String initialToml() {
        // Both tracks target night, so the "[TIME] night" group holds two tracks to edit in bulk.
        return "[universal]\n[[events.time]]\nevent_name = \"night\"\n"
                + "[[audios.\"calm\"]]\ntarget_events = [\"night\"]\n[[audios.\"storm\"]]\ntarget_events = [\"night\"]\n";
    }

    /**
     * Duplicates of one file show up as several entries.
     */
    static List<AudioTrack> tracks(String file) {
        return MusicConfigManager.LOADED_TRACKS.stream().filter(t -> t.fileName.equals(file)).toList();
    }

    @Test
    void registerEditDuplicateDeleteBulkEditAndSave() throws Exception {
        click("Audios");
        click("Register Audio");
        click("Folder: [audios]");
        pick("tone");
        clickAway();
        // Adding these parameters creates the rows that are edited below.
        for (String p : List.of("volume", "weight", "loop_start", "play_once", "biomes")) addParam(p);
        click(row("PLAY ONCE:").get(0));
        pick("3 (Session)");
        typeInto(row("VOLUME:").get(0), "0.5");
        typeInto(row("WEIGHT:").get(0), "30");
        typeInto(row("LOOP START:").get(0), "1:30");
        click(row("BIOMES:").get(1));
        type("desert");
        pick("minecraft:desert");
        clickAway();
        AudioTrack tone = tracks("tone").get(0);
        // Edits reach the live track at once, before any save; the loop start "1:30" becomes 90
        // seconds.
        assertEquals(List.of(0.5f, 30, 90f, "minecraft:desert"), List.of(tone.volume, tone.weight, tone.loopStart, String.join(",", tone.allowedBiomes)));
        click("[D]");
        assertEquals(2, tracks("tone").size());
        // Deleting the copy leaves the original track object alone under that name.
        click("Delete Track");
        assertEquals(List.of(tone), tracks("tone"));

        click("[TIME] night");
        addParam("volume");
        click("Excluded Tracks");
        // Excluding storm means the bulk volume below changes only calm, and storm keeps 1.0.
        pick("storm", 1);
        clickAway();
        typeInto(row("VOLUME:").get(0), "0.3");
        click("Save To TOML");
        assertEquals(0.3f, tracks("calm").get(0).volume);
        assertEquals(1.0f, tracks("storm").get(0).volume);
        String toml = tomlText();
        assertTrue(toml.contains("[[audios.\"calm\"]]\nvolume = 0.3\n"), toml);
        assertTrue(toml.contains("[[audios.\"storm\"]]\ntarget_events"), toml);
        // The keys follow the order in which the parameters were added at the top of the test.
        assertTrue(toml.contains("[[audios.\"tone\"]]\nvolume = 0.5\nweight = 30\nloop_start = \"1:30\"\nplay_once = 3\nbiomes = [\"minecraft:desert\"]\n"), toml);
        // The exclusion is saved as a group entry that lists the excluded track.
        assertTrue(toml.contains("group = \"[TIME] night\"\ntracks = [\"storm\"]"), toml);
    }

    @Test
    void aTypedVolumeIsKeptThroughEveryActionThatRebuildsTheRows() throws Exception {
        click("Audios");
        click("[TIME] night");
        for (String p : List.of("volume", "play_once", "weight", "loop_start", "loop_end", "start_time")) addParam(p);
        typeInto(row("VOLUME:").get(0), "0.6");
        // Adding another parameter rebuilds the rows, and the volume typed before must survive it.
        addParam("end_time");
        assertEquals("0.6", text(row("VOLUME:").get(0)));
        typeInto(row("VOLUME:").get(0), "0.7");
        click(row("PLAY ONCE:").get(0));
        pick("3 (Session)");
        assertEquals("0.7", text(row("VOLUME:").get(0)));
        typeInto(row("VOLUME:").get(0), "0.8");
        var volume = row("VOLUME:").get(0);
        // Scrolling down and back up rebuilds the rows too.
        mc.screen.mouseScrolled(volume.getX() + 2, volume.getY() + 2, 0, -1);
        mc.screen.mouseScrolled(volume.getX() + 2, volume.getY() + 2, 0, 1);
        assertEquals("0.8", text(row("VOLUME:").get(0)));
        typeInto(row("VOLUME:").get(0), "0.9");
        click(row("WEIGHT:").get(1));
        assertEquals("0.9", text(row("VOLUME:").get(0)));
        click("Save To TOML");
        assertTrue(tomlText().contains("[[audios.\"storm\"]]\nvolume = 0.9\n"), tomlText());
    }

    @Test
    void pickingAPartlySetBulkParameterMarksItSetOnEveryTrack() {
        // Only calm has a weight set, so the picker marks weight with "~" as partly set.
        tracks("calm").get(0).weight = 50;
        click("Audios");
        click("[TIME] night");
        click("Parameter");
        pick("~ weight");
        // Picking it sets weight on both tracks, shown with a check mark.
        assertTrue(screenText().stream().anyMatch(s -> s.text().equals("weight \u2714")), screenText().toString());
    }
}
