package com.telrivio.music_events.neoforge;

import com.telrivio.music_events.ModConfig;
import com.telrivio.music_events.audio.AudioController;
import com.telrivio.music_events.audio.AudioMemory;
import com.telrivio.music_events.audio.OpenALStreamer;
import com.telrivio.music_events.client.MusicDebugOverlay;
import com.telrivio.music_events.config.MusicConfigManager;
import com.telrivio.music_events.config.MusicConfigScreen;
import com.telrivio.music_events.evaluator.ContextEvaluator;
import com.telrivio.music_events.evaluator.PriorityEngine;
import com.telrivio.music_events.network.ClientSyncedData;
import com.telrivio.music_events.neoforge.network.SyncPlayerNbtPayload;
import launcher.NeoForgeLauncher;
import net.minecraft.client.gui.screens.options.SoundOptionsScreen;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.openal.AL10;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The jobs, each started through the NeoForge launcher's boot (the stand-in FML reading neoforge.mods.toml). */
class NeoForgeJobsTest {
    private static final String PLAINS = "[[events.biomes]]\nevent_name = \"plains\"\nresource_name = [\"minecraft:plains\"]\n";
    private static final String TONE = "[[audios.\"tone.ogg\"]]\ntarget_events = [\"plains\"]\n";

    @TempDir Path dir;
    NeoForgeLauncher launcher;

    /** A fresh game in the temp dir with the tone, the given music config and client config, booted into the default world. */
    private NeoForgeLauncher boot(String musicToml, String clientToml) throws Exception {
        Path music = Files.createDirectories(dir.resolve("config/music_events/audios")).getParent();
        MusicConfigManager.setGameDirectory(dir);
        MusicConfigManager.reload();
        AudioController.hardReset();
        PriorityEngine.hardReset();
        ContextEvaluator.NEARBY_MOBS.clear();
        Files.copy(Path.of("src/test/resources/tone.ogg"), music.resolve("audios/tone.ogg"));
        Files.writeString(music.resolve("test.toml"), musicToml);
        Files.writeString(dir.resolve("config/music_events-client.toml"), "[\"Performance Settings\"]\nevaluationTickRate = 1\n" + clientToml);
        launcher = new NeoForgeLauncher(dir);
        launcher.boot();
        return launcher;
    }

    /** Runs the client in real time, as the launcher does. */
    private void run(double seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20; i++) {
            launcher.tick();
            Thread.sleep(50);
        }
    }

    private boolean playingTone() {
        return AudioController.currentPlayingTrack != null && AudioController.currentState == AudioController.AudioState.PLAYING
                && AudioController.currentPlayingTrack.fileName.equals("tone.ogg");
    }

    /** Turns the debug overlay on (its toggle ignores a second call within 250 ms). */
    private void showOverlay() throws InterruptedException {
        if (!launcher.client.render(0, 0).contains("MUSIC EVENTS DEBUG")) {
            Thread.sleep(300);
            MusicDebugOverlay.toggle();
        }
    }

    private static Mob mob(String id, Level level, double x, double z) {
        Mob mob = new Mob(BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(id)), level);
        mob.setPos(x, 64, z);
        return mob;
    }

    @AfterEach
    void leave() {
        if (launcher != null && launcher.client.level != null) launcher.client.disconnect();
    }

    @Test
    void job1_startWritesTheClientConfigLoadsTheMusicConfigAndTicksPlay() throws Exception {
        boot(PLAINS + TONE, "[\"Vanilla Music Coexistence\"]\nvanillaMusicCooldownSeconds = 5000\n");
        String written = Files.readString(dir.resolve("config/music_events-client.toml"));
        assertTrue(written.contains("#Display nearby tracked entities, crosshair target, and targeting mobs."));
        assertTrue(written.contains("#Range: 1 ~ 20") && written.contains("showStandbyEvents = true"));
        assertTrue(written.contains("vanillaMusicCooldownSeconds = 300"), "an out-of-range value falls back to its default");
        assertEquals(1, ModConfig.evaluationTickRate);
        assertEquals(300, ModConfig.vanillaMusicCooldownSeconds);
        assertTrue(MusicConfigManager.LOADED_EVENTS.containsKey("plains"));
        run(2);
        assertTrue(playingTone());
    }

    @Test
    void job2_keysOverlayReloadListenerAndCommandsAreRegistered() throws Exception {
        boot(PLAINS + TONE, "");
        run(2);
        assertTrue(playingTone());
        launcher.chat("/musicevents skip");
        assertTrue(launcher.client.player.messages.stream().anyMatch(m -> m.contains("Track skipped")));
        Files.writeString(dir.resolve("config/music_events/more.toml"), "[[events.biomes]]\nevent_name = \"added\"\n");
        launcher.client.reloadResources();
        assertNull(AudioController.currentPlayingTrack, "the reload resets the engine");
        assertTrue(MusicConfigManager.LOADED_EVENTS.containsKey("added"));
        Thread.sleep(300);
        boolean shown = launcher.client.render(0, 0).contains("MUSIC EVENTS DEBUG");
        launcher.pressKey("F4");
        launcher.tick();
        assertNotEquals(shown, launcher.client.render(0, 0).contains("MUSIC EVENTS DEBUG"), "F4 toggles the overlay layer");
        launcher.pressKey("F6");
        launcher.tick();
        assertInstanceOf(MusicConfigScreen.class, launcher.client.screen);
    }

    @Test
    void job3_serverSendsPlayerNbtEnvironmentAndKillSparksThroughThePayloads() throws Exception {
        boot("[universal]\nserver_nbt_sync = [\"Score\"]\n"
                + "[[events.player]]\nevent_name = \"scored\"\nnbt_match = [\"{Score:5}\"]\n"
                + "[[events.structure]]\nevent_name = \"village\"\nresource_name = [\"minecraft:village_plains\"]\n"
                + "[[events.raid]]\nevent_name = \"raid\"\nstatus = \"ongoing\"\n"
                + "[[events.kill]]\nevent_name = \"slain\"\nresource_name = [\"minecraft:zombie\"]\npersistence = 30\n", "");
        ServerLevel level = launcher.client.getSingleplayerServer().overworld();
        ServerPlayer player = launcher.client.getSingleplayerServer().players.get(0);
        player.extraNbt.putInt("Score", 5);
        level.structureManager().starts.add(new StructureStart(level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .get(ResourceLocation.parse("minecraft:village_plains")), new BoundingBox(-20, 50, -20, 20, 90, 20),
                List.of(new StructurePiece(new BoundingBox(-5, 60, -5, 5, 70, 5)))));
        Raid raid = new Raid(new BlockPos(0, 64, 0));
        raid.groupsSpawned = 2;
        level.raids.add(raid);
        Mob zombie = mob("minecraft:zombie", level, 3, 3);
        level.addFreshEntity(zombie);
        player.attack(zombie, 100);
        run(1.5);
        CompoundTag synced = new CompoundTag();
        synced.putInt("Score", 5);
        assertEquals(synced, ClientSyncedData.playerNbt, "only the server_nbt_sync keys");
        assertEquals("minecraft:village_plains", ClientSyncedData.structureId);
        assertTrue(ClientSyncedData.strictStructure && ClientSyncedData.inRaid);
        assertEquals(2, ClientSyncedData.raidWave);
        assertTrue(PriorityEngine.currentlyActiveEventNames.containsAll(List.of("scored", "village", "raid", "slain")),
                PriorityEngine.currentlyActiveEventNames.toString());
    }

    @Test
    void job4_entityJoinAndLeaveFeedNearbyMobs() throws Exception {
        boot(PLAINS, "");
        Mob creeper = mob("minecraft:creeper", launcher.client.level, 4, 4);
        launcher.client.addEntity(creeper);
        showOverlay();
        assertTrue(launcher.client.render(0, 0).contains(" - minecraft:creeper: 1"));
        launcher.client.removeEntity(creeper);
        assertFalse(launcher.client.render(0, 0).contains("minecraft:creeper"));
    }

    @Test
    void job5_jukeboxPausesTheMusicAndVanillaMusicIsRefused() throws Exception {
        boot("[universal]\njukebox_behavior = \"pause\"\n" + PLAINS + TONE, "");
        run(2);
        assertTrue(playingTone());
        SoundInstance song = new SoundInstance(ResourceLocation.parse("minecraft:music.game"), SoundSource.MUSIC, 0, 0, 0, 2000);
        launcher.client.getSoundManager().play(song);
        assertFalse(launcher.client.getSoundManager().isActive(song), "vanilla music is refused while the mod plays");
        launcher.client.getSoundManager().play(new SoundInstance(ResourceLocation.parse("minecraft:music_disc.cat"), SoundSource.RECORDS, 2, 64, 2, 100));
        run(0.3);
        int source = OpenALStreamer.ACTIVE_STREAMS.keySet().iterator().next();
        assertEquals(AL10.AL_PAUSED, AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE));
    }

    @Test
    void job6_soundOptionsCooldownSliderTakesClicksAndDrags() throws Exception {
        boot(PLAINS, "[\"Vanilla Music Coexistence\"]\nvanillaCooldownSlider = true\n");
        boolean[] screenClicked = {false};
        launcher.client.setScreen(new SoundOptionsScreen(null, launcher.client.options) {
            @Override public boolean mouseClicked(double x, double y, int button) { return screenClicked[0] = true; }
        });
        assertTrue(launcher.client.render(0, 0).contains("Vanilla Music Cooldown: 5:00"));
        launcher.client.mouseClick(218 + 4 + 71, 170, 0);
        assertEquals(600, ModConfig.vanillaMusicCooldownSeconds);
        assertFalse(screenClicked[0], "the consumed click is cancelled");
        launcher.client.mouseDrag(200, 170, 0, -93, 0);
        assertEquals(0, ModConfig.vanillaMusicCooldownSeconds);
        assertTrue(launcher.client.render(0, 0).contains("Vanilla Music Cooldown: Off"));
        launcher.client.mouseClick(10, 10, 0);
        assertTrue(screenClicked[0], "a click beside the slider reaches the screen");
    }

    @Test
    void soundOptionsClosingWritesTheSliderValueForTheNextStart() throws Exception {
        boot(PLAINS, "[\"Vanilla Music Coexistence\"]\nvanillaCooldownSlider = true\nvanillaMusicCooldownSeconds = 450\n");
        launcher.client.setScreen(new SoundOptionsScreen(null, launcher.client.options));
        launcher.client.mouseClick(218 + 4 + 25, 170, 0);
        assertEquals(210, ModConfig.vanillaMusicCooldownSeconds);
        launcher.pressKey("ESCAPE");
        launcher.client.disconnect();
        ModConfig.vanillaMusicCooldownSeconds = 300;
        launcher = new NeoForgeLauncher(dir);
        launcher.boot();
        assertEquals(210, ModConfig.vanillaMusicCooldownSeconds, "the new start reads the value written on close");
    }

    @Test
    void job7_loginLoadsWorldMemoryAndLogoutClearsSyncedDataAndSavesIt() throws Exception {
        Files.createDirectories(dir.resolve("config/music_events"));
        Files.writeString(dir.resolve("config/music_events/memory_SP_New_World.json"), "[\"kept.ogg\"]");
        boot(PLAINS, "");
        assertTrue(AudioMemory.lvl5_exhausted.contains("kept.ogg"), "onLogin loads this world's memory");
        ClientSyncedData.structureId = "minecraft:stronghold";
        ClientSyncedData.inRaid = true;
        AudioMemory.lvl5_exhausted.add("heard.ogg");
        launcher.client.disconnect();
        assertNull(ClientSyncedData.structureId);
        assertFalse(ClientSyncedData.inRaid);
        assertTrue(ClientSyncedData.playerNbt.isEmpty());
        assertTrue(Files.readString(dir.resolve("config/music_events/memory_SP_New_World.json")).contains("heard.ogg"), "onLogout saves it");
    }

    @Test
    void killSparkCreditsAPlayerHitWithin100TicksOncePerVictim() throws Exception {
        boot("[[events.kill]]\nevent_name = \"slain\"\nresource_name = [\"minecraft:zombie\"]\npersistence = 30\n", "");
        MinecraftServer server = launcher.client.getSingleplayerServer();
        ServerPlayer player = server.players.get(0);
        Mob old = mob("minecraft:zombie", server.overworld(), 3, 3), recent = mob("minecraft:zombie", server.overworld(), 4, 4);
        for (Mob zombie : List.of(old, recent)) {
            server.overworld().addFreshEntity(zombie);
            player.attack(zombie, 1);
        }
        old.tickCount += 101;
        recent.tickCount += 100;
        DamageSource boat = new DamageSource(new Entity(BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("minecraft:boat")), server.overworld()));
        server.hurt(recent, boat, 100);
        launcher.tick();
        assertTrue(PriorityEngine.hysteresisActiveEvents.contains("slain"), "a non-living killer: the player's hit within 100 ticks is credited");
        PriorityEngine.hysteresisActiveEvents.clear();
        server.hurt(old, boat, 100);
        launcher.tick();
        assertFalse(PriorityEngine.hysteresisActiveEvents.contains("slain"), "a player hit older than 100 ticks is not credited");
        recent.health = 20;
        server.overworld().addFreshEntity(recent);
        player.attack(recent, 100);
        launcher.tick();
        assertFalse(PriorityEngine.hysteresisActiveEvents.contains("slain"), "one spark per victim within 10 s");
    }

    @Test
    void aNullNbtPayloadKeepsTheSyncedData() throws Exception {
        boot(PLAINS, "");
        ServerPlayer player = launcher.client.getSingleplayerServer().players.get(0);
        CompoundTag tag = new CompoundTag();
        tag.putInt("Score", 1);
        PacketDistributor.sendToPlayer(player, new SyncPlayerNbtPayload(tag));
        PacketDistributor.sendToPlayer(player, new SyncPlayerNbtPayload(null));
        launcher.tick();
        assertEquals(tag, ClientSyncedData.playerNbt);
    }
}
