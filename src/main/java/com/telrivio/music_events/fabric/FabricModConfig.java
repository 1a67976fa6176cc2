/*
 * Reads and writes music_events-client.toml in the Fabric config directory through night-config
 * and copies nine settings into the static fields of ModConfig. loadAndApply either loads an
 * existing file or, on first run, writes every key with its default and a comment, then pulls each
 * value into ModConfig through get. get falls back to the per-key default when a key is missing or
 * its lookup fails. save goes the other way: it overwrites the same nine keys from ModConfig and
 * writes the file back. Each call builds its own config object and closes it in finally, so
 * ModConfig is the only state that lasts between calls.
 */
package com.telrivio.music_events.fabric;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.telrivio.music_events.ModConfig;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Uses night-config's CommentedFileConfig to read/write
 * config/music_events-client.toml and mirrors values into
 * {@link ModConfig} static fields.
 */
public final class FabricModConfig {
    /**
     * Resolved against the Fabric config directory on every call, so both load and save always
     * target the same file.
     */
    private static final String FILE_NAME = "music_events-client.toml";

    /**
     * Each section name is the first element of a two-part path, so it becomes a table in the TOML
     * file; reads and writes must use the same string or values land in a separate table.
     */
    private static final String SEC_DEBUG    = "Debug Screen Settings (F4)";
    private static final String SEC_PERF     = "Performance Settings";
    private static final String SEC_VANILLA  = "Vanilla Music Coexistence";

    /**
     * Each default is used in three places: writeDefaults for a new file, get as the fallback for
     * a missing key, and applyDefaults after a failed load.
     */
    private static final boolean DEF_SHOW_STANDBY  = true;
    private static final boolean DEF_SHOW_PERSIST   = true;
    private static final boolean DEF_SHOW_MOBS      = true;
    private static final boolean DEF_SHOW_GUI       = true;
    private static final boolean DEF_SHOW_PERF      = true;
    private static final int     DEF_EVAL_RATE       = 20;
    private static final boolean DEF_ALLOW_VANILLA   = false;
    private static final boolean DEF_VANILLA_SLIDER  = false;

    /**
     * Default vanilla music cooldown in seconds.
     */
    private static final int     DEF_VANILLA_COOLDOWN = 300;

    /**
     * Never instantiated; every member is static.
     */
    private FabricModConfig() {}

    public static void loadAndApply() {
        Path configPath = FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
        // Insertion order is preserved, so a newly written file lists sections and keys in the
        // order writeDefaults sets them.
        CommentedFileConfig cfg = CommentedFileConfig.builder(configPath).preserveInsertionOrder().build();
        try {
            // A missing file means first run: the defaults are written and saved, then read
            // straight back, so ModConfig ends up equal to the defaults.
            if (configPath.toFile().exists()) {
                cfg.load();
            } else {
                writeDefaults(cfg);
                cfg.save();
            }
            // Runs after either branch, so ModConfig is filled from the in-memory config whether
            // it was loaded or freshly written.
            applyToCommon(cfg);
        } catch (Exception e) {
            // Parse or I/O errors from load or save land here. So does a ClassCastException from
            // applyToCommon when a stored value has the wrong type. applyDefaults then overwrites
            // all nine fields, including any set before the failure.
            System.err.println("[Music Events] Failed to load config, using defaults: " + e.getMessage());
            applyDefaults();
        } finally {
            // Closes the config whether or not loading succeeded.
            cfg.close();
        }
    }

    /**
     * Writes the current ModConfig values to disk, for example when the Sound Options screen
     * closes.
     */
    public static void save() {
        Path configPath = FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
        CommentedFileConfig cfg = CommentedFileConfig.builder(configPath).preserveInsertionOrder().build();
        try {
            // Loading first keeps keys outside these nine that are already in the file; if the
            // file is missing, the nine keys are written without their comments.
            if (configPath.toFile().exists()) cfg.load();
            set(cfg, SEC_DEBUG, "showStandbyEvents",          ModConfig.showStandbyEvents);
            set(cfg, SEC_DEBUG, "showPersistenceTimers",      ModConfig.showPersistenceTimers);
            set(cfg, SEC_DEBUG, "showNearbyMobs",             ModConfig.showNearbyMobs);
            set(cfg, SEC_DEBUG, "showCurrentGui",             ModConfig.showCurrentGui);
            set(cfg, SEC_DEBUG, "showPerformanceMetrics",     ModConfig.showPerformanceMetrics);
            set(cfg, SEC_PERF,  "evaluationTickRate",         ModConfig.evaluationTickRate);
            set(cfg, SEC_VANILLA, "allowVanillaMusic",        ModConfig.allowVanillaMusic);
            set(cfg, SEC_VANILLA, "vanillaCooldownSlider",    ModConfig.vanillaCooldownSlider);
            set(cfg, SEC_VANILLA, "vanillaMusicCooldownSeconds", ModConfig.vanillaMusicCooldownSeconds);
            // The whole file is rewritten with the in-memory contents.
            cfg.save();
        } catch (Exception e) {
            // A failed save is only logged; ModConfig keeps its values and the file on disk is
            // left as the failure left it.
            System.err.println("[Music Events] Failed to save config: " + e.getMessage());
        } finally {
            cfg.close();
        }
    }

    /**
     * Copies each stored value into ModConfig, substituting the matching default for any key get
     * cannot find.
     */
    private static void applyToCommon(CommentedFileConfig cfg) {
        ModConfig.showStandbyEvents          = get(cfg, SEC_DEBUG,   "showStandbyEvents",          DEF_SHOW_STANDBY);
        ModConfig.showPersistenceTimers      = get(cfg, SEC_DEBUG,   "showPersistenceTimers",      DEF_SHOW_PERSIST);
        ModConfig.showNearbyMobs             = get(cfg, SEC_DEBUG,   "showNearbyMobs",             DEF_SHOW_MOBS);
        ModConfig.showCurrentGui             = get(cfg, SEC_DEBUG,   "showCurrentGui",             DEF_SHOW_GUI);
        ModConfig.showPerformanceMetrics     = get(cfg, SEC_DEBUG,   "showPerformanceMetrics",     DEF_SHOW_PERF);
        // The only Integer-typed keys are this one and the cooldown below, so only they go through
        // the Long-to-Integer coercion in get.
        ModConfig.evaluationTickRate         = get(cfg, SEC_PERF,    "evaluationTickRate",         DEF_EVAL_RATE);
        ModConfig.allowVanillaMusic          = get(cfg, SEC_VANILLA, "allowVanillaMusic",          DEF_ALLOW_VANILLA);
        ModConfig.vanillaCooldownSlider      = get(cfg, SEC_VANILLA, "vanillaCooldownSlider",      DEF_VANILLA_SLIDER);
        ModConfig.vanillaMusicCooldownSeconds = get(cfg, SEC_VANILLA, "vanillaMusicCooldownSeconds", DEF_VANILLA_COOLDOWN);
    }

    /**
     * Used only as the fallback after a load failure.
     */
    private static void applyDefaults() {
        ModConfig.showStandbyEvents          = DEF_SHOW_STANDBY;
        ModConfig.showPersistenceTimers      = DEF_SHOW_PERSIST;
        ModConfig.showNearbyMobs             = DEF_SHOW_MOBS;
        ModConfig.showCurrentGui             = DEF_SHOW_GUI;
        ModConfig.showPerformanceMetrics     = DEF_SHOW_PERF;
        ModConfig.evaluationTickRate         = DEF_EVAL_RATE;
        ModConfig.allowVanillaMusic          = DEF_ALLOW_VANILLA;
        ModConfig.vanillaCooldownSlider      = DEF_VANILLA_SLIDER;
        ModConfig.vanillaMusicCooldownSeconds = DEF_VANILLA_COOLDOWN;
    }

    /**
     * Used only when no file exists; the four-argument set attaches a TOML comment above each key.
     */
    private static void writeDefaults(CommentedFileConfig cfg) {
        set(cfg, SEC_DEBUG, "showStandbyEvents",         DEF_SHOW_STANDBY,  "Display events that are physically valid but aren't playing due to lower priority.");
        set(cfg, SEC_DEBUG, "showPersistenceTimers",     DEF_SHOW_PERSIST,  "Display background ghost timers (persistence).");
        set(cfg, SEC_DEBUG, "showNearbyMobs",            DEF_SHOW_MOBS,     "Display nearby tracked entities, crosshair target, and targeting mobs.");
        set(cfg, SEC_DEBUG, "showCurrentGui",            DEF_SHOW_GUI,      "Display the currently open GUI class name.");
        set(cfg, SEC_DEBUG, "showPerformanceMetrics",    DEF_SHOW_PERF,     "Display Mod CPU Tick Time.");
        set(cfg, SEC_PERF,  "evaluationTickRate",        DEF_EVAL_RATE,     "How often (in ticks) the mod evaluates music events. 20 ticks = 1 second. Lower = more responsive but higher CPU.");
        set(cfg, SEC_VANILLA, "allowVanillaMusic",       DEF_ALLOW_VANILLA,  "When true, vanilla music can play while this mod is not playing.");
        set(cfg, SEC_VANILLA, "vanillaCooldownSlider",   DEF_VANILLA_SLIDER, "When true, the Vanilla Music Cooldown slider controls all vanilla song spacing. When false, vanilla uses its own natural random timing (10-20 min).");
        set(cfg, SEC_VANILLA, "vanillaMusicCooldownSeconds", DEF_VANILLA_COOLDOWN, "Controls how long vanilla waits before starting its next song. 0 = immediate. Adjustable in-game via the Sound Options slider (steps of 30s, max 20 min).");
    }

    /**
     * Returns def when the key is absent or the lookup throws. The final cast is unchecked, so a
     * value of the wrong type (say a string for a boolean flag) passes through. It then fails when
     * the caller unboxes or assigns it, which is outside this try.
     */
    @SuppressWarnings("unchecked")
    private static <T> T get(CommentedFileConfig cfg, String section, String key, T def) {
        try {
            // The key is addressed by the path [section, key]; a null result means the key is
            // absent, e.g. a file without evaluationTickRate yields 20.
            Object val = cfg.get(List.of(section, key));
            if (val == null) return def;
            // night-config may store ints as longs; coerce when the default expects Integer
            if (def instanceof Integer && val instanceof Number) {
                // A stored long 40 becomes Integer 40; a value outside the int range wraps under
                // intValue.
                return (T) Integer.valueOf(((Number) val).intValue());
            }
            return (T) val;
        } catch (Exception e) {
            // Any exception from the lookup is swallowed and the default is used.
            return def;
        }
    }

    /**
     * Plain overwrite with no comment; used by save.
     */
    private static void set(CommentedFileConfig cfg, String section, String key, Object value) {
        cfg.set(List.of(section, key), value);
    }

    /**
     * Sets the value and its comment at the same path; used only by writeDefaults.
     */
    private static void set(CommentedFileConfig cfg, String section, String key, Object value, String comment) {
        List<String> path = List.of(section, key);
        cfg.set(path, value);
        cfg.setComment(path, comment);
    }
}
