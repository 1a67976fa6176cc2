/*
 * Creates a sync group on the Sync Groups tab, links two of the three events through its picker,
 * and checks the in-memory syncGroup values and the saved TOML. The space in the typed name
 * becomes an underscore, and the event that is not linked keeps an empty sync group.
 */
package com.telrivio.music_events.config;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SyncGroupsPanelTest extends ScreenTestBase {
    @Override
    String initialToml() {
        return "[universal]\n[[events.time]]\nevent_name = \"night\"\n[[events.weather]]\nevent_name = \"storm\"\n[[events.biomes]]\nevent_name = \"forest\"\n";
    }

    @Test
    void createGroupLinkEventsAndSave() throws Exception {
        click("Sync Groups");
        click("Create Sync Group");
        type("ambient set");
        click("Create");
        click("§a+");
        pick("night");
        pick("storm");
        clickAway();
        assertEquals("ambient_set", MusicConfigManager.LOADED_EVENTS.get("night").syncGroup);
        click("Save To TOML");
        String toml = tomlText();
        assertTrue(toml.contains("event_name = \"night\"\nsync_group = \"ambient_set\""), toml);
        assertTrue(toml.contains("event_name = \"storm\"\nsync_group = \"ambient_set\""), toml);
        assertEquals("", MusicConfigManager.LOADED_EVENTS.get("forest").syncGroup);
    }
}
