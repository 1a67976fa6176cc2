// Stand-in for the host (Minecraft): an NBT number or string, equal only to the same type and value.
package net.minecraft.nbt;

import net.kyori.adventure.nbt.BinaryTag;

public record PrimitiveTag(BinaryTag value) implements Tag {
    @Override public Tag copy() { return this; }
    @Override public BinaryTag toBinary() { return value; }
    @Override public String toString() { return value.toString(); }
}
