// Stand-in for the host (Minecraft): codecs for plain values.
package net.minecraft.network.codec;

import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    /**
     * These codecs act on FriendlyByteBuf here, while in Minecraft they take a plain netty
     * ByteBuf.
     */
    public static final StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = StreamCodec.of((buf, s) -> buf.writeUtf(s, 32767), buf -> buf.readUtf(32767));
    public static final StreamCodec<FriendlyByteBuf, Boolean> BOOL = StreamCodec.of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);
    public static final StreamCodec<FriendlyByteBuf, Integer> INT = StreamCodec.of(FriendlyByteBuf::writeInt, FriendlyByteBuf::readInt);

    private ByteBufCodecs() {}
}
