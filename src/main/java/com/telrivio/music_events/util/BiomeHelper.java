package com.telrivio.music_events.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;

public class BiomeHelper {

    /**
     * Returns the biome ids and "#" biome tag ids of the client level's biome registry, sorted, or
     * an empty list when no player or level is loaded.
     */
    public static List<String> getAllBiomeOptions() {
        Minecraft mc = Minecraft.getInstance();
        // With no level there is no registry to read; callers get an empty, unmodifiable list,
        // never null.
        if (mc.player == null || mc.level == null) {
            return Collections.emptyList();
        }

        List<String> options = new ArrayList<>();
        Registry<Biome> biomes = mc.level.registryAccess().registryOrThrow(Registries.BIOME);
        biomes.keySet().forEach(rl -> options.add(rl.toString()));
        // Biome tags are offered with a leading "#".
        biomes.getTags().forEach(pair -> options.add("#" + pair.getFirst().location().toString()));

        // Plain string order puts every "#" tag before ids that start with a letter or digit.
        Collections.sort(options);
        return options;
    }
}
