/*
 * Exercises the screen's top-level controls: switching tabs, which applies edits to memory without
 * writing the file, Discard, Reload Engine, the require_all_events migration, the folder and TOML
 * buttons, hover previews in the file picker, and the rules for naming a new event. The starting
 * config has a universal fade_in of 1.0, a time event called night, and a calm track that uses the
 * boolean form of require_all_events.
 */
package com.telrivio.music_events.config;

import com.telrivio.music_events.audio.AudioController;
import com.telrivio.music_events.evaluator.PriorityEngine;
import net.minecraft.Util;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MusicConfigScreenTest extends ScreenTestBase {
    @Override
    String initialToml() {
        return "[universal]\nfade_in = 1.0\n[[events.time]]\nevent_name = \"night\"\n[[audios.\"calm\"]]\nrequire_all_events = true\n";
    }

    @Test
    void switchingTabsKeepsTheEditsOfTheTabLeft() throws Exception {
        typeInto(row("FADE IN:").get(0), "3");
        // Leaving the Universal tab applies the typed 3 to uniFadeIn.
        click("Events");
        assertEquals(3f, MusicConfigManager.uniFadeIn);
        click("[TIME] night");
        addParam("priority");
        typeInto(row("PRIORITY:").get(0), "5");
        click("Audios");
        assertEquals(5, MusicConfigManager.LOADED_EVENTS.get("night").priority);
        click("Universal");
        assertEquals("3.0", text(row("FADE IN:").get(0)));
        // Tab switches change memory only, so the file still holds the original 1.0.
        assertTrue(tomlText().contains("fade_in = 1.0"));
    }

    @Test
    void discardReloadsFromDisk() throws Exception {
        typeInto(row("FADE IN:").get(0), "3");
        click("Events");
        assertEquals(3f, MusicConfigManager.uniFadeIn);
        // Discard rereads the file, so the unsaved 3 goes back to 1.0.
        click("Discard");
        assertEquals(1f, MusicConfigManager.uniFadeIn);
    }

    @Test
    void reloadEngineResetsAudioAndEngineAndReloads() throws Exception {
        // Active state is set by hand so that the reload can be seen to clear it.
        PriorityEngine.currentActiveEvent = MusicConfigManager.LOADED_EVENTS.get("night");
        AudioController.currentPlayingTrack = MusicConfigManager.LOADED_TRACKS.get(0);
        // The rewritten file has no calm entry, so after the reload LOADED_TRACKS is empty.
        Files.writeString(toml, "[universal]\nfade_in = 2.0\n[[events.time]]\nevent_name = \"night\"\n");
        click("Reload Engine");
        assertNull(PriorityEngine.currentActiveEvent);
        assertNull(AudioController.currentPlayingTrack);
        assertEquals(2f, MusicConfigManager.uniFadeIn);
        assertTrue(MusicConfigManager.LOADED_TRACKS.isEmpty());
    }

    @Test
    void migrateRewritesLegacyRequireAllEvents() throws Exception {
        // The tooltip names calm, the track that uses the boolean. After migration the file holds
        // the number 2 and the button is gone.
        assertTrue(widget("Migrate require_all_events").getTooltip().message.getString().contains("calm"));
        click("Migrate require_all_events");
        assertTrue(tomlText().contains("require_all_events = 2"), tomlText());
        assertFalse(labels().contains("Migrate"));
    }

    @Test
    void folderAndTomlButtonsHandThePathToThePlatform() {
        // PLATFORM records each path it is asked to open. Clearing it first leaves only the two
        // clicks, in order.
        Util.PLATFORM.opened.clear();
        click("Audios Folder");
        click("Open .TOML");
        assertEquals(List.of(gameDir.resolve("config/music_events/audios").toFile(), toml.toFile()), Util.PLATFORM.opened);
    }

    @Test
    void hoveringAFileInAPickerPlaysAPreviewUntilThePointerLeaves() throws Exception {
        click("Audios");
        click("Register Audio");
        click("Folder: [audios]");
        // reduce keeps the last text equal to tone, which is the picker row.
        var row = screenText().stream().filter(s -> s.text().equals("tone")).reduce((a, b) -> b).orElseThrow();
        mc.render(row.x() + 10, row.y());
        Thread.sleep(60);
        // Two renders over the row with a pause between them start the preview, and a frame with
        // the pointer at 0,0 ends it.
        mc.render(row.x() + 10, row.y());
        assertTrue(AudioController.isHoverPreviewActive());
        frame();
        assertFalse(AudioController.isHoverPreviewActive());
    }

    @Test
    void createNewEventRejectsAnEmptyOrTakenName() {
        click("Events");
        // A blank name and the taken name night are both refused, so only the original night
        // remains, still of type time.
        for (String name : List.of("  ", "night")) {
            click("Create New Event");
            type(name);
            click("Type:");
            pick("weather");
            click("Create");
        }
        assertEquals(List.of("night"), List.copyOf(MusicConfigManager.LOADED_EVENTS.keySet()));
        assertEquals("time", MusicConfigManager.LOADED_EVENTS.get("night").triggerType);
    }
}
