/*
 * Holds the settings for one music event: its name and trigger type, predicates tested against
 * PriorityEngine.PrecomputedMob and the local player, its playlist of AudioTrack, and timing,
 * volume, location, light, raid and mob-count limits. Most fields are public and mutable, and the
 * constructor sets them straight from its arguments. createDefault gives the baseline values. The
 * transient scan fields carry per-scan results and are left out by serializers such as Gson.
 * eventName is also the key for AudioMemory's per-event play history.
 */
package com.telrivio.music_events.audio;

import com.telrivio.music_events.evaluator.PriorityEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;

public class MusicEvent {
    /**
     * Key for AudioMemory's level-1 and level-2 memory, so two events with the same name share
     * that history.
     */
    public final String eventName;
    public final String triggerType;

    // --- ЛОГИКА СОПОСТАВЛЕНИЯ РЕСУРСОВ ---
    public List<String> triggerResources;
    /**
     * Never null after construction, because the constructor puts a matcher that always fails in
     * place of null.
     */
    public final Predicate<PriorityEngine.PrecomputedMob> resourceMatcher;

    // МАТЧЕРЫ NBT-ФИЛЬТРОВ
    public final Predicate<PriorityEngine.PrecomputedMob> nbtMatcher;
    public final Predicate<LocalPlayer> playerNbtMatcher;

    // --- ЛОГИКА ПОИСКА АТАКУЮЩЕЙ СУЩНОСТИ И ЭФФЕКТОВ ---
    public List<String> attackerNames = new ArrayList<>();
    /**
     * Matches nothing until it is replaced, so an event with no attacker setup never finds one.
     */
    public Predicate<PriorityEngine.PrecomputedMob> attackerMatcher = ce -> false;
    /**
     * Both lists stay null until they are assigned, which is different from an empty list.
     */
    public List<Holder<MobEffect>> parsedEffects = null;
    public List<Item> parsedItems = null;

    /**
     * The reference is final but the list is not, so tracks are added to it in place.
     */
    public final List<AudioTrack> playlist = new ArrayList<>();
    public List<String> rawNbtMatches = new ArrayList<>();

    public int priority;
    public float persistence;
    public float fadeIn;
    public float fadeOut;

    public boolean hardInterrupt;
    public boolean rememberTrack;
    public boolean resumeFromTimestamp;
    public boolean playWhenPaused;
    public boolean seamlessHandoff;

    public float underwaterMuffling;
    public float mufflingWhenPaused;
    public float pauseVolumeMultiplier;
    public float guiMuffling;

    // --- НАСТРОЙКИ ОТЛОЖЕННОГО ПРИГЛУШЕНИЯ В GUI ---
    public float guiMufflingDelay = 0.0f;
    public List<String> guiMufflingBlacklist = new ArrayList<>();

    public String jukeboxBehavior;
    public float timeBetweenAudio;
    /**
     * Starts at -1, which differs from every other default in this class.
     */
    public float timeBetweenAudioMax = -1.0f; // Верхняя граница для межтрековой паузы
    public float eventDelay;

    // --- ПЕРЕМЕННЫЕ СКАНЕРА МОБОВ ---
    public List<String> targetSlots = new ArrayList<>();
    public boolean requireAllResources = false;
    public boolean mobTargeting;

    public List<String> mobBlacklist = new ArrayList<>();
    /**
     * The constructor does not set it, so it is null until assigned.
     */
    public Predicate<PriorityEngine.PrecomputedMob> mobBlacklistMatcher;

    public float detectionRange;
    public float healthOverrideThreshold = 0.0f;
    public float minHitboxWidth = 0.0f;
    public int requireFov;
    public int activationMobs;
    public int deactivationMobs;

    public float maxHealth;

    // --- ЗАДЕРЖКИ ПРИ ВХОДЕ В МИР ---
    public float joinDelayChance = 0.0f;
    public float joinDelayMin = 0.0f;
    public float joinDelayMax = 0.0f;

    public String syncGroup;
    public boolean isDead;

    public boolean startsLocked;
    public String unlocksEvent;
    public boolean relockWhenInactive;

    // --- СВОЙСТВА ЛОКАЦИЙ И СРЕДЫ ОКРУЖЕНИЯ ---
    public float minY, maxY;
    public float minX;
    public float maxX;
    public float minZ;
    public float maxZ;
    public int minLight, maxLight;
    public String lightType;
    public boolean requireUnderwater;
    public int minWave;
    public int maxWave;
    public String raidStatus;
    public boolean strictBoundingBox; // Включить жесткое попадание в трехмерный AABB
    public int minStatisticValue;

    /**
     * Reset to zero or false when the event object is created.
     */
    public transient int scanValidMobCount = 0;
    public transient boolean scanThresholdMet = false;
    public transient boolean scanHasSeenOneMob = false;

    /**
     * Stores every argument as given, except triggerResources, which is copied (null becomes an
     * empty list), and resourceMatcher, where null becomes a matcher that always fails. The fields
     * not among the arguments keep their declared initial values.
     */
    public MusicEvent(String eventName, String triggerType, List<String> triggerResources, Predicate<PriorityEngine.PrecomputedMob> resourceMatcher,
                      Predicate<PriorityEngine.PrecomputedMob> nbtMatcher, Predicate<LocalPlayer> playerNbtMatcher,
                      int priority, float persistence, float fadeIn, float fadeOut, boolean hardInterrupt, boolean rememberTrack,
                      boolean resumeFromTimestamp, boolean playWhenPaused, boolean seamlessHandoff, float underwaterMuffling,
                      float mufflingWhenPaused, float pauseVolumeMultiplier, float guiMuffling,
                      float timeBetweenAudio, float eventDelay, float detectionRange, int activationMobs, int deactivationMobs, float maxHealth,
                      boolean mobTargeting, String syncGroup, boolean isDead, boolean startsLocked, String unlocksEvent, boolean relockWhenInactive,
                      float minY, float maxY, int minLight, int maxLight, String lightType, boolean requireUnderwater,
                      float minX, float maxX, float minZ, float maxZ, int minWave, int maxWave, String raidStatus, boolean strictBoundingBox,
                      int minStatisticValue, int requireFov) {

        this.eventName = eventName;
        this.triggerType = triggerType;
        this.triggerResources = triggerResources != null ? new ArrayList<>(triggerResources) : new ArrayList<>();
        this.resourceMatcher = resourceMatcher != null ? resourceMatcher : ce -> false;
        this.nbtMatcher = nbtMatcher;
        this.playerNbtMatcher = playerNbtMatcher;
        this.priority = priority;
        this.persistence = persistence;
        this.fadeIn = fadeIn;
        this.fadeOut = fadeOut;
        this.hardInterrupt = hardInterrupt;
        this.rememberTrack = rememberTrack;
        this.resumeFromTimestamp = resumeFromTimestamp;
        this.playWhenPaused = playWhenPaused;
        this.seamlessHandoff = seamlessHandoff;
        this.underwaterMuffling = underwaterMuffling;
        this.mufflingWhenPaused = mufflingWhenPaused;
        this.pauseVolumeMultiplier = pauseVolumeMultiplier;
        this.guiMuffling = guiMuffling;
        this.timeBetweenAudio = timeBetweenAudio;
        this.eventDelay = eventDelay;
        this.detectionRange = detectionRange;
        this.activationMobs = activationMobs;
        this.deactivationMobs = deactivationMobs;
        this.maxHealth = maxHealth;
        this.mobTargeting = mobTargeting;
        this.syncGroup = syncGroup;
        this.isDead = isDead;
        this.startsLocked = startsLocked;
        this.unlocksEvent = unlocksEvent;
        this.relockWhenInactive = relockWhenInactive;
        this.minY = minY;
        this.maxY = maxY;
        this.minX = minX;
        this.maxX = maxX;
        this.minZ = minZ;
        this.maxZ = maxZ;
        this.minLight = minLight;
        this.maxLight = maxLight;
        this.lightType = lightType;
        this.requireUnderwater = requireUnderwater;
        this.minWave = minWave;
        this.maxWave = maxWave;
        this.raidStatus = raidStatus;
        this.strictBoundingBox = strictBoundingBox;
        this.minStatisticValue = minStatisticValue;
        this.requireFov = requireFov;

    }

    /**
     * Traced defaults: fadeIn and fadeOut 2.5, underwaterMuffling 1.05, timeBetweenAudio 30,
     * detectionRange -1, syncGroup and unlocksEvent "", light -1 to 16 with type "total", X, Y and
     * Z from -999999 to 999999, waves 0 to 999, raidStatus "any". Every other number and flag is
     * zero or false.
     */
    public static MusicEvent createDefault(String eventName, String triggerType) {
        MusicEvent ev = new MusicEvent(
                eventName, triggerType, new ArrayList<>(), ce -> false, null, null,
                0, 0.0f, 2.5f, 2.5f, false, false, false, false, false,
                1.05f, 1.0f, 1.0f, 1.0f,
                30.0f, 0.0f, -1.0f, 0, 0, 0.0f, false, "", false, false, "", false,
                -999999.0f, 999999.0f, // Y
                -1, 16, "total", // Light
                false,
                -999999.0f, 999999.0f, // X
                -999999.0f, 999999.0f, // Z
                0, 999, "any", false,
                0, 0 // MinStat, FOV
        );
        // Adds the one entry "any", so a default event starts with a single target slot instead of
        // an empty list.
        ev.targetSlots.add("any");
        ev.requireAllResources = false;
        return ev;
    }
}
