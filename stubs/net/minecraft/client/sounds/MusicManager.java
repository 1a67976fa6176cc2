// Stand-in for the host (Minecraft): vanilla's background music timer.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

import java.util.Random;

/**
 * Always starts the same "music.game" sound, three minutes long, where Minecraft picks music for
 * the current situation and its delay range.
 */
public class MusicManager {
    private int nextSongDelay = 100;
    private SoundInstance currentMusic;
    private final SoundManager soundManager;
    private final Random random = new Random();

    public MusicManager(SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    /** Counts the delay down while nothing plays and starts a vanilla song when it reaches 0. */
    public void tick() {
        if (currentMusic != null && !soundManager.isActive(currentMusic)) {
            currentMusic = null;
            nextSongDelay = Math.min(nextSongDelay, 12000 + random.nextInt(12000));
        }
        if (currentMusic == null && nextSongDelay-- <= 0) {
            startPlaying();
        }
    }

    public void startPlaying() {
        currentMusic = new SoundInstance(ResourceLocation.withDefaultNamespace("music.game"), SoundSource.MUSIC, 0, 0, 0, 20 * 180);
        soundManager.play(currentMusic);
        nextSongDelay = Integer.MAX_VALUE;
    }

    public void stopPlaying() {
        if (currentMusic != null) {
            soundManager.stop(currentMusic);
            currentMusic = null;
        }
        nextSongDelay += 100;
    }

    public boolean isPlayingMusic() { return currentMusic != null && soundManager.isActive(currentMusic); }
}
