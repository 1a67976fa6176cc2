/*
 * Sends the player's selected NBT tag to the client, which keeps it in ClientSyncedData.playerNbt.
 */
package com.telrivio.music_events.neoforge.network;

import com.telrivio.music_events.network.ClientSyncedData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SyncPlayerNbtPayload(CompoundTag payload) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SyncPlayerNbtPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("music_events", "sync_player_nbt"));

    /**
     * Encoding writes the whole compound tag. Reading may yield null, which handle checks for.
     */
    public static final StreamCodec<FriendlyByteBuf, SyncPlayerNbtPayload> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> buf.writeNbt(pkt.payload()),
            buf -> new SyncPlayerNbtPayload(buf.readNbt())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(SyncPlayerNbtPayload pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // A null payload leaves the previous tag in place. Otherwise the stored tag is
            // replaced as a whole, not merged, so any key missing from the new tag disappears on
            // the client.
            if (pkt.payload() != null) {
                // CLIENT SAVES THINGS
                ClientSyncedData.playerNbt = pkt.payload();
            }
        });
    }
}
