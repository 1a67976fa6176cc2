// Stand-in for the host (Minecraft): an NBT compound (named values).
package net.minecraft.nbt;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.FloatBinaryTag;
import net.kyori.adventure.nbt.IntBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    static CompoundTag of(CompoundBinaryTag compound) {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<String, ? extends BinaryTag> e : compound) tag.tags.put(e.getKey(), Tag.of(e.getValue()));
        return tag;
    }

    public Tag put(String key, Tag value) { return tags.put(key, value); }
    public void putString(String key, String value) { put(key, new PrimitiveTag(StringBinaryTag.stringBinaryTag(value))); }
    public void putFloat(String key, float value) { put(key, new PrimitiveTag(FloatBinaryTag.floatBinaryTag(value))); }
    public void putInt(String key, int value) { put(key, new PrimitiveTag(IntBinaryTag.intBinaryTag(value))); }
    public Tag get(String key) { return tags.get(key); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public Set<String> getAllKeys() { return tags.keySet(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public int size() { return tags.size(); }

    @Override public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.tags.put(k, v.copy()));
        return c;
    }

    @Override public CompoundBinaryTag toBinary() {
        CompoundBinaryTag.Builder builder = CompoundBinaryTag.builder();
        tags.forEach((k, v) -> builder.put(k, v.toBinary()));
        return builder.build();
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    /**
     * Prints the Java map form such as {key=value}, unlike Minecraft's CompoundTag, which prints
     * SNBT such as {key:value}.
     */
    @Override public String toString() { return tags.toString(); }
}
