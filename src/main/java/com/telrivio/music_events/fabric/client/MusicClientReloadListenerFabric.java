/*
 * Hooks client lifecycle events. On every client resource reload, including F3+T, it resets the
 * audio controller and priority engine, reloads the music config and clears the mob cache. On
 * joining a server it notifies AudioMemory. On disconnecting it resets every field of
 * ClientSyncedData set here to an empty value and then notifies AudioMemory.
 */
package com.telrivio.music_events.fabric.client;

import com.telrivio.music_events.audio.AudioController;
import com.telrivio.music_events.audio.AudioMemory;
import com.telrivio.music_events.config.MusicConfigManager;
import com.telrivio.music_events.evaluator.ContextEvaluator;
import com.telrivio.music_events.evaluator.PriorityEngine;
import com.telrivio.music_events.network.ClientSyncedData;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Client-side listeners and reload logic for Fabric.
 */
public final class MusicClientReloadListenerFabric {

    public static void register() {
        // Reset mod states on F3+T / resource reload
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).registerReloadListener(
                new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public ResourceLocation getFabricId() {
                        // Identifies this listener in Fabric's reload listener registry under the
                        // music_events namespace.
                        return ResourceLocation.fromNamespaceAndPath("music_events", "audio_engine_reload");
                    }

                    @Override
                    public void onResourceManagerReload(ResourceManager manager) {
                        // Runs synchronously during the reload; the two resets happen before
                        // MusicConfigManager.reload, and the mob cache is cleared last.
                        AudioController.hardReset();
                        PriorityEngine.hardReset();
                        MusicConfigManager.reload();
                        ContextEvaluator.invalidateMobCache();
                        System.out.println("[Music Events] Intercepted F3+T! Safely reloaded audio engine.");
                    }
                }
        );

        // The handler, sender and client arguments are unused.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> AudioMemory.onLogin());

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // These fields are reset to an empty tag, a null structure id, false flags, wave 0 and
            // status "none", so the next session does not start with the last server's data.
            ClientSyncedData.playerNbt    = new CompoundTag();
            ClientSyncedData.structureId  = null;
            ClientSyncedData.inStructure  = false;
            ClientSyncedData.strictStructure = false;
            ClientSyncedData.inRaid       = false;
            ClientSyncedData.raidWave     = 0;
            ClientSyncedData.raidStatus   = "none";
            // AudioMemory is notified only after the synced data has been cleared.
            AudioMemory.onLogout();
        });
    }
}
