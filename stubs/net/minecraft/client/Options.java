// Stand-in for the host (Minecraft): the client options the mod reads.
package net.minecraft.client;

import net.minecraft.sounds.SoundSource;

import java.util.EnumMap;
import java.util.Map;

public class Options {
    public final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    public float getSoundSourceVolume(SoundSource source) { return volumes.getOrDefault(source, 1.0f); }
    public OptionInstance<Integer> renderDistance() { return renderDistance; }
    public OptionInstance<Integer> fov() { return fov; }
}
