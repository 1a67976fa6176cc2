/*
 * Checks how VanillaMusicInterceptor lets the game's own music manager play alongside the mod. The
 * ModConfig switches are set before start(), and the static defaults are restored after each test.
 * The assertions read whether the music manager is playing while the mod's track starts, stops or
 * is absent.
 */
package com.telrivio.music_events.audio;

import com.telrivio.music_events.EngineTest;
import com.telrivio.music_events.ModConfig;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class VanillaMusicTest extends EngineTest {
    static final String PLAINS = """
            [[events.biomes]]
            event_name = "plains"
            resource_name = ["minecraft:plains"]
            [[audios."tone.ogg"]]
            target_events = ["plains"]
            """;

    @AfterEach
    void restoreDefaults() {
        // These ModConfig fields are static, so leaving them changed would affect the tests that
        // run later.
        ModConfig.allowVanillaMusic = false;
        ModConfig.vanillaCooldownSlider = false;
        ModConfig.vanillaMusicCooldownSeconds = 300;
    }

    private boolean vanillaPlaying() {
        return mc.getMusicManager().isPlayingMusic();
    }

    @Test
    void vanillaMusicWaitsWhileTheModPlaysThenComesBackAfterTheGrace() throws Exception {
        ModConfig.allowVanillaMusic = true;
        start(PLAINS);
        tick(20);
        assertNotNull(AudioController.currentPlayingTrack);
        assertFalse(vanillaPlaying());
        // In a desert no configured event matches, so the mod's track ends.
        mc.level.biomeAt = pos -> ResourceLocation.parse("minecraft:desert");
        tick(10);
        assertNull(AudioController.currentPlayingTrack);
        // Half a second after the mod stops, the game's own music is playing again.
        assertTrue(vanillaPlaying());
    }

    @Test
    void cooldownSliderDelaysTheReturnOfVanillaMusic() throws Exception {
        ModConfig.allowVanillaMusic = true;
        ModConfig.vanillaCooldownSlider = true;
        // A 1-second cooldown: 0.5 s after leaving plains the game is still silent, and after 1.75
        // s its music is back.
        ModConfig.vanillaMusicCooldownSeconds = 1;
        start(PLAINS);
        tick(20);
        mc.level.biomeAt = pos -> ResourceLocation.parse("minecraft:desert");
        tick(10);
        assertFalse(vanillaPlaying());
        tick(25);
        assertTrue(vanillaPlaying());
    }

    @Test
    void disallowedVanillaMusicIsStoppedAndNeverStarts() throws Exception {
        // An empty config, with allowVanillaMusic at its default false; music started by hand
        // should be stopped within 2 ticks and still be off after 6 more seconds.
        start("");
        mc.getMusicManager().startPlaying();
        tick(2);
        assertFalse(vanillaPlaying());
        tick(120);
        assertFalse(vanillaPlaying());
    }
}
