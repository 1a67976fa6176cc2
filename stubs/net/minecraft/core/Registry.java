// Stand-in for the host (Minecraft): a registry of ids to values, with holders and their tags.
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Registering an id that is already present replaces its entry here, while Minecraft's registry
 * throws on a duplicate key or once frozen; tags are given at registration instead of being bound
 * from data packs.
 */
public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Adds an entry under an id such as "minecraft:plains", with the tags it carries, and returns it. */
    @SafeVarargs
    public final <V extends T> V register(String id, V value, TagKey<T>... tags) {
        ResourceLocation loc = ResourceLocation.parse(id);
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(key, loc), value);
        holder.tags.addAll(java.util.Arrays.asList(tags));
        byId.put(loc, holder);
        byValue.put(value, holder);
        return value;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().location();
    }

    public T get(ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        return holder == null ? null : holder.value();
    }

    public Set<ResourceLocation> keySet() { return byId.keySet(); }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) {
        return Optional.ofNullable(byId.get(key.location()));
    }

    /** Each tag that some entry carries, with the entries that carry it. */
    public Stream<Pair<TagKey<T>, List<Holder<T>>>> getTags() {
        Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();
        for (Holder.Reference<T> holder : byId.values()) {
            for (TagKey<T> tag : holder.tags) tags.computeIfAbsent(tag, t -> new ArrayList<>()).add(holder);
        }
        return tags.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()));
    }

    public boolean is(T value, TagKey<T> tag) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null && holder.is(tag);
    }
}
