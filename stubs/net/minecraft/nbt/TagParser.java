// Stand-in for the host (Minecraft): SNBT parsing, handed on to adventure-nbt.
package net.minecraft.nbt;

import net.kyori.adventure.nbt.TagStringIO;

import java.io.IOException;

public final class TagParser {
    /**
     * Throws IOException here; Minecraft's parser throws CommandSyntaxException.
     */
    public static CompoundTag parseTag(String snbt) throws IOException {
        return CompoundTag.of(TagStringIO.get().asCompound(snbt));
    }
}
