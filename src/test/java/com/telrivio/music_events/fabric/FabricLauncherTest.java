/*
 * Runs the Fabric side of the mod end to end: each test boots a FabricLauncher in a fresh temp
 * directory and checks one job. The jobs covered are writing and reading the client config,
 * loading music TOML, playing tracks on tick, F4 and F6 keys, the sound-options cooldown slider,
 * resource reload, the chat command, and join and leave handling. start clears the engine, audio
 * and config state held in class fields before each boot, because that state lives on between
 * tests. Some checks wait or tick in real time, because the config file is written in the
 * background and playback starts over several ticks.
 */
package com.telrivio.music_events.fabric;

import com.telrivio.music_events.ModConfig;
import com.telrivio.music_events.audio.AudioController;
import com.telrivio.music_events.config.MusicConfigManager;
import com.telrivio.music_events.config.MusicConfigScreen;
import com.telrivio.music_events.evaluator.PriorityEngine;
import com.telrivio.music_events.network.ClientSyncedData;
import launcher.FabricLauncher;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.client.gui.screens.options.SoundOptionsScreen;
import net.minecraft.world.entity.raid.Raid;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/** The jobs of the Fabric side, each started through the launcher's boot (the stand-in loader reads fabric.mod.json). */
class FabricLauncherTest {
    /**
     * JUnit gives each test a new directory, which serves as the game directory for config and
     * memory files.
     */
    @TempDir
    Path dir;

    private FabricLauncher start() throws Exception {
        // The audio, engine and loaded-config state is held in class fields shared by all tests,
        // so it is reset before each boot.
        AudioController.hardReset();
        PriorityEngine.hardReset();
        MusicConfigManager.LOADED_EVENTS.clear();
        MusicConfigManager.LOADED_TRACKS.clear();
        FabricLauncher launcher = new FabricLauncher(dir);
        launcher.boot();
        // Waits until the written config holds its last key, so no test reads a half-written
        // default file.
        awaitModConfig("vanillaMusicCooldownSeconds");
        return launcher;
    }

    /** The mod config file once it holds the text: night-config writes it in the background. */
    private String awaitModConfig(String text) throws Exception {
        Path file = dir.resolve("config/music_events-client.toml");
        // Polls up to 200 times at 10 ms, about two seconds in all.
        for (int i = 0; i < 200; i++) {
            if (Files.exists(file) && Files.readString(file).contains(text)) break;
            Thread.sleep(10);
        }
        // If the file never appears, readString throws and the test fails.
        return Files.readString(file);
    }

    /** A biomes event for minecraft:plains with the test tone, in the music config folder. */
    private void writePlainsEvent() throws Exception {
        // The returned path is the audios folder. resolveSibling then puts plains.toml beside it,
        // in config/music_events.
        Path audios = Files.createDirectories(dir.resolve("config/music_events/audios"));
        Files.copy(Path.of("src/test/resources/tone.ogg"), audios.resolve("tone.ogg"));
        Files.writeString(audios.resolveSibling("plains.toml"), """
                [audios."tone.ogg"]
                target_events = ["plains"]
                [[events.biomes]]
                event_name = "plains"
                resource_name = ["minecraft:plains"]
                """);
    }

    private void tickUntil(FabricLauncher launcher, BooleanSupplier done) throws InterruptedException {
        // Stops as soon as the condition holds or after 200 ticks. It does not fail on its own, so
        // callers assert afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            launcher.tick();
            Thread.sleep(10);
        }
    }

    private void tickUntilPlaying(FabricLauncher launcher) throws InterruptedException {
        tickUntil(launcher, () -> AudioController.currentState == AudioController.AudioState.PLAYING);
    }

    private static final String DEBUG = "MUSIC EVENTS DEBUG";

    private boolean overlayShown(FabricLauncher launcher) {
        // The render result collects the text drawn, and the overlay's title marks it as shown.
        return launcher.client.render(0, 0).contains(DEBUG);
    }

    @Test
    void startWritesModConfigLoadsMusicConfigAndTicksPlayThePlainsEvent() throws Exception {
        writePlainsEvent();
        FabricLauncher launcher = start();
        Path modConfig = dir.resolve("config/music_events-client.toml");
        // The written file carries the option comments, not only the values.
        assertTrue(Files.readString(modConfig).contains("#How often (in ticks) the mod evaluates music events."));
        assertTrue(MusicConfigManager.LOADED_EVENTS.containsKey("plains"));

        tickUntilPlaying(launcher);
        assertEquals(AudioController.AudioState.PLAYING, AudioController.currentState);
        assertEquals("tone.ogg", AudioController.currentPlayingTrack.fileName);

        // The replacement relies on the default being written as exactly "evaluationTickRate =
        // 20". Booting again must then read 5.
        Files.writeString(modConfig, Files.readString(modConfig).replace("evaluationTickRate = 20", "evaluationTickRate = 5"));
        start();
        assertEquals(5, ModConfig.evaluationTickRate);
    }

    @Test
    void unreadableModConfigFallsBackToAllDefaults() throws Exception {
        // The doubled "= =" makes the whole file unparseable.
        Files.writeString(Files.createDirectories(dir.resolve("config")).resolve("music_events-client.toml"),
                "[\"Performance Settings\"]\nevaluationTickRate = 5\nvanillaMusicCooldownSeconds = = 60\n");
        // The field is preset to 5, so the assertion proves the default replaced it rather than a
        // value left from before.
        ModConfig.evaluationTickRate = 5;
        start();
        assertEquals(20, ModConfig.evaluationTickRate);
        assertEquals(300, ModConfig.vanillaMusicCooldownSeconds);
    }

    @Test
    void f4TogglesOverlayAlsoOnAScreenAndF6OpensConfigScreen() throws Exception {
        FabricLauncher launcher = start();
        GuiGraphics first = launcher.client.render(0, 0);
        // The overlay's starting state is recorded instead of assumed, so the test holds for
        // either default.
        boolean before = first.contains(DEBUG);
        launcher.pressKey("F4");
        launcher.tick();
        GuiGraphics second = launcher.client.render(0, 0);
        // One F4 press and a tick flip the overlay.
        assertNotEquals(before, second.contains(DEBUG));
        // The entity load event fills the overlay's Nearby Mobs (the player).
        assertTrue((before ? first : second).contains("minecraft:player: "));

        Thread.sleep(300); // the overlay ignores a second toggle within 250 ms
        launcher.client.setScreen(new SoundOptionsScreen(null, launcher.client.options));
        launcher.pressKey("F4");
        // F4 also works while a screen is open, flipping the overlay back to its starting state.
        assertEquals(before, overlayShown(launcher));

        // Escape closes the sound options screen first, so F6 is handled with no screen open.
        launcher.pressKey("ESCAPE");
        launcher.pressKey("F6");
        launcher.tick();
        assertInstanceOf(MusicConfigScreen.class, launcher.client.screen);
    }

    @Test
    void cooldownSliderOnSoundOptionsSetsSecondsAndClosingSavesThem() throws Exception {
        Path modConfig = Files.createDirectories(dir.resolve("config")).resolve("music_events-client.toml");
        Files.writeString(modConfig, "[\"Vanilla Music Coexistence\"]\nvanillaCooldownSlider = true\nvanillaMusicCooldownSeconds = 300\n");
        FabricLauncher launcher = start();
        launcher.client.setScreen(new SoundOptionsScreen(null, launcher.client.options));
        // The cooldown is shown as minutes and seconds, so 300 s reads 5:00.
        assertTrue(launcher.client.render(0, 0).contains("Vanilla Music Cooldown: 5:00"));

        // The slider sits at x 218..368, y 161..181 on the 427x240 screen; its middle is 10:00.
        launcher.client.mouseClick(293, 170, 0);
        assertEquals(600, ModConfig.vanillaMusicCooldownSeconds);
        // A click changes the value in memory but does not write the file yet.
        assertFalse(Files.readString(modConfig).contains("600"));

        launcher.pressKey("ESCAPE");
        assertNull(launcher.client.screen);
        // Closing the screen saves the value. The file is written in the background, so the test
        // waits for it.
        assertTrue(awaitModConfig("= 600").contains("vanillaMusicCooldownSeconds = 600"));
    }

    @Test
    void resourceReloadResetsEngineAndReloadsMusicConfig() throws Exception {
        writePlainsEvent();
        FabricLauncher launcher = start();
        tickUntilPlaying(launcher);
        // The night event is written after boot, so only the reload can load it.
        Files.writeString(dir.resolve("config/music_events/night.toml"), "[[events.time]]\nevent_name = \"night\"\n");

        launcher.client.reloadResources();
        // The reload stops the current track and leaves the engine with nothing playing.
        assertNull(AudioController.currentPlayingTrack);
        assertEquals(AudioController.AudioState.STOPPED, AudioController.currentState);
        assertTrue(MusicConfigManager.LOADED_EVENTS.containsKey("night"));
    }

    @Test
    void musiceventsCommandTypedInChatRuns() throws Exception {
        FabricLauncher launcher = start();
        launcher.chat("/musicevents unlock boss");
        assertTrue(PriorityEngine.unlockedPhaseEvents.contains("boss"));
        // The command's reply is the first chat message the player received.
        assertTrue(launcher.client.player.messages.get(0).contains("Unlocked event: boss"));
    }

    @Test
    void joiningRunsOnLoginAndLeavingClearsSyncedDataAndRunsOnLogout() throws Exception {
        // Preset to false so the assertion shows that joining at boot sets it.
        PriorityEngine.joinDelaysPending = false;
        FabricLauncher launcher = start();
        assertTrue(PriorityEngine.joinDelaysPending);

        ClientSyncedData.inRaid = true;
        ClientSyncedData.structureId = "minecraft:village";
        launcher.client.disconnect();
        assertFalse(ClientSyncedData.inRaid);
        assertNull(ClientSyncedData.structureId);
        assertFalse(PriorityEngine.joinDelaysPending);
        // On leave, the world memory is saved under a name built from the singleplayer world "New
        // World".
        assertTrue(Files.exists(dir.resolve("config/music_events/memory_SP_New_World.json")));
    }

    @Test
    void aResumedEventWhoseOnlyTrackWasPlayedOnceComesBackWithoutACrash() throws Exception {
        Path audios = Files.createDirectories(dir.resolve("config/music_events/audios"));
        Files.copy(Path.of("src/test/resources/tone.ogg"), audios.resolve("tone.ogg"));
        Files.copy(Path.of("src/test/resources/tone.ogg"), audios.resolve("night.ogg"));
        // The plains_day track may play only a limited number of times, and the event resumes from
        // its timestamp. The night event's priority of 20 outranks it.
        Files.writeString(audios.resolveSibling("day.toml"), """
                [audios."tone.ogg"]
                target_events = ["plains_day"]
                play_once = 3
                [audios."night.ogg"]
                target_events = ["night"]
                [[events.biomes]]
                event_name = "plains_day"
                priority = 10
                resource_name = ["minecraft:plains"]
                resume_from_timestamp = true
                [[events.time]]
                event_name = "night"
                priority = 20
                resource_name = ["night"]
                """);
        FabricLauncher launcher = start();
        tickUntilPlaying(launcher);
        assertEquals("tone.ogg", AudioController.currentPlayingTrack.fileName);
        // Day time 14000 makes night valid, and its higher priority takes over.
        launcher.client.level.dayTime = 14000;
        tickUntil(launcher, () -> "night.ogg".equals(AudioController.currentPlayingTrack.fileName));
        assertEquals("night.ogg", AudioController.currentPlayingTrack.fileName);
        // Back at day time 1000 night drops, and plains_day must become active again with its
        // single track already used.
        launcher.client.level.dayTime = 1000;
        tickUntil(launcher, () -> !"night".equals(PriorityEngine.currentActiveEvent.eventName));
        assertEquals("plains_day", PriorityEngine.currentActiveEvent.eventName);
    }

    @Test
    void aRaidEventWaitsForARealRaidAfterLeavingAWorldAndJoiningAnother() throws Exception {
        writePlainsEvent();
        Files.writeString(dir.resolve("config/music_events/raid.toml"), """
                [audios."tone.ogg"]
                target_events = ["raid_any"]
                [[events.raid]]
                event_name = "raid_any"
                priority = 50
                """);
        FabricLauncher launcher = start();
        // Leaving the first world clears its state before the second world loads.
        launcher.client.disconnect();
        launcher.client.loadWorld("Second World", null);
        tickUntilPlaying(launcher);
        // With no raid anywhere, the raid event must not outrank plains after the world change.
        assertEquals("plains", PriorityEngine.currentActiveEvent.eventName, "no raid anywhere");

        // A raid with one group spawned satisfies a raid event that has no wave or status limits.
        Raid raid = new Raid(new BlockPos(0, 64, 0));
        raid.groupsSpawned = 1;
        launcher.client.getSingleplayerServer().overworld().raids.add(raid);
        // Twenty-five ticks at 50 ms, about 1.25 s of real time, give the raid check time to see
        // the new raid.
        for (int i = 0; i < 25; i++) {
            launcher.tick();
            Thread.sleep(50);
        }
        assertTrue(PriorityEngine.currentlyActiveEventNames.contains("raid_any"), "the raid at the player is seen");
    }
}
