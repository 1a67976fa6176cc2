// Stand-in for the host (Minecraft): the sound engine. It opens an OpenAL device and context as the
// game does; vanilla sounds themselves are only tracked (which are active and for how long).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class SoundManager {
    private static long device, context;
    private final Map<SoundInstance, Integer> active = new LinkedHashMap<>();
    /** Loader hooks that may drop a sound before it plays (true = drop). */
    public final List<Predicate<SoundInstance>> playHooks = new ArrayList<>();

    public SoundManager() {
        openDevice();
    }

    /** Opens the default OpenAL device once per process and makes its context current. */
    private static synchronized void openDevice() {
        if (device != 0) return;
        device = ALC10.alcOpenDevice((java.nio.ByteBuffer) null);
        if (device == 0) throw new IllegalStateException("Failed to open an OpenAL device");
        ALCCapabilities alcCaps = ALC.createCapabilities(device);
        context = ALC10.alcCreateContext(device, (IntBuffer) null);
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(alcCaps);
    }

    public void play(SoundInstance sound) {
        for (Predicate<SoundInstance> hook : playHooks) {
            if (hook.test(sound)) return;
        }
        // Only recorded, never heard; tick() ends it after lengthTicks, unlike the real engine.
        active.put(sound, 0);
    }

    public boolean isActive(SoundInstance sound) { return active.containsKey(sound); }

    /** Stops the sounds matching the id (null = any) and the category (null = any). */
    public void stop(ResourceLocation id, SoundSource source) {
        active.keySet().removeIf(s -> (id == null || id.equals(s.getLocation())) && (source == null || source == s.getSource()));
    }

    public void stop(SoundInstance sound) { active.remove(sound); }

    /** Ages the playing sounds by one tick and ends those past their length. */
    public void tick() {
        active.replaceAll((s, age) -> age + 1);
        active.entrySet().removeIf(e -> e.getValue() >= e.getKey().lengthTicks);
    }
}
