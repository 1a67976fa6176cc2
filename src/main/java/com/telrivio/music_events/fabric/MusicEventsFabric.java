/*
 * Fabric client entry point that loads the mod's settings, loads the music configuration from the
 * game directory and then registers every client hook. Tick, entity, HUD, key, screen, reload,
 * connection and command listeners are all wired here, in the order written. The vanilla music
 * interceptor is called both at the start and at the end of each client tick.
 */
package com.telrivio.music_events.fabric;

import com.telrivio.music_events.audio.AudioController;
import com.telrivio.music_events.audio.VanillaMusicInterceptor;
import com.telrivio.music_events.command.MusicCommandHandler;
import com.telrivio.music_events.config.MusicConfigManager;
import com.telrivio.music_events.evaluator.ContextEvaluator;
import com.telrivio.music_events.fabric.client.DebugEventHandlerFabric;
import com.telrivio.music_events.fabric.client.KeyInputHandlerFabric;
import com.telrivio.music_events.fabric.client.MusicClientReloadListenerFabric;
import com.telrivio.music_events.fabric.client.VanillaMusicHandlerFabric;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Fabric client mod entry point.
 */
@Environment(EnvType.CLIENT)
public class MusicEventsFabric implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Load config first so ModConfig.* fields are populated before the music config files are loaded.
        FabricModConfig.loadAndApply();
        // The game directory must be set before loadConfigFiles, which runs right after it.
        MusicConfigManager.setGameDirectory(FabricLoader.getInstance().getGameDir());
        MusicConfigManager.loadConfigFiles();

        // START_CLIENT_TICK fires at the beginning of each client tick.
        ClientTickEvents.START_CLIENT_TICK.register(client ->
                VanillaMusicInterceptor.onClientTickPre()
        );

        // END_CLIENT_TICK fires at the end of each tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // These three run in this order at the end of every client tick.
            AudioController.onRenderTick();
            ContextEvaluator.onRenderTick();
            VanillaMusicInterceptor.onClientTick();
        });

        // Entity load and unload events on the client world are passed straight to
        // ContextEvaluator.
        ClientEntityEvents.ENTITY_LOAD.register(ContextEvaluator::onEntityJoin);
        ClientEntityEvents.ENTITY_UNLOAD.register(ContextEvaluator::onEntityLeave);

        // Each helper adds its own Fabric listeners; KeyInputHandlerFabric adds a second
        // end-of-tick listener besides the one above.
        KeyInputHandlerFabric.register();
        DebugEventHandlerFabric.register();
        VanillaMusicHandlerFabric.register();
        MusicClientReloadListenerFabric.register();

        // The dispatcher Fabric provides is handed on each time the command registration event
        // fires; the registry access and environment are not used.
        CommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess, environment) -> MusicCommandHandler.register(dispatcher)
        );
    }
}
