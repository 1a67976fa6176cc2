/*
 * Moves settings between a MusicEvent and the text boxes and dropdowns of a config editor panel,
 * keyed by string parameter names such as "fade_in" or "target_slots". populateActiveParams
 * decides which parameters count as set by comparing each field with a global default in
 * MusicConfigManager or with a fixed sentinel value. getEventStringValue and getEventBoolean then
 * supply the text and toggle state to show for each parameter. save reads the edited boxes back
 * into the event found by name in MusicConfigManager.LOADED_EVENTS and relinks tracks in
 * LOADED_TRACKS, so it changes shared config state in place. resetEventParamToDefault and
 * wipeToHiddenDefaults write back the same defaults that populateActiveParams tests against, which
 * is why a reset parameter drops out of the active list.
 */
package com.telrivio.music_events.config.panels;

import com.telrivio.music_events.audio.AudioTrack;
import com.telrivio.music_events.audio.MusicEvent;
import com.telrivio.music_events.config.MusicConfigManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.EditBox;

/**
 * Holds no state of its own: every method is static and acts on the MusicEvent it is given, or, in
 * save, on the maps in MusicConfigManager. Parameter keys must match exactly across all methods,
 * since each one dispatches on the same literal strings and an unknown key simply matches nothing.
 */
public class EventDataHandler {

    /**
     * Writes the panel's current values into the named event. A box only counts if its key is in
     * activeBoxes, so a parameter whose box is not shown keeps its stored value. Numeric boxes go
     * through safeParseFloat or safeParseInt with the current field as fallback, so "abc" or an
     * empty box leaves the value unchanged instead of zeroing it. The final linked-audio step
     * visits every loaded track: a track whose id is in the trimmed comma list gains this event
     * once, without duplicates, and any other track loses it.
     */
    public static void save(String selectedEventName, Map<String, EditBox> activeBoxes, Map<String, String> activeDropdownValues, List<String> activeEventParams) {
        // A null or unknown name returns before anything is touched, including the track links at
        // the end.
        if (selectedEventName == null || !MusicConfigManager.LOADED_EVENTS.containsKey(selectedEventName)) return;
        MusicEvent ev = MusicConfigManager.LOADED_EVENTS.get(selectedEventName);

        // Priority is an integer field, so text such as "2.5" fails safeParseInt and keeps the old
        // priority.
        if (activeBoxes.containsKey("priority")) ev.priority = safeParseInt(activeBoxes.get("priority").getValue(), ev.priority);
        if (activeBoxes.containsKey("fade_in")) ev.fadeIn = safeParseFloat(activeBoxes.get("fade_in").getValue(), ev.fadeIn);
        if (activeBoxes.containsKey("fade_out")) ev.fadeOut = safeParseFloat(activeBoxes.get("fade_out").getValue(), ev.fadeOut);
        if (activeBoxes.containsKey("persistence")) ev.persistence = safeParseFloat(activeBoxes.get("persistence").getValue(), ev.persistence);
        if (activeBoxes.containsKey("time_between_audio")) {
            // parseCooldownRaw returns a two-element array, index 0 the minimum and index 1 the
            // maximum, with the current pair passed as fallbacks, so both fields are replaced
            // together.
            float[] tb = MusicConfigManager.parseCooldownRaw(activeBoxes.get("time_between_audio").getValue(), ev.timeBetweenAudio, ev.timeBetweenAudioMax);
            ev.timeBetweenAudio = tb[0]; ev.timeBetweenAudioMax = tb[1];
        }
        if (activeBoxes.containsKey("event_delay")) ev.eventDelay = safeParseFloat(activeBoxes.get("event_delay").getValue(), ev.eventDelay);
        if (activeBoxes.containsKey("gui_muffling")) ev.guiMuffling = safeParseFloat(activeBoxes.get("gui_muffling").getValue(), ev.guiMuffling);
        if (activeBoxes.containsKey("pause_volume_multiplier")) ev.pauseVolumeMultiplier = safeParseFloat(activeBoxes.get("pause_volume_multiplier").getValue(), ev.pauseVolumeMultiplier);
        // A dropdown value is applied only when its key is also in activeEventParams, so a
        // leftover dropdown entry for a parameter no longer listed is ignored. The string is
        // stored as given.
        if (activeEventParams.contains("jukebox_behavior") && activeDropdownValues.containsKey("jukebox_behavior")) ev.jukeboxBehavior = activeDropdownValues.get("jukebox_behavior");

        if (activeBoxes.containsKey("muffling_when_paused")) ev.mufflingWhenPaused = safeParseFloat(activeBoxes.get("muffling_when_paused").getValue(), ev.mufflingWhenPaused);
        if (activeBoxes.containsKey("underwater_muffling")) ev.underwaterMuffling = safeParseFloat(activeBoxes.get("underwater_muffling").getValue(), ev.underwaterMuffling);
        if (activeBoxes.containsKey("gui_muffling_delay")) ev.guiMufflingDelay = safeParseFloat(activeBoxes.get("gui_muffling_delay").getValue(), ev.guiMufflingDelay);

        if (activeBoxes.containsKey("min_x")) ev.minX = safeParseFloat(activeBoxes.get("min_x").getValue(), ev.minX);
        if (activeBoxes.containsKey("max_x")) ev.maxX = safeParseFloat(activeBoxes.get("max_x").getValue(), ev.maxX);
        if (activeBoxes.containsKey("min_y")) ev.minY = safeParseFloat(activeBoxes.get("min_y").getValue(), ev.minY);
        if (activeBoxes.containsKey("max_y")) ev.maxY = safeParseFloat(activeBoxes.get("max_y").getValue(), ev.maxY);
        if (activeBoxes.containsKey("min_z")) ev.minZ = safeParseFloat(activeBoxes.get("min_z").getValue(), ev.minZ);
        if (activeBoxes.containsKey("max_z")) ev.maxZ = safeParseFloat(activeBoxes.get("max_z").getValue(), ev.maxZ);

        // Light bounds are integers like priority; decimal text keeps the previous value.
        if (activeBoxes.containsKey("min_light")) ev.minLight = safeParseInt(activeBoxes.get("min_light").getValue(), ev.minLight);
        if (activeBoxes.containsKey("max_light")) ev.maxLight = safeParseInt(activeBoxes.get("max_light").getValue(), ev.maxLight);
        if (activeEventParams.contains("light_type") && activeDropdownValues.containsKey("light_type")) ev.lightType = activeDropdownValues.get("light_type");

        if (activeEventParams.contains("unlocks_event") && activeDropdownValues.containsKey("unlocks_event")) {
            String val = activeDropdownValues.get("unlocks_event");
            // The dropdown shows "none" for no unlock target; it is stored as an empty string, the
            // form that populateActiveParams and getEventStringValue treat as unset.
            ev.unlocksEvent = val.equals("none") ? "" : val;
        }

        if (activeBoxes.containsKey("detection_range")) ev.detectionRange = safeParseFloat(activeBoxes.get("detection_range").getValue(), ev.detectionRange);
        if (activeBoxes.containsKey("activation_mobs")) ev.activationMobs = safeParseInt(activeBoxes.get("activation_mobs").getValue(), ev.activationMobs);
        if (activeBoxes.containsKey("deactivation_mobs")) ev.deactivationMobs = safeParseInt(activeBoxes.get("deactivation_mobs").getValue(), ev.deactivationMobs);
        if (activeBoxes.containsKey("max_health")) ev.maxHealth = safeParseFloat(activeBoxes.get("max_health").getValue(), ev.maxHealth);
        // Not parsed, so there is no fallback: the text is trimmed and inner spaces become
        // underscores, so " boss fight " becomes "boss_fight", and an empty box stores "".
        if (activeBoxes.containsKey("sync_group")) ev.syncGroup = activeBoxes.get("sync_group").getValue().trim().replace(" ", "_");
        if (activeBoxes.containsKey("min_wave")) ev.minWave = safeParseInt(activeBoxes.get("min_wave").getValue(), ev.minWave);
        if (activeBoxes.containsKey("max_wave")) ev.maxWave = safeParseInt(activeBoxes.get("max_wave").getValue(), ev.maxWave);

        if (activeEventParams.contains("status") && activeDropdownValues.containsKey("status")) ev.raidStatus = activeDropdownValues.get("status");

        // Maps the label to 0, 1 or 2; any other label leaves requireFov as it was.
        // getEventStringValue performs the reverse mapping.
        if (activeEventParams.contains("require_fov") && activeDropdownValues.containsKey("require_fov")) {
            String val = activeDropdownValues.get("require_fov");
            if (val.equals("Disabled")) ev.requireFov = 0;
            else if (val.equals("Spotted")) ev.requireFov = 1;
            else if (val.equals("Constant")) ev.requireFov = 2;
        }

        // Each list box clears its list first and then refills it from comma-separated text.
        // Entries are trimmed and blanks dropped, so "a, ,b" yields ["a", "b"], and a blank box
        // leaves the list empty. This matches the ", " join in getEventStringValue, so showing and
        // then saving unchanged text gives back the same list.
        if (activeBoxes.containsKey("resource_name")) { ev.triggerResources.clear(); String raw = activeBoxes.get("resource_name").getValue(); if (!raw.trim().isEmpty()) ev.triggerResources.addAll(Arrays.stream(raw.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList()); }
        // A blank slots box leaves an empty list rather than ["any"]; populateActiveParams treats
        // both as unset.
        if (activeBoxes.containsKey("target_slots")) { ev.targetSlots.clear(); String raw = activeBoxes.get("target_slots").getValue(); if (!raw.trim().isEmpty()) ev.targetSlots.addAll(Arrays.stream(raw.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList()); }
        if (activeBoxes.containsKey("attacker_name")) { ev.attackerNames.clear(); String raw = activeBoxes.get("attacker_name").getValue(); if (!raw.trim().isEmpty()) ev.attackerNames.addAll(Arrays.stream(raw.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList()); }
        if (activeBoxes.containsKey("nbt_match")) { ev.rawNbtMatches.clear(); String raw = activeBoxes.get("nbt_match").getValue(); if (!raw.trim().isEmpty()) ev.rawNbtMatches.addAll(Arrays.stream(raw.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList()); }

        // Same clear-then-refill pattern. An empty blacklist is also what populateActiveParams
        // treats as unset, whatever the global blacklist holds.
        if (activeBoxes.containsKey("gui_muffling_blacklist")) { ev.guiMufflingBlacklist.clear(); String raw = activeBoxes.get("gui_muffling_blacklist").getValue(); if (!raw.trim().isEmpty()) ev.guiMufflingBlacklist.addAll(Arrays.stream(raw.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList()); }
        if (activeBoxes.containsKey("mob_blacklist")) { ev.mobBlacklist.clear(); String raw = activeBoxes.get("mob_blacklist").getValue(); if (!raw.trim().isEmpty()) ev.mobBlacklist.addAll(Arrays.stream(raw.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList()); }

        if (activeBoxes.containsKey("health_override_threshold")) ev.healthOverrideThreshold = safeParseFloat(activeBoxes.get("health_override_threshold").getValue(), ev.healthOverrideThreshold);
        if (activeBoxes.containsKey("min_hitbox_width")) ev.minHitboxWidth = safeParseFloat(activeBoxes.get("min_hitbox_width").getValue(), ev.minHitboxWidth);

        // The join-delay bounds are only reread while the chance box is shown. If the min or max
        // box is absent, "0:00" is passed to parseSingleCooldown with the current value as
        // fallback.
        if (activeBoxes.containsKey("join_delay_chance")) {
            ev.joinDelayChance = safeParseFloat(activeBoxes.get("join_delay_chance").getValue(), ev.joinDelayChance);
            ev.joinDelayMin = MusicConfigManager.parseSingleCooldown(activeBoxes.containsKey("join_delay_min") ? activeBoxes.get("join_delay_min").getValue() : "0:00", ev.joinDelayMin);
            ev.joinDelayMax = MusicConfigManager.parseSingleCooldown(activeBoxes.containsKey("join_delay_max") ? activeBoxes.get("join_delay_max").getValue() : "0:00", ev.joinDelayMax);
        }
        // The LINKED AUDIOS box lists track ids: listed tracks target this event, unlisted ones stop targeting it.
        if (activeBoxes.containsKey("linked_audios")) { List<String> linked = Arrays.stream(activeBoxes.get("linked_audios").getValue().split(",")).map(String::trim).toList(); for (AudioTrack t : MusicConfigManager.LOADED_TRACKS) { if (!linked.contains(t.trackId)) t.targetEvents.remove(selectedEventName); else if (!t.targetEvents.contains(selectedEventName)) t.targetEvents.add(selectedEventName); } }
    }

    /**
     * Rebuilds both collections from scratch, so anything the panel had added to them before the
     * call is lost. A parameter is listed when its field differs from its default, either a
     * MusicConfigManager uni* value or a fixed value such as 0, -1.0f, "total" or "any". Floats
     * are compared with exact !=: with a global fade-in of 2.0f, an event fade-in of 2.0 is unset
     * while 2.01 is listed. Only dropdown parameters get an entry in activeDropdownValues, seeded
     * from the event's current value.
     */
    public static void populateActiveParams(MusicEvent ev, List<String> activeEventParams, Map<String, String> activeDropdownValues) {
        activeEventParams.clear(); activeDropdownValues.clear();
        if (ev.priority != 0) activeEventParams.add("priority");
        if (ev.fadeIn != MusicConfigManager.uniFadeIn) activeEventParams.add("fade_in");
        if (ev.fadeOut != MusicConfigManager.uniFadeOut) activeEventParams.add("fade_out");
        if (ev.persistence != MusicConfigManager.uniPersistence) activeEventParams.add("persistence");
        // The cooldown counts as set if either end of the min/max pair differs from the global
        // pair.
        if (ev.timeBetweenAudio != MusicConfigManager.uniTimeBetween || ev.timeBetweenAudioMax != MusicConfigManager.uniTimeBetweenMax) activeEventParams.add("time_between_audio");
        if (ev.eventDelay != 0.0f) activeEventParams.add("event_delay");
        if (ev.guiMuffling != MusicConfigManager.uniGuiMuffling) activeEventParams.add("gui_muffling");
        // Dropdown parameters also copy their value into activeDropdownValues, which save reads
        // back. jukebox_behavior, light_type, unlocks_event, status and require_fov are seeded
        // this way.
        if (!ev.jukeboxBehavior.equals(MusicConfigManager.uniJukeboxBehavior)) { activeEventParams.add("jukebox_behavior"); activeDropdownValues.put("jukebox_behavior", ev.jukeboxBehavior); }

        if (ev.pauseVolumeMultiplier != MusicConfigManager.uniPauseVolumeMultiplier) activeEventParams.add("pause_volume_multiplier");

        if (ev.mufflingWhenPaused != MusicConfigManager.uniMufflingWhenPaused) activeEventParams.add("muffling_when_paused");
        if (ev.underwaterMuffling != MusicConfigManager.uniUnderwaterMuffling) activeEventParams.add("underwater_muffling");
        if (ev.guiMufflingDelay != MusicConfigManager.uniGuiMufflingDelay) activeEventParams.add("gui_muffling_delay");
        // These flags are compared with the global flag rather than with false, so a flag that is
        // false while the global one is true is still listed.
        if (ev.playWhenPaused != MusicConfigManager.uniPlayWhenPaused) activeEventParams.add("play_when_paused");
        if (ev.rememberTrack != MusicConfigManager.uniRememberTrack) activeEventParams.add("remember_track");
        if (ev.resumeFromTimestamp != MusicConfigManager.uniResumeTime) activeEventParams.add("resume_from_timestamp");
        if (ev.seamlessHandoff != MusicConfigManager.uniSeamlessHandoff) activeEventParams.add("seamless_handoff");
        if (ev.hardInterrupt != MusicConfigManager.uniHardInterrupt) activeEventParams.add("hard_interrupt");

        // These sentinel bounds, like -1 and 16 for light and 999 for max wave below, are the same
        // literals that resetEventParamToDefault and wipeToHiddenDefaults write, so the three
        // places must change together.
        if (ev.minX != -999999.0f) activeEventParams.add("min_x");
        if (ev.maxX != 999999.0f) activeEventParams.add("max_x");
        if (ev.minY != -999999.0f) activeEventParams.add("min_y");
        if (ev.maxY != 999999.0f) activeEventParams.add("max_y");
        if (ev.minZ != -999999.0f) activeEventParams.add("min_z");
        if (ev.maxZ != 999999.0f) activeEventParams.add("max_z");

        if (ev.minLight != -1) activeEventParams.add("min_light");
        if (ev.maxLight != 16) activeEventParams.add("max_light");
        if (!ev.lightType.equals("total")) { activeEventParams.add("light_type"); activeDropdownValues.put("light_type", ev.lightType); }
        // From here on, flags count as set only when true; their on/off state is read later
        // through getEventBoolean.
        if (ev.requireUnderwater) activeEventParams.add("require_underwater");

        if (ev.startsLocked) activeEventParams.add("locked");
        if (ev.relockWhenInactive) activeEventParams.add("relock_when_inactive");
        if (!ev.unlocksEvent.isEmpty()) { activeEventParams.add("unlocks_event"); activeDropdownValues.put("unlocks_event", ev.unlocksEvent); }
        if (ev.detectionRange != -1.0f) activeEventParams.add("detection_range");
        if (ev.activationMobs != 0) activeEventParams.add("activation_mobs");
        if (ev.deactivationMobs != 0) activeEventParams.add("deactivation_mobs");
        if (ev.maxHealth != 0.0f) activeEventParams.add("max_health");
        if (ev.mobTargeting) activeEventParams.add("mob_targeting");
        // An empty sync group is unset; clearing the box in save stores "" and so makes the group
        // unset again.
        if (!ev.syncGroup.isEmpty()) activeEventParams.add("sync_group");
        if (ev.isDead) activeEventParams.add("is_dead");
        if (ev.minWave != 0) activeEventParams.add("min_wave");
        if (ev.maxWave != 999) activeEventParams.add("max_wave");
        if (!ev.raidStatus.equals("any")) { activeEventParams.add("status"); activeDropdownValues.put("status", ev.raidStatus); }

        if (ev.strictBoundingBox) activeEventParams.add("strict_bounding_box");

        // Trigger resources, and further down the name and NBT lists, count as set whenever they
        // are non-empty; unlike the blacklists they have no global list to match.
        if (!ev.triggerResources.isEmpty()) activeEventParams.add("resource_name");
        if (ev.requireAllResources) activeEventParams.add("require_all_resources");

        // Slots are unset when the list is null, empty, or exactly ["any"], the value that
        // resetEventParamToDefault writes. ["any", "head"] still counts as set.
        if (ev.targetSlots != null && !ev.targetSlots.isEmpty() && !(ev.targetSlots.size() == 1 && ev.targetSlots.get(0).equals("any"))) {
            activeEventParams.add("target_slots");
        }

        if (!ev.attackerNames.isEmpty()) activeEventParams.add("attacker_name");
        if (!ev.rawNbtMatches.isEmpty()) activeEventParams.add("nbt_match");

        // A non-empty blacklist equal to the global one is treated as unset, as is an empty one.
        if (!ev.guiMufflingBlacklist.isEmpty() && !ev.guiMufflingBlacklist.equals(MusicConfigManager.uniGuiMufflingBlacklist)) activeEventParams.add("gui_muffling_blacklist");
        if (!ev.mobBlacklist.isEmpty() && !ev.mobBlacklist.equals(MusicConfigManager.uniMobBlacklist)) activeEventParams.add("mob_blacklist");
        if (ev.healthOverrideThreshold != 0.0f) activeEventParams.add("health_override_threshold");
        // The hitbox width is listed only for events whose triggerType is "mobs", and only when it
        // is non-zero and differs from the global value. For other trigger types it is never
        // listed, even if set.
        if ("mobs".equals(ev.triggerType) && ev.minHitboxWidth != 0.0f && ev.minHitboxWidth != MusicConfigManager.uniMinHitboxWidth) activeEventParams.add("min_hitbox_width");
        // Listed under the single key "join_delay" once the chance is above zero;
        // resetEventParamToDefault clears the chance and both bounds under that same key.
        if (ev.joinDelayChance > 0.0f) activeEventParams.add("join_delay");
        // Only 1 and 2 get a dropdown label. Any other positive value is listed with no dropdown
        // entry, so save skips it until a label is chosen.
        if (ev.requireFov > 0) {
            activeEventParams.add("require_fov");
            if (ev.requireFov == 1) activeDropdownValues.put("require_fov", "Spotted");
            else if (ev.requireFov == 2) activeDropdownValues.put("require_fov", "Constant");
        }
    }

    /**
     * Returns the text to show for one parameter. Numbers use String.valueOf, so 2.5f becomes
     * "2.5" and the sentinel -999999.0f becomes "-999999.0", which safeParseFloat reads back
     * unchanged. Lists are joined with ", ", which save splits on "," and trims. Any key not
     * matched here returns "", including the boolean parameters, which go through getEventBoolean.
     */
    public static String getEventStringValue(MusicEvent ev, String param) {
        if (param.equals("priority")) return String.valueOf(ev.priority);
        if (param.equals("fade_in")) return String.valueOf(ev.fadeIn);
        if (param.equals("fade_out")) return String.valueOf(ev.fadeOut);
        if (param.equals("persistence")) return String.valueOf(ev.persistence);
        // formatCooldownForGui renders the min/max pair as one string, and save parses it back
        // with parseCooldownRaw.
        if (param.equals("time_between_audio")) return MusicConfigManager.formatCooldownForGui(ev.timeBetweenAudio, ev.timeBetweenAudioMax);
        if (param.equals("event_delay")) return String.valueOf(ev.eventDelay);
        if (param.equals("gui_muffling")) return String.valueOf(ev.guiMuffling);
        if (param.equals("jukebox_behavior")) return ev.jukeboxBehavior;
        if (param.equals("pause_volume_multiplier")) return String.valueOf(ev.pauseVolumeMultiplier);
        if (param.equals("muffling_when_paused")) return String.valueOf(ev.mufflingWhenPaused);
        if (param.equals("underwater_muffling")) return String.valueOf(ev.underwaterMuffling);
        if (param.equals("gui_muffling_delay")) return String.valueOf(ev.guiMufflingDelay);
        if (param.equals("min_x")) return String.valueOf(ev.minX);
        if (param.equals("max_x")) return String.valueOf(ev.maxX);
        if (param.equals("min_y")) return String.valueOf(ev.minY);
        if (param.equals("max_y")) return String.valueOf(ev.maxY);
        if (param.equals("min_z")) return String.valueOf(ev.minZ);
        if (param.equals("max_z")) return String.valueOf(ev.maxZ);
        if (param.equals("min_light")) return String.valueOf(ev.minLight);
        if (param.equals("max_light")) return String.valueOf(ev.maxLight);
        if (param.equals("light_type")) return ev.lightType;
        // Reverse of save: an empty unlock target is shown as "none".
        if (param.equals("unlocks_event")) return ev.unlocksEvent.isEmpty() ? "none" : ev.unlocksEvent;
        if (param.equals("detection_range")) return String.valueOf(ev.detectionRange);
        if (param.equals("activation_mobs")) return String.valueOf(ev.activationMobs);
        if (param.equals("deactivation_mobs")) return String.valueOf(ev.deactivationMobs);
        if (param.equals("max_health")) return String.valueOf(ev.maxHealth);
        if (param.equals("sync_group")) return ev.syncGroup;
        if (param.equals("min_wave")) return String.valueOf(ev.minWave);
        if (param.equals("max_wave")) return String.valueOf(ev.maxWave);
        if (param.equals("status")) return ev.raidStatus;
        // A null slot list is shown as "any"; an empty one becomes "".
        if (param.equals("target_slots")) return ev.targetSlots != null ? String.join(", ", ev.targetSlots) : "any";
        if (param.equals("attacker_name")) return String.join(", ", ev.attackerNames);

        // Any value other than 1 or 2, including 0, is shown as "Disabled".
        if (param.equals("require_fov")) {
            if (ev.requireFov == 1) return "Spotted";
            if (ev.requireFov == 2) return "Constant";
            return "Disabled";
        }

        if (param.equals("nbt_match")) return String.join(", ", ev.rawNbtMatches);
        if (param.equals("health_override_threshold")) return String.valueOf(ev.healthOverrideThreshold);
        if (param.equals("min_hitbox_width")) return String.valueOf(ev.minHitboxWidth);
        return "";
    }

    /**
     * Returns the stored flag for a toggle parameter and false for any other key, so a mistyped
     * key reads as off instead of failing.
     */
    public static boolean getEventBoolean(MusicEvent ev, String param) {
        if (param.equals("play_when_paused")) return ev.playWhenPaused;
        if (param.equals("remember_track")) return ev.rememberTrack;
        if (param.equals("resume_from_timestamp")) return ev.resumeFromTimestamp;
        if (param.equals("seamless_handoff")) return ev.seamlessHandoff;
        if (param.equals("hard_interrupt")) return ev.hardInterrupt;
        if (param.equals("require_underwater")) return ev.requireUnderwater;
        if (param.equals("locked")) return ev.startsLocked;
        if (param.equals("relock_when_inactive")) return ev.relockWhenInactive;
        if (param.equals("mob_targeting")) return ev.mobTargeting;
        if (param.equals("is_dead")) return ev.isDead;
        if (param.equals("strict_bounding_box")) return ev.strictBoundingBox;
        if (param.equals("require_all_resources")) return ev.requireAllResources;
        return false;
    }

    /**
     * Flips the named flag in place. The checks are separate ifs, but the keys are distinct, so at
     * most one flag changes per call and an unknown key changes nothing. Calling it twice with the
     * same key restores the original value.
     */
    public static void toggleEventBoolean(MusicEvent ev, String param) {
        if (param.equals("play_when_paused")) ev.playWhenPaused = !ev.playWhenPaused;
        if (param.equals("remember_track")) ev.rememberTrack = !ev.rememberTrack;
        if (param.equals("resume_from_timestamp")) ev.resumeFromTimestamp = !ev.resumeFromTimestamp;
        if (param.equals("seamless_handoff")) ev.seamlessHandoff = !ev.seamlessHandoff;
        if (param.equals("hard_interrupt")) ev.hardInterrupt = !ev.hardInterrupt;
        if (param.equals("require_underwater")) ev.requireUnderwater = !ev.requireUnderwater;
        if (param.equals("locked")) ev.startsLocked = !ev.startsLocked;
        if (param.equals("relock_when_inactive")) ev.relockWhenInactive = !ev.relockWhenInactive;
        if (param.equals("mob_targeting")) ev.mobTargeting = !ev.mobTargeting;
        if (param.equals("is_dead")) ev.isDead = !ev.isDead;
        if (param.equals("strict_bounding_box")) ev.strictBoundingBox = !ev.strictBoundingBox;
        if (param.equals("require_all_resources")) ev.requireAllResources = !ev.requireAllResources;
    }

    /**
     * Resets one parameter to the value populateActiveParams tests against, so that parameter is
     * no longer listed the next time the active list is rebuilt. Each key touches only its own
     * fields, and an unknown key leaves the event untouched.
     */
    public static void resetEventParamToDefault(MusicEvent ev, String param) {
        if (param.equals("attacker_name")) ev.attackerNames.clear();
        if (param.equals("priority")) ev.priority = 0;
        if (param.equals("fade_in")) ev.fadeIn = MusicConfigManager.uniFadeIn;
        if (param.equals("fade_out")) ev.fadeOut = MusicConfigManager.uniFadeOut;
        if (param.equals("persistence")) ev.persistence = MusicConfigManager.uniPersistence;
        if (param.equals("time_between_audio")) { ev.timeBetweenAudio = MusicConfigManager.uniTimeBetween; ev.timeBetweenAudioMax = MusicConfigManager.uniTimeBetweenMax; }
        if (param.equals("event_delay")) ev.eventDelay = 0.0f;
        if (param.equals("gui_muffling")) ev.guiMuffling = MusicConfigManager.uniGuiMuffling;
        if (param.equals("jukebox_behavior")) ev.jukeboxBehavior = MusicConfigManager.uniJukeboxBehavior;
        if (param.equals("pause_volume_multiplier")) ev.pauseVolumeMultiplier = MusicConfigManager.uniPauseVolumeMultiplier;
        if (param.equals("muffling_when_paused")) ev.mufflingWhenPaused = MusicConfigManager.uniMufflingWhenPaused;
        if (param.equals("underwater_muffling")) ev.underwaterMuffling = MusicConfigManager.uniUnderwaterMuffling;
        if (param.equals("gui_muffling_delay")) ev.guiMufflingDelay = MusicConfigManager.uniGuiMufflingDelay;
        if (param.equals("play_when_paused")) ev.playWhenPaused = MusicConfigManager.uniPlayWhenPaused;
        if (param.equals("remember_track")) ev.rememberTrack = MusicConfigManager.uniRememberTrack;
        if (param.equals("resume_from_timestamp")) ev.resumeFromTimestamp = MusicConfigManager.uniResumeTime;
        if (param.equals("seamless_handoff")) ev.seamlessHandoff = MusicConfigManager.uniSeamlessHandoff;
        if (param.equals("hard_interrupt")) ev.hardInterrupt = MusicConfigManager.uniHardInterrupt;
        if (param.equals("min_x")) ev.minX = -999999.0f;
        if (param.equals("max_x")) ev.maxX = 999999.0f;
        if (param.equals("min_y")) ev.minY = -999999.0f;
        if (param.equals("max_y")) ev.maxY = 999999.0f;
        if (param.equals("min_z")) ev.minZ = -999999.0f;
        if (param.equals("max_z")) ev.maxZ = 999999.0f;
        if (param.equals("min_light")) ev.minLight = -1;
        if (param.equals("max_light")) ev.maxLight = 16;
        if (param.equals("light_type")) ev.lightType = "total";
        if (param.equals("require_underwater")) ev.requireUnderwater = false;
        if (param.equals("locked")) ev.startsLocked = false;
        if (param.equals("relock_when_inactive")) ev.relockWhenInactive = false;
        if (param.equals("unlocks_event")) ev.unlocksEvent = "";
        if (param.equals("detection_range")) ev.detectionRange = -1.0f;
        if (param.equals("activation_mobs")) ev.activationMobs = 0;
        if (param.equals("deactivation_mobs")) ev.deactivationMobs = 0;
        if (param.equals("max_health")) ev.maxHealth = 0.0f;
        if (param.equals("mob_targeting")) ev.mobTargeting = false;
        if (param.equals("sync_group")) ev.syncGroup = "";
        if (param.equals("is_dead")) ev.isDead = false;
        if (param.equals("min_wave")) ev.minWave = 0;
        if (param.equals("max_wave")) ev.maxWave = 999;
        if (param.equals("status")) ev.raidStatus = "any";
        if (param.equals("strict_bounding_box")) ev.strictBoundingBox = false;
        if (param.equals("resource_name")) ev.triggerResources.clear();
        if (param.equals("nbt_match")) ev.rawNbtMatches.clear();
        if (param.equals("require_all_resources")) ev.requireAllResources = false;
        // Slots are reset to the single entry "any" rather than to an empty list. Both count as
        // unset, and getEventStringValue shows this form as "any".
        if (param.equals("target_slots")) { ev.targetSlots.clear(); ev.targetSlots.add("any"); }
        // Blacklists are emptied, not copied from the global lists; populateActiveParams treats an
        // empty list as unset either way.
        if (param.equals("gui_muffling_blacklist")) ev.guiMufflingBlacklist.clear();
        if (param.equals("mob_blacklist")) ev.mobBlacklist.clear();
        if (param.equals("health_override_threshold")) ev.healthOverrideThreshold = 0.0f;
        if (param.equals("min_hitbox_width")) ev.minHitboxWidth = 0.0f;
        // The join-delay chance and both bounds are cleared together under the one "join_delay"
        // key.
        if (param.equals("join_delay")) { ev.joinDelayChance = 0.0f; ev.joinDelayMin = 0.0f; ev.joinDelayMax = 0.0f; }
        if (param.equals("require_fov")) ev.requireFov = 0;
    }

    /**
     * Applies every single-parameter reset at once, leaving each field at the value
     * populateActiveParams treats as unset. It also zeroes minStatisticValue, which no other
     * method here reads or resets. The uni* defaults are read at call time, so later changes to
     * those globals make these fields count as set again. Track links in LOADED_TRACKS and the
     * event's triggerType are not touched.
     */
    public static void wipeToHiddenDefaults(MusicEvent ev) {
        ev.priority = 0; ev.eventDelay = 0.0f;
        ev.fadeIn = MusicConfigManager.uniFadeIn; ev.fadeOut = MusicConfigManager.uniFadeOut; ev.persistence = MusicConfigManager.uniPersistence;
        ev.timeBetweenAudio = MusicConfigManager.uniTimeBetween; ev.timeBetweenAudioMax = MusicConfigManager.uniTimeBetweenMax;
        ev.guiMuffling = MusicConfigManager.uniGuiMuffling; ev.jukeboxBehavior = MusicConfigManager.uniJukeboxBehavior;
        ev.pauseVolumeMultiplier = MusicConfigManager.uniPauseVolumeMultiplier;
        ev.mufflingWhenPaused = MusicConfigManager.uniMufflingWhenPaused;
        ev.underwaterMuffling = MusicConfigManager.uniUnderwaterMuffling;
        ev.guiMufflingDelay = MusicConfigManager.uniGuiMufflingDelay;
        ev.playWhenPaused = MusicConfigManager.uniPlayWhenPaused;
        ev.rememberTrack = MusicConfigManager.uniRememberTrack;
        ev.resumeFromTimestamp = MusicConfigManager.uniResumeTime;
        ev.seamlessHandoff = MusicConfigManager.uniSeamlessHandoff;
        ev.hardInterrupt = MusicConfigManager.uniHardInterrupt;
        ev.minX = -999999.0f; ev.maxX = 999999.0f; ev.minY = -999999.0f; ev.maxY = 999999.0f; ev.minZ = -999999.0f; ev.maxZ = 999999.0f;
        ev.minLight = -1; ev.maxLight = 16; ev.lightType = "total"; ev.requireUnderwater = false;
        ev.startsLocked = false; ev.relockWhenInactive = false; ev.unlocksEvent = "";
        ev.detectionRange = -1.0f; ev.activationMobs = 0; ev.deactivationMobs = 0; ev.maxHealth = 0.0f; ev.mobTargeting = false; ev.syncGroup = "";
        ev.isDead = false; ev.minWave = 0; ev.maxWave = 999; ev.raidStatus = "any";
        ev.strictBoundingBox = false; ev.minStatisticValue = 0;
        ev.triggerResources.clear(); ev.attackerNames.clear(); ev.rawNbtMatches.clear();
        ev.requireAllResources = false;
        ev.targetSlots.clear(); ev.targetSlots.add("any");
        ev.guiMufflingBlacklist.clear(); ev.mobBlacklist.clear();
        ev.healthOverrideThreshold = 0.0f; ev.minHitboxWidth = 0.0f;
        ev.requireFov = 0;
        ev.joinDelayChance = 0.0f; ev.joinDelayMin = 0.0f; ev.joinDelayMax = 0.0f;
    }

    /**
     * Trims the text and turns a comma into a decimal point, so "0,5" parses as 0.5, while "1,000"
     * becomes "1.000", which is 1.0. Null, blank or unparsable text returns the fallback.
     * Float.parseFloat also accepts forms such as "NaN" and "1e3", which are stored as given.
     */
    private static float safeParseFloat(String str, float fallback) { try { if (str == null) return fallback; str = str.trim().replace(",", "."); if (str.isEmpty()) return fallback; return Float.parseFloat(str); } catch (Exception e) { return fallback; } }
    /**
     * Unlike safeParseFloat it neither trims nor converts commas, so " 5" and "5.0" both fail to
     * parse and return the fallback. The same goes for null and for any number outside the int
     * range.
     */
    private static int safeParseInt(String str, int fallback) { try { return Integer.parseInt(str); } catch (Exception e) { return fallback; } }
}
