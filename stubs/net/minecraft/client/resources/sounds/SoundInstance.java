// Stand-in for the host (Minecraft): a sound to play, with its id, category, position and length.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class SoundInstance {
    private final ResourceLocation location;
    private final SoundSource source;
    private final double x, y, z;
    /** How long the sound plays, in client ticks. */
    public final int lengthTicks;

    public SoundInstance(ResourceLocation location, SoundSource source, double x, double y, double z, int lengthTicks) {
        this.location = location;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.lengthTicks = lengthTicks;
    }

    public ResourceLocation getLocation() { return location; }
    public SoundSource getSource() { return source; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
}
