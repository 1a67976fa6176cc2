/*
 * Draws MusicDebugOverlay into a GuiGraphics that records the strings it draws, then checks the
 * overlay. It stays blank until toggled; then it shows the active event with its priority, the
 * playing track, progress, state and the count of nearby mobs of each type. A second toggle blanks
 * it again.
 */
package com.telrivio.music_events.client;

import com.telrivio.music_events.EngineTest;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MusicDebugOverlayTest extends EngineTest {

    private GuiGraphics draw() {
        GuiGraphics graphics = new GuiGraphics();
        MusicDebugOverlay.renderDebug(graphics);
        return graphics;
    }

    @Test
    void toggledOverlayShowsEventTrackProgressAndState() throws Exception {
        start("""
                [[events.biomes]]
                event_name = "plains"
                priority = 3
                resource_name = ["minecraft:plains"]
                [[audios."tone.ogg"]]
                target_events = ["plains"]
                """);
        // The zombie is announced through onEntityJoin so that the overlay's mob count shows
        // "minecraft:zombie: 1".
        Monster zombie = new Monster(EntityType.byId("minecraft:zombie"), mc.level);
        com.telrivio.music_events.evaluator.ContextEvaluator.onEntityJoin(zombie, mc.level);
        tick(30);
        assertTrue(draw().strings.isEmpty(), "off until toggled");
        MusicDebugOverlay.toggle();
        GuiGraphics graphics = draw();
        assertTrue(graphics.contains("Active Event: plains (P: 3)"));
        assertTrue(graphics.contains("Playing: tone.ogg"));
        // After 1.5 s of ticks, the progress of the 4-second tone reads 0:01 or 0:02 out of 0:04.
        assertTrue(graphics.strings.stream().anyMatch(s -> s.text().matches(".*Progress: 0:0[1-2] / 0:04 \\| State: PLAYING.*")), graphics.strings.toString());
        assertTrue(graphics.contains("minecraft:zombie: 1"));
        Thread.sleep(300);
        MusicDebugOverlay.toggle();
        assertTrue(draw().strings.isEmpty());
    }
}
