// Stand-in for the host (Minecraft): an NBT value; the stand-in keeps adventure-nbt values underneath.
package net.minecraft.nbt;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

public interface Tag {
    Tag copy();

    BinaryTag toBinary();

    static Tag of(BinaryTag tag) {
        if (tag instanceof CompoundBinaryTag compound) return CompoundTag.of(compound);
        if (tag instanceof ListBinaryTag list) return ListTag.of(list);
        return new PrimitiveTag(tag);
    }
}
