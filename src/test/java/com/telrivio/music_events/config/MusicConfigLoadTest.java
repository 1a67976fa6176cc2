/*
 * Checks how MusicConfigManager loads its folder. On first run it creates the folder and a default
 * config. Otherwise it merges every TOML file in the folder into LOADED_EVENTS, the track
 * playlists and the excluded bulk groups, and unset event values fall back to the universal ones.
 * The tests hand config text to start and then read the loaded state, reloading after they add
 * another file. The last test calls the cooldown parse and format helpers directly.
 */
package com.telrivio.music_events.config;

import com.telrivio.music_events.EngineTest;
import com.telrivio.music_events.audio.AudioTrack;
import com.telrivio.music_events.audio.MusicEvent;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class MusicConfigLoadTest extends EngineTest {

    @Test
    void firstRunCreatesTheFolderAndADefaultConfig() {
        // With no config on disk, a reload creates the audios folder and a music_events.toml that
        // defines no events.
        new Minecraft(gameDir.toFile());
        MusicConfigManager.setGameDirectory(gameDir);
        MusicConfigManager.reload();
        Path config = gameDir.resolve("config/music_events");
        assertTrue(Files.isDirectory(config.resolve("audios")));
        assertTrue(Files.isRegularFile(config.resolve("music_events.toml")));
        assertTrue(MusicConfigManager.LOADED_EVENTS.isEmpty());
    }

    @Test
    void readsEveryTomlFileOfTheFolder() throws Exception {
        start("""
                [universal]
                fade_in = 2.0
                time_between_audio = "0:30-1:30"
                [[events.biomes]]
                event_name = "plains"
                priority = 5
                resource_name = ["minecraft:plains"]
                fade_in = 0.5
                [[events.dimensions]]
                event_name = "overworld"
                resource_name = ["minecraft:overworld"]
                [[audios."tone.ogg"]]
                target_events = ["plains"]
                volume = 0.5
                [[excluded_bulk_tracks]]
                group = "battle"
                tracks = ["tone.ogg"]
                """);
        // This second file sits in the same folder, and its event and track join those from
        // music_events.toml.
        Files.writeString(gameDir.resolve("config/music_events/extra.toml"), """
                [[events.weather]]
                event_name = "rain"
                resource_name = ["rain"]
                [[audios."tone2.ogg"]]
                target_events = ["rain"]
                """);
        MusicConfigManager.reload();

        assertEquals(Set.of("plains", "overworld", "rain"), MusicConfigManager.LOADED_EVENTS.keySet());
        MusicEvent plains = MusicConfigManager.LOADED_EVENTS.get("plains");
        assertEquals(5, plains.priority);
        assertEquals(0.5f, plains.fadeIn);
        MusicEvent overworld = MusicConfigManager.LOADED_EVENTS.get("overworld");
        // plains sets its own fade_in of 0.5, while overworld sets none and so takes the universal
        // 2.0.
        assertEquals(2.0f, overworld.fadeIn, "an unset value falls back to the universal one");
        // The universal range 0:30-1:30 gives a minimum of 30 and a maximum of 90 seconds.
        assertEquals(30f, overworld.timeBetweenAudio);
        assertEquals(90f, overworld.timeBetweenAudioMax);
        assertEquals(0.5f, plains.playlist.get(0).volume);
        assertTrue(overworld.playlist.isEmpty());
        // tone2.ogg in extra.toml is linked to rain, and each playlist ends up with exactly one
        // track.
        assertEquals(List.of(1, 1), List.of(plains.playlist.size(), MusicConfigManager.LOADED_EVENTS.get("rain").playlist.size()), "each track is linked once, whatever the file order");
        assertEquals(Set.of("tone.ogg"), MusicConfigManager.EXCLUDED_BULK_TRACKS.get("battle"));
    }

    @Test
    void timesGivenAsNumbersAreReadAsSeconds() throws Exception {
        start("""
                [[events.time]]
                event_name = "night"
                [[audios."tone.ogg"]]
                start = 30
                loop_start = 31
                loop_end = 33.5
                target_events = ["night"]
                """);
        MusicEvent night = MusicConfigManager.LOADED_EVENTS.get("night");
        assertNotNull(night, "the rest of the file still loads");
        AudioTrack track = night.playlist.get(0);
        // Bare numbers are read as seconds, so 30, 31 and 33.5 load unchanged.
        assertEquals(List.of(30f, 31f, 33.5f), List.of(track.startTime, track.loopStart, track.loopEnd));
    }

    @Test
    void cooldownValuesParseAndFormat() {
        // 1:30 is 90 seconds and 2:00 is 120. The third argument is the maximum used when there is
        // no second half.
        assertArrayEquals(new float[]{90f, 120f}, MusicConfigManager.parseCooldownRaw("1:30-2:00", 0f, -1f));
        // The unreadable minimum takes the default 5, while the valid maximum is still read.
        assertArrayEquals(new float[]{5f, 120f}, MusicConfigManager.parseCooldownRaw("1:xx-2:00", 5f, -1f), "each half falls back on its own");
        // A plain number sets only the minimum, so the maximum stays at its default of -1.
        assertArrayEquals(new float[]{45f, -1f}, MusicConfigManager.parseCooldownRaw(45, 0f, -1f));
        // Null gives back both defaults.
        assertArrayEquals(new float[]{7f, 9f}, MusicConfigManager.parseCooldownRaw(null, 7f, 9f));
        // Three colon-separated parts are not read, so the default 3 comes back.
        assertEquals(3f, MusicConfigManager.parseSingleCooldown("1:2:3", 3f));
        // 125.7 seconds prints as 2:05, with the fraction dropped.
        assertEquals("2:05", MusicConfigManager.secondsToMmSs(125.7f));
        assertEquals("\"1:30-2:00\"", MusicConfigManager.formatCooldownForToml(90f, 120f));
        // The TOML form is a quoted range. With a maximum of -1, the GUI form shows just the
        // minimum.
        assertEquals("1:30", MusicConfigManager.formatCooldownForGui(90f, -1f));
    }
}
