package com.telrivio.music_events;

import com.telrivio.music_events.audio.AudioController;
import com.telrivio.music_events.audio.AudioMemory;
import com.telrivio.music_events.audio.VanillaMusicInterceptor;
import com.telrivio.music_events.config.MusicConfigManager;
import com.telrivio.music_events.evaluator.ContextEvaluator;
import com.telrivio.music_events.evaluator.PriorityEngine;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

/** A stand-in client with a game directory, ticked the way both loaders' glue ticks the engine. */
public abstract class EngineTest {
    @TempDir
    protected Path gameDir;
    protected Minecraft mc;

    /** Writes the music config (and the test tone into audios/ as tone.ogg and tone2.ogg), then starts the client and a world. */
    protected void start(String toml) throws Exception {
        // One call creates config/, music_events/ and audios/; the TOML goes one level up, in
        // config/music_events/.
        Path config = Files.createDirectories(gameDir.resolve("config/music_events/audios"));
        Files.copy(Path.of("src/test/resources/tone.ogg"), config.resolve("tone.ogg"));
        Files.copy(Path.of("src/test/resources/tone.ogg"), config.resolve("tone2.ogg"));
        Files.writeString(config.resolve("../music_events.toml"), toml);
        mc = new Minecraft(gameDir.toFile());
        // The interceptor runs at tick start and again at tick end, after the controller and the
        // evaluator.
        mc.tickStartHooks.add(VanillaMusicInterceptor::onClientTickPre);
        mc.tickEndHooks.add(() -> {
            AudioController.onRenderTick();
            ContextEvaluator.onRenderTick();
            VanillaMusicInterceptor.onClientTick();
        });
        // Engine state is static and outlives a test, so each test clears it before the config
        // loads.
        AudioController.hardReset();
        PriorityEngine.hardReset();
        PriorityEngine.unlockedPhaseEvents.clear();
        for (var memory : java.util.List.of(AudioMemory.lvl1_exhausted, AudioMemory.lvl2_exhausted)) memory.clear();
        for (var memory : java.util.List.of(AudioMemory.lvl3_exhausted, AudioMemory.lvl4_exhausted, AudioMemory.lvl5_exhausted)) memory.clear();
        ModConfig.evaluationTickRate = 1;
        // Set before reload so that the TOML written above is the one that is read.
        MusicConfigManager.setGameDirectory(gameDir);
        MusicConfigManager.reload();
        ContextEvaluator.invalidateMobCache();
        ContextEvaluator.NEARBY_MOBS.clear();
        ContextEvaluator.AGGRO_MEMORY.clear();
        // The world loads last, after the config and caches are ready.
        mc.loadWorld("Test World", null);
    }

    /** Runs client ticks at 20 a second in real time, as the engine counts time by the clock. */
    protected void tick(int ticks) throws InterruptedException {
        for (int i = 0; i < ticks; i++) {
            long start = System.nanoTime();
            mc.tick();
            // Sleeps the rest of a 50 ms tick, or not at all after a slow tick; 12_345_678 ns left
            // becomes 12 ms plus 345_678 ns.
            long left = 50_000_000 - (System.nanoTime() - start);
            if (left > 0) Thread.sleep(left / 1_000_000, (int) (left % 1_000_000));
        }
    }

    /**
     * Stops playback even when a test fails.
     */
    @AfterEach
    void stopAudio() {
        AudioController.hardReset();
    }
}
