/*
 * Holds public static mutable flags and numbers with their starting values; it has no logic, so
 * any code reading a field sees whatever value was last assigned.
 */
package com.telrivio.music_events;

public final class ModConfig {
    /**
     * The private constructor means the class is used only through its static fields.
     */
    private ModConfig() {}

    public static boolean showStandbyEvents = true;
    public static boolean showPersistenceTimers = true;
    public static boolean showNearbyMobs = true;
    public static boolean showCurrentGui = true;
    public static boolean showPerformanceMetrics = true;

    // Evaluation settings
    public static int evaluationTickRate = 20;

    // Vanilla Music Settings
    public static boolean allowVanillaMusic = false;
    public static boolean vanillaCooldownSlider = false;
    public static int vanillaMusicCooldownSeconds = 300; // Default is 5 minutes
}
