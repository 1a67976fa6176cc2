// Stand-in for the host (Minecraft): an NBT list.
package net.minecraft.nbt;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

import java.util.ArrayList;
import java.util.List;

/**
 * Without a toString override a list prints as Java's default object text, unlike Minecraft's
 * ListTag, which prints SNBT.
 */
public class ListTag implements Tag {
    public final List<Tag> elements = new ArrayList<>();

    static ListTag of(ListBinaryTag list) {
        ListTag tag = new ListTag();
        for (BinaryTag element : list) tag.elements.add(Tag.of(element));
        return tag;
    }

    @Override public Tag copy() { ListTag c = new ListTag(); for (Tag t : elements) c.elements.add(t.copy()); return c; }

    @Override public BinaryTag toBinary() {
        ListBinaryTag.Builder<BinaryTag> builder = ListBinaryTag.builder();
        for (Tag t : elements) builder.add(t.toBinary());
        return builder.build();
    }

    @Override public boolean equals(Object o) { return o instanceof ListTag l && l.elements.equals(elements); }
    @Override public int hashCode() { return elements.hashCode(); }
}
