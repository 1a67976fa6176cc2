/*
 * Connects NeoForge's lifecycle to the shared music logic. On every side, the constructor
 * registers the client config spec and a mod-bus listener for network payloads. Only on the client
 * distribution does it load the config files and forward entity, tick, sound and screen events
 * from the game bus to static handlers in ContextEvaluator, AudioController and
 * VanillaMusicInterceptor. Each listener is a thin adapter: it reads the event's fields and, where
 * a handler returns true, cancels the event or drops its sound.
 */
package com.telrivio.music_events.neoforge;

import com.telrivio.music_events.audio.AudioController;
import com.telrivio.music_events.audio.VanillaMusicInterceptor;
import com.telrivio.music_events.config.MusicConfigManager;
import com.telrivio.music_events.evaluator.ContextEvaluator;
import com.telrivio.music_events.neoforge.network.S2CKillSparkPayload;
import com.telrivio.music_events.neoforge.network.SyncEnvironmentPayload;
import com.telrivio.music_events.neoforge.network.SyncPlayerNbtPayload;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Main mod entry point for NeoForge. This class acts as the "glue" between
 * the NeoForge lifecycle and the shared common logic.
 *
 * Client hooks are only registered when running on the client distribution.
 */
@Mod(MusicEventsNeoForge.MODID)
public class MusicEventsNeoForge {

    public static final String MODID = "music_events";

    /**
     * Runs once when NeoForge constructs the mod. The payload listener is added on both sides,
     * while everything inside the Dist check uses client-only event and screen classes.
     */
    public MusicEventsNeoForge(IEventBus modEventBus, ModContainer modContainer) {
        // ── NeoForge configuration ────────────────────────────────────────────
        modContainer.registerConfig(net.neoforged.fml.config.ModConfig.Type.CLIENT, MusicModConfig.SPEC);

        // ── Mod lifecycle ────────────────────────────────────────────────────
        modEventBus.addListener(this::registerPayloads);

        // ── Client-only initialisation ───────────────────────────────────────
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // The game directory is set before loadConfigFiles runs. Both calls happen once,
            // during construction, before any listener added below can fire.
            MusicConfigManager.setGameDirectory(FMLPaths.GAMEDIR.get());
            MusicConfigManager.loadConfigFiles();

            // Gameplay events are sent to the NeoForge.EVENT_BUS
            NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.EntityJoinLevelEvent e) ->
                    ContextEvaluator.onEntityJoin(e.getEntity(), e.getLevel()));

            NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent e) ->
                    ContextEvaluator.onEntityLeave(e.getEntity(), e.getLevel()));

            NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.client.event.ClientTickEvent.Pre e) -> {
                VanillaMusicInterceptor.onClientTickPre();
            });

            // Within each tick the audio controller runs first, then the evaluator, then the
            // interceptor, so reordering them changes which handler sees the others' updates from
            // the same tick.
            NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.client.event.ClientTickEvent.Post e) -> {
                AudioController.onRenderTick();
                ContextEvaluator.onRenderTick();
                VanillaMusicInterceptor.onClientTick();
            });

            // Records are tracked and vanilla songs refused while the interceptor says so.
            NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.client.event.sound.PlaySoundEvent e) -> {
                // Setting the sound to null makes NeoForge play nothing for this request, so a
                // true return from onPlaySound drops that song.
                if (VanillaMusicInterceptor.onPlaySound(e.getSound())) e.setSound(null);
            });

            // The Sound Options cooldown slider; a click or drag it consumes is cancelled.
            NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.client.event.ScreenEvent.Init.Post e) ->
                    VanillaMusicInterceptor.onScreenInit(e.getScreen()));
            NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.client.event.ScreenEvent.Render.Post e) ->
                    VanillaMusicInterceptor.onScreenRender(e.getScreen(), e.getGuiGraphics(), e.getMouseX(), e.getMouseY(), e.getPartialTick()));
            NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.client.event.ScreenEvent.MouseButtonPressed.Pre e) -> {
                // Cancelling the Pre event keeps the click from the screen, so a press the
                // interceptor claims never reaches the vanilla widgets underneath; drags below are
                // handled the same way.
                if (VanillaMusicInterceptor.onMouseButtonPre(e.getScreen(), e.getMouseX(), e.getMouseY(), e.getButton())) e.setCanceled(true);
            });
            NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.client.event.ScreenEvent.MouseDragged.Pre e) -> {
                if (VanillaMusicInterceptor.onMouseDraggedPre(e.getScreen(), e.getMouseX(), e.getMouseY(), e.getMouseButton(), e.getDragX(), e.getDragY())) e.setCanceled(true);
            });
            // The slider's value is written back to the config file when Sound Options closes.
            NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.client.event.ScreenEvent.Closing e) -> {
                if (e.getScreen() instanceof net.minecraft.client.gui.screens.options.SoundOptionsScreen) {
                    // Copies the shared ModConfig cooldown, which the slider changes, into the
                    // spec and saves it to disk. This runs in the reverse direction of
                    // applyToCommon and is the only path here that persists the slider's value.
                    MusicModConfig.VANILLA_MUSIC_COOLDOWN_SECONDS.set(com.telrivio.music_events.ModConfig.vanillaMusicCooldownSeconds);
                    MusicModConfig.SPEC.save();
                }
            });
        }
    }

    // ── Networking ───────────────────────────────────────────────────────────

    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Register payloads with optional() so clients without the mod can still join
        PayloadRegistrar registrar = event.registrar("1").optional();

        // All three payloads are registered play-to-client, so they travel only from server to
        // client. Each handler just forwards the decoded payload and its context to that payload's
        // static handle method.
        registrar.playToClient(
                SyncPlayerNbtPayload.TYPE,
                SyncPlayerNbtPayload.STREAM_CODEC,
                (payload, context) -> SyncPlayerNbtPayload.handle(payload, context)
        );

        registrar.playToClient(
                SyncEnvironmentPayload.TYPE,
                SyncEnvironmentPayload.STREAM_CODEC,
                (payload, context) -> SyncEnvironmentPayload.handle(payload, context)
        );

        registrar.playToClient(
                S2CKillSparkPayload.TYPE,
                S2CKillSparkPayload.STREAM_CODEC,
                (payload, context) -> S2CKillSparkPayload.handle(payload, context)
        );
    }
}
