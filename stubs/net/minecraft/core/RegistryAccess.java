// Stand-in for the host (Minecraft): the data-driven registries (biomes, structures) with vanilla entries.
package net.minecraft.core;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Holds only biome and structure registries, with nine biomes and six structures, where
 * Minecraft's holds every data-driven registry and all vanilla entries; a registry key it lacks
 * gives an empty Optional or an IllegalStateException.
 */
public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    /** A fresh set of vanilla biomes (with tags) and structures. */
    public static RegistryAccess vanilla() {
        RegistryAccess access = new RegistryAccess();
        Registry<Biome> biomes = access.add(new Registry<>(Registries.BIOME));
        TagKey<Biome> overworld = biomeTag("is_overworld"), forest = biomeTag("is_forest"), ocean = biomeTag("is_ocean");
        TagKey<Biome> nether = biomeTag("is_nether"), end = biomeTag("is_end"), mountain = biomeTag("is_mountain");
        biomes.register("minecraft:plains", new Biome(), overworld);
        biomes.register("minecraft:desert", new Biome(), overworld);
        biomes.register("minecraft:forest", new Biome(), overworld, forest);
        biomes.register("minecraft:birch_forest", new Biome(), overworld, forest);
        biomes.register("minecraft:ocean", new Biome(), overworld, ocean);
        biomes.register("minecraft:deep_ocean", new Biome(), overworld, ocean);
        biomes.register("minecraft:jagged_peaks", new Biome(), overworld, mountain);
        biomes.register("minecraft:nether_wastes", new Biome(), nether);
        biomes.register("minecraft:the_end", new Biome(), end);
        Registry<Structure> structures = access.add(new Registry<>(Registries.STRUCTURE));
        for (String id : new String[]{"village_plains", "pillager_outpost", "stronghold", "ancient_city", "mansion", "fortress"}) {
            structures.register("minecraft:" + id, new Structure());
        }
        return access;
    }

    private static TagKey<Biome> biomeTag(String path) {
        return TagKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(path));
    }

    private <T> Registry<T> add(Registry<T> registry) {
        registries.put(registry.key(), registry);
        return registry;
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<Registry<T>> registry(ResourceKey<? extends Registry<? extends T>> key) {
        return Optional.ofNullable((Registry<T>) registries.get(key));
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> registry = registries.get(key);
        if (registry == null) throw new IllegalStateException("Missing registry: " + key);
        return (Registry<T>) registry;
    }
}
