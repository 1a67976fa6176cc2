/*
 * Carries the environment snapshot to the client. There it is stored in ClientSyncedData on the
 * main thread, together with two flags derived from it.
 */
package com.telrivio.music_events.neoforge.network;

import com.telrivio.music_events.network.ClientSyncedData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SyncEnvironmentPayload(String structure, boolean strict, int raidWave, String raidStatus) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SyncEnvironmentPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("music_events", "sync_environment"));

    // Automatically handles reading/writing ALL fields
    public static final StreamCodec<FriendlyByteBuf, SyncEnvironmentPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, SyncEnvironmentPayload::structure,
            ByteBufCodecs.BOOL, SyncEnvironmentPayload::strict,
            ByteBufCodecs.INT, SyncEnvironmentPayload::raidWave,
            ByteBufCodecs.STRING_UTF8, SyncEnvironmentPayload::raidStatus,
            SyncEnvironmentPayload::new
    );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(SyncEnvironmentPayload pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ClientSyncedData.structureId = pkt.structure();
            // An empty structure string means no structure, so inStructure is false. Likewise
            // inRaid is false only for the exact status none, so ongoing, victory and loss all set
            // it true.
            ClientSyncedData.inStructure = !pkt.structure().isEmpty();
            ClientSyncedData.strictStructure = pkt.strict();
            ClientSyncedData.raidWave = pkt.raidWave();
            ClientSyncedData.raidStatus = pkt.raidStatus();
            ClientSyncedData.inRaid = !"none".equals(pkt.raidStatus());
        });
    }
}
