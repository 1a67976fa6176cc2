package com.telrivio.music_events.neoforge.network;

import com.telrivio.music_events.config.MusicConfigManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Checks each player's data on the server every second. If the synced keys change,
 * it pushes the new data to the client.
 */
@EventBusSubscriber(modid = "music_events", bus = EventBusSubscriber.Bus.GAME)
public class ServerTrackerNeo {

    private static final Map<UUID, CompoundTag> lastKnownNbt = new HashMap<>();

    // Drops the cached data of a player who leaves
    @SubscribeEvent
    public static void onPlayerLogOut(PlayerEvent.PlayerLoggedOutEvent event) {
        lastKnownNbt.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity().level().isClientSide()) return;
        // If no keys are requested, do nothing.
        if (MusicConfigManager.SERVER_SYNC_KEYS.isEmpty()) return;

        long gameTime = event.getEntity().level().getGameTime();

        // CHECK EVERY SECOND (20 TICK EVENT)
        if (gameTime % 20 != 0) return;

        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            CompoundTag fullPlayerTag = new CompoundTag();
            // Serializes the whole player each run, then copies out only the configured top-level
            // keys.
            serverPlayer.saveWithoutId(fullPlayerTag);

            CompoundTag payload = new CompoundTag();

            for (String key : MusicConfigManager.SERVER_SYNC_KEYS) {
                // Missing keys are left out rather than sent empty, so a key that disappears
                // changes the payload and triggers a send.
                if (fullPlayerTag.contains(key)) {
                    payload.put(key, fullPlayerTag.get(key));
                }
            }

            // With no cached entry the default is an empty tag, so an empty payload matches it and
            // waits for the heartbeat.
            CompoundTag last = lastKnownNbt.getOrDefault(serverPlayer.getUUID(), new CompoundTag());
            boolean isHeartbeat = gameTime % 100 == 0;

            // SEND EVERY 5 SECONDS OR WHEN THE DATA CHANGED
            if (isHeartbeat || !payload.equals(last)) {
                // Stores a copy so the cache does not share a tag object with the payload handed
                // to the network.
                lastKnownNbt.put(serverPlayer.getUUID(), payload.copy());
                PacketDistributor.sendToPlayer(serverPlayer, new SyncPlayerNbtPayload(payload));
            }
        }
    }
}
