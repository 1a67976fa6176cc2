// Stand-in for the host (Minecraft): a kind of statistic over the values of one registry.
package net.minecraft.stats;

import net.minecraft.core.Registry;

import java.util.HashMap;
import java.util.Map;

public class StatType<T> {
    private final Registry<T> registry;
    private final Map<T, Stat<T>> stats = new HashMap<>();

    public StatType(Registry<T> registry) {
        this.registry = registry;
    }

    public Registry<T> getRegistry() { return registry; }

    public Stat<T> get(T value) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v));
    }
}
