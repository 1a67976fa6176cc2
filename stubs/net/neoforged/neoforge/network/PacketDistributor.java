// Stand-in for the host (NeoForge): sends a payload from the integrated server to the client: encoded with the
// registered codec, decoded, and handed to the registered handler.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {}

    /**
     * The player is ignored, and the handler runs at once on the sending thread, unlike NeoForge.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.TO_CLIENT.get(payload.type().id());
        if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        deliver(registration, payload);
    }

    private static <T extends CustomPacketPayload> void deliver(PayloadRegistrar.Registration<T> registration, CustomPacketPayload payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        @SuppressWarnings("unchecked") T sent = (T) payload;
        registration.codec().encode(buf, sent);
        T received = registration.codec().decode(buf);
        Minecraft client = Minecraft.getInstance();
        registration.handler().handle(received, client::execute);
    }
}
