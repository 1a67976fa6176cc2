/*
 * Declares the mod's client config as a NeoForge spec with three sections (debug screen,
 * performance and vanilla music coexistence), built once in the static initializer. applyToCommon
 * copies the value handles into the shared ModConfig statics that common code reads, and the
 * nested ConfigEvents subscriber runs that copy whenever this spec is loaded or reloaded. Only the
 * cooldown is written back the other way, when MusicEventsNeoForge pushes it into its handle and
 * saves.
 */
package com.telrivio.music_events.neoforge;

import com.telrivio.music_events.ModConfig;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Defines the client-side configuration settings using NeoForge's ModConfigSpec API.
 */
public final class MusicModConfig {

    public static final ModConfigSpec SPEC;

    // Debug Screen Settings
    public static final ModConfigSpec.BooleanValue SHOW_STANDBY_EVENTS;
    public static final ModConfigSpec.BooleanValue SHOW_PERSISTENCE_TIMERS;
    public static final ModConfigSpec.BooleanValue SHOW_NEARBY_MOBS;
    public static final ModConfigSpec.BooleanValue SHOW_CURRENT_GUI;
    public static final ModConfigSpec.BooleanValue SHOW_PERFORMANCE_METRICS;

    // Performance Settings
    public static final ModConfigSpec.IntValue EVALUATION_TICK_RATE;

    // Vanilla music coexistence
    public static final ModConfigSpec.BooleanValue ALLOW_VANILLA_MUSIC;
    public static final ModConfigSpec.BooleanValue VANILLA_COOLDOWN_SLIDER;   // true = slider is the sole vanilla cooldown authority
    public static final ModConfigSpec.IntValue VANILLA_MUSIC_COOLDOWN_SECONDS;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        // Each push opens a named section that the following defines fall under. Every push here
        // is matched by a pop before the next section starts; without the pop, the next section
        // would nest inside this one.
        builder.push("Debug Screen Settings (F4)");

        SHOW_STANDBY_EVENTS = builder
                .comment("Display events that are physically valid but aren't playing due to lower priority.")
                .define("showStandbyEvents", true);

        SHOW_PERSISTENCE_TIMERS = builder
                .comment("Display background ghost timers (persistence).")
                .define("showPersistenceTimers", true);

        SHOW_NEARBY_MOBS = builder
                .comment("Display nearby tracked entities, crosshair target, and targeting mobs.")
                .define("showNearbyMobs", true);

        SHOW_CURRENT_GUI = builder
                .comment("Display the currently open GUI class name.")
                .define("showCurrentGui", true);

        SHOW_PERFORMANCE_METRICS = builder
                .comment("Display Mod CPU Tick Time.")
                .define("showPerformanceMetrics", true);

        builder.pop();

        builder.push("Performance Settings");

        // The range is 1 to 20 with a default of 20. At the default, events are evaluated once a
        // second; at 1 they are evaluated every tick. The spec keeps values from the file within
        // this range.
        EVALUATION_TICK_RATE = builder
                .comment("How often (in ticks) the mod evaluates music events. " +
                        "20 ticks = 1 second. Lower = more responsive but higher CPU.")
                .defineInRange("evaluationTickRate", 20, 1, 20);

        builder.pop();

        builder.push("Vanilla Music Coexistence");

        ALLOW_VANILLA_MUSIC = builder
                .comment("When true, vanilla music can play while this mod is not playing.")
                .define("allowVanillaMusic", false);

        VANILLA_COOLDOWN_SLIDER = builder
                .comment("When true, the Vanilla Music Cooldown slider controls all vanilla song spacing. " +
                        "When false, vanilla uses its own natural random timing (10-20 min).")
                .define("vanillaCooldownSlider", false);

        // Cooldown in seconds, capped at the same 1200 s max the slider allows.
        VANILLA_MUSIC_COOLDOWN_SECONDS = builder
                .comment("Controls how long vanilla waits before starting its next song. " +
                        "0 = immediate. Adjustable in-game via the Sound Options slider (steps of 30s, max 20 min).")
                .defineInRange("vanillaMusicCooldownSeconds", 300, 0, 1200);

        builder.pop();

        // The spec is built only after every value is defined. The handles are read once NeoForge
        // has loaded the file, which is when ConfigEvents calls applyToCommon.
        SPEC = builder.build();
    }

    private MusicModConfig() {}

    /**
     * Called when the config is loaded or reloaded to push
     * all settings into common code (ModConfig inside the shared source).
     */
    public static void applyToCommon() {
        // The copy runs one way. Changes made directly to ModConfig reach the file only if they
        // are set on the handle and saved, as happens for the cooldown when Sound Options closes.
        ModConfig.showStandbyEvents = SHOW_STANDBY_EVENTS.get();
        ModConfig.showPersistenceTimers = SHOW_PERSISTENCE_TIMERS.get();
        ModConfig.showNearbyMobs = SHOW_NEARBY_MOBS.get();
        ModConfig.showCurrentGui = SHOW_CURRENT_GUI.get();
        ModConfig.showPerformanceMetrics = SHOW_PERFORMANCE_METRICS.get();
        ModConfig.evaluationTickRate = EVALUATION_TICK_RATE.get();
        ModConfig.allowVanillaMusic = ALLOW_VANILLA_MUSIC.get();
        ModConfig.vanillaCooldownSlider = VANILLA_COOLDOWN_SLIDER.get();
        ModConfig.vanillaMusicCooldownSeconds = VANILLA_MUSIC_COOLDOWN_SECONDS.get();
    }

    // ── Config event subscribers ──────────────────────────────────────────────

    @EventBusSubscriber(modid = MusicEventsNeoForge.MODID, bus = EventBusSubscriber.Bus.MOD)
    public static class ConfigEvents {

        @SubscribeEvent
        public static void onLoad(final ModConfigEvent.Loading event) {
            // The identity check limits the copy to this spec and ignores events for any other
            // config.
            if (event.getConfig().getSpec() == MusicModConfig.SPEC) {
                MusicModConfig.applyToCommon();
            }
        }

        @SubscribeEvent
        public static void onReload(final ModConfigEvent.Reloading event) {
            // A reload repeats the same copy, so values re-read from the file replace the ones
            // common code saw before.
            if (event.getConfig().getSpec() == MusicModConfig.SPEC) {
                MusicModConfig.applyToCommon();
            }
        }
    }
}
