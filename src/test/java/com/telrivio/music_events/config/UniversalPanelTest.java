/*
 * Edits the Universal tab: it adds parameter rows, types into them, toggles and picks values, and
 * removes a row, then checks the uni fields and the saved TOML. It also checks that typed text
 * survives rows being added or removed.
 */
package com.telrivio.music_events.config;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class UniversalPanelTest extends ScreenTestBase {
    @Test
    void addEditRemoveAndSaveParameters() throws Exception {
        for (String param : List.of("fade_in", "fade_out", "play_when_paused", "mob_blacklist")) addParam(param);
        typeInto(row("FADE IN:").get(0), "2.5");
        typeInto(row("FADE OUT:").get(0), "4");
        // The toggle takes effect at once, before any save.
        click(row("PLAY WHEN PAUSED:").get(0));
        assertTrue(MusicConfigManager.uniPlayWhenPaused);
        click(row("MOB BLACKLIST:").get(1));
        type("zombie");
        pick("minecraft:zombie");
        clickAway();
        assertEquals("minecraft:zombie", text(row("MOB BLACKLIST:").get(0)));
        assertEquals(4f, MusicConfigManager.uniFadeOut);
        // Index 1 removes the fade_out row. The 4 applied earlier is then reset to 0 on save, and
        // no fade_out key is written.
        click(row("FADE OUT:").get(1));

        click("Save To TOML");
        assertEquals(2.5f, MusicConfigManager.uniFadeIn);
        assertEquals(0f, MusicConfigManager.uniFadeOut);
        assertEquals(List.of("minecraft:zombie"), MusicConfigManager.uniMobBlacklist);
        String toml = tomlText();
        assertTrue(toml.contains("fade_in = 2.5"), toml);
        assertTrue(toml.contains("play_when_paused = true"), toml);
        assertTrue(toml.contains("mob_blacklist = [\"minecraft:zombie\"]"), toml);
        assertFalse(toml.contains("fade_out"), toml);
    }

    @Test
    void typedValuesAreKeptWhenAParameterIsAddedOrRemoved() throws Exception {
        for (String param : List.of("time_between_audio", "persistence")) addParam(param);
        typeInto(row("TIME BETWEEN AUDIO:").get(0), "0:30-2:00");
        // Adding a row rebuilds the rows, and the range typed just before must still be there.
        addParam("pause_volume_multiplier");
        assertEquals("0:30-2:00", text(row("TIME BETWEEN AUDIO:").get(0)));
        typeInto(row("PAUSE VOLUME MULTIPLIER:").get(0), "0.5");
        // Removing persistence also rebuilds the rows, and the 0.5 must still be there.
        click(row("PERSISTENCE:").get(1));
        assertEquals("0.5", text(row("PAUSE VOLUME MULTIPLIER:").get(0)));
        click("Save To TOML");
        String toml = tomlText();
        assertTrue(toml.contains("time_between_audio = \"0:30-2:00\""), toml);
        assertTrue(toml.contains("pause_volume_multiplier = 0.5"), toml);
    }
}
