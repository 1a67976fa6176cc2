// Stand-in for the host (Minecraft): a registry of ids to values, with holders and their tags.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Adds an entry and returns it; tags are given as ids such as "minecraft:is_forest". */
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

    public Holder<T> wrapAsHolder(T value) { return byValue.get(value); }

    public boolean is(T value, TagKey<T> tag) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null && holder.is(tag);
    }
}
