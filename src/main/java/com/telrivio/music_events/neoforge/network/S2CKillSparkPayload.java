/*
 * Carries one kill spark from server to client: the victim's entity id, its entity type key, a
 * killer type string and the victim's coordinates. The codec writes and reads the fields in one
 * fixed order, and handle passes the decoded values to KillEventListener.processServerSpark.
 */
package com.telrivio.music_events.neoforge.network;

import com.telrivio.music_events.evaluator.KillEventListener;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record S2CKillSparkPayload(int victimEntityId, String victimRegistryName, String killerRegistryName, double x, double y, double z) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<S2CKillSparkPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("music_events", "kill_spark"));

    // Manually writes the bytes in the exact same order into the network buffer
    public static final StreamCodec<FriendlyByteBuf, S2CKillSparkPayload> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                // The reader below must consume the fields in exactly this order and with the same
                // types; changing one side without the other misaligns every later field. Both
                // strings are capped at 256 characters on write and on read.
                buf.writeInt(pkt.victimEntityId());
                buf.writeUtf(pkt.victimRegistryName(), 256);
                buf.writeUtf(pkt.killerRegistryName(), 256);
                buf.writeDouble(pkt.x());
                buf.writeDouble(pkt.y());
                buf.writeDouble(pkt.z());
            },
            buf -> new S2CKillSparkPayload(
                    buf.readInt(),
                    buf.readUtf(256),
                    buf.readUtf(256),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble()
            )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(S2CKillSparkPayload pkt, IPayloadContext ctx) {
        // enqueueWork defers the call to the main game thread instead of running it on the network
        // thread.
        ctx.enqueueWork(() -> {
            KillEventListener.processServerSpark(pkt.victimEntityId(), pkt.victimRegistryName(), pkt.killerRegistryName(), pkt.x(), pkt.y(), pkt.z());
        });
    }
}
