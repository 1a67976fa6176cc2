package com.telrivio.music_events.fabric.client;

import com.telrivio.music_events.audio.AudioController;
import com.telrivio.music_events.config.MusicConfigManager;
import com.telrivio.music_events.evaluator.ContextEvaluator;
import com.telrivio.music_events.evaluator.PriorityEngine;
import com.telrivio.music_events.network.ClientSyncedData;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3300;

/**
 * Client-side listeners and reload logic for Fabric.
 */
public final class MusicClientReloadListenerFabric {

    /**
     * Must run during client init so the reload listener is in place before the first resource
     * reload.
     */
    public static void register() {
        // Reset mod states on F3+T / resource reload
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(
                new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public class_2960 getFabricId() {
                        return class_2960.method_60655("music_events", "audio_engine_reload");
                    }

                    @Override
                    public void method_14491(class_3300 manager) {
                        // Audio and priority state are cleared before the config reload, so no
                        // playback keeps references to the pre-reload event definitions.
                        AudioController.hardReset();
                        PriorityEngine.hardReset();
                        MusicConfigManager.reload();
                        // Runs after the config reload, so the mob cache is rebuilt under the new
                        // rules.
                        ContextEvaluator.invalidateMobCache();
                        System.out.println("[Music Events] Intercepted F3+T! Safely reloaded audio engine.");
                    }
                }
        );

        // Clears server-synced state on leaving a world, so values from the previous server cannot
        // drive event matching on the next connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            ClientSyncedData.playerNbt    = new class_2487();
            ClientSyncedData.structureId  = null;
            ClientSyncedData.inStructure  = false;
            ClientSyncedData.strictStructure = false;
            ClientSyncedData.inRaid       = false;
            ClientSyncedData.raidWave     = 0;
            ClientSyncedData.raidStatus   = "any";
        });
    }
}
