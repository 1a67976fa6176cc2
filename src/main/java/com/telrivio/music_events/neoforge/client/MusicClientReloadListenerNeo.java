/*
 * Keeps client state consistent across resource reloads and server sessions. A reload listener on
 * the mod bus resets the audio controller and priority engine, reloads the music config and clears
 * the evaluator's mob cache, in that order. Login and logout handlers on the game bus notify
 * AudioMemory. On logout, they also clear the values ClientSyncedData received from the server, so
 * the next world starts from an unset state.
 */
package com.telrivio.music_events.neoforge.client;

import com.telrivio.music_events.audio.AudioController;
import com.telrivio.music_events.config.MusicConfigManager;
import com.telrivio.music_events.evaluator.ContextEvaluator;
import com.telrivio.music_events.evaluator.PriorityEngine;
import com.telrivio.music_events.neoforge.MusicEventsNeoForge;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

public class MusicClientReloadListenerNeo {
    
    @EventBusSubscriber(modid = MusicEventsNeoForge.MODID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class ModEvents {
        @SubscribeEvent
        public static void onClientReload(RegisterClientReloadListenersEvent event) {
            event.registerReloadListener(new ResourceManagerReloadListener() {
                @Override
                public void onResourceManagerReload(ResourceManager resourceManager) {
                    // Registered client reload listeners also run on the initial resource load,
                    // not only on F3+T, so this reset happens at startup as well.
                    AudioController.hardReset();
                    PriorityEngine.hardReset();
                    MusicConfigManager.reload();
                    ContextEvaluator.invalidateMobCache();
                    System.out.println("[Music Events] Intercepted F3+T! Safely reloaded audio engine.");
                }
            });
        }
    }

    @EventBusSubscriber(modid = MusicEventsNeoForge.MODID, bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
    public static class GameEvents {
        @SubscribeEvent
        public static void onClientLogin(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingIn event) {
            // Login only notifies AudioMemory. ClientSyncedData keeps whatever the last logout
            // reset it to.
            com.telrivio.music_events.audio.AudioMemory.onLogin();
        }

        @SubscribeEvent
        public static void onClientLogout(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
            // Reset all synced player data so nothing carries over to the next server/world
            com.telrivio.music_events.network.ClientSyncedData.playerNbt = new net.minecraft.nbt.CompoundTag();
            // Raid status falls back to "none" and the structure to null so conditions on the next
            // server start from an unset state.
            com.telrivio.music_events.network.ClientSyncedData.structureId = null;
            com.telrivio.music_events.network.ClientSyncedData.inStructure = false;
            com.telrivio.music_events.network.ClientSyncedData.strictStructure = false;
            com.telrivio.music_events.network.ClientSyncedData.inRaid = false;
            com.telrivio.music_events.network.ClientSyncedData.raidWave = 0;
            com.telrivio.music_events.network.ClientSyncedData.raidStatus = "none";
            // This call comes after the synced fields are reset, so ClientSyncedData already holds
            // the unset values when AudioMemory is told of the logout.
            com.telrivio.music_events.audio.AudioMemory.onLogout();
        }
    }
}
