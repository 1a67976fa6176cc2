/*
 * Static tables and lookups that say which configuration parameters each music-event trigger type
 * accepts and how an editor should show each one. getAvailableParamsForEvent builds a per-type
 * list in three stages: a shared base, then type-specific additions, then trailing lock and sync
 * entries. The is* predicates sort a parameter name into dropdown, boolean or wide text field.
 * getOptionsForParam supplies dropdown choices, and reads MusicConfigManager.LOADED_EVENTS live
 * for unlocks_event, so its result depends on which events are loaded when it is called.
 * Description text is word-wrapped into short lines for display.
 */
package com.telrivio.music_events.config;

import com.telrivio.music_events.audio.MusicEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Only static members, so every lookup here is a pure function of its argument, except the
 * unlocks_event options, which read the loaded event map.
 */
public class MusicParameterRegistry {

    /**
     * Twenty trigger type names. "main_menu" has no branch in getAvailableParamsForEvent, so it
     * gets only the base and trailing parameters.
     */
    public static final String[] TRIGGER_TYPES = {
            "mobs", "kill", "time", "biomes", "dimensions", "weather", "zones", "structure", "player", "effect", "inventory", "riding",
            "gui", "main_menu", "pvp", "raid", "gamemode", "difficulty", "advancement", "statistic"
    };

    /**
     * This set differs from the per-event base list. It adds interruptible, interrupt_whitelist,
     * the cooldown_group pair, mob_blacklist, min_hitbox_width and server_nbt_sync, and lacks
     * priority, event_delay and hard_interrupt. mob_blacklist and min_hitbox_width also appear in
     * the mobs list.
     */
    public static final List<String> UNIVERSAL_PARAMS = Arrays.asList(
            "fade_in", "fade_out", "persistence", "time_between_audio",
            "muffling_when_paused", "underwater_muffling", "gui_muffling",
            "pause_volume_multiplier", "play_when_paused", "interruptible", "jukebox_behavior",
            "remember_track", "resume_from_timestamp", "seamless_handoff",
            "interrupt_whitelist", "cooldown_group_time", "cooldown_group_events",
            "gui_muffling_delay", "gui_muffling_blacklist", "mob_blacklist", "min_hitbox_width", "server_nbt_sync"
    );

    /**
     * Returns a new mutable list on each call, in display order: 18 base names, the type's
     * additions, then four trailing names. An unrecognised type gets 22 entries. For example,
     * "biomes" gets 18 + resource_name + join_delay + 4 = 24. A null type throws
     * NullPointerException at the first equals call.
     */
    public static List<String> getAvailableParamsForEvent(String type) {
        // The copy into an ArrayList is required because the list from Arrays.asList is
        // fixed-size, and the later add and addAll calls would throw
        // UnsupportedOperationException.
        List<String> list = new ArrayList<>(Arrays.asList("priority", "fade_in", "fade_out", "persistence", "time_between_audio", "event_delay", "gui_muffling", "pause_volume_multiplier", "muffling_when_paused", "underwater_muffling", "play_when_paused", "remember_track", "resume_from_timestamp", "seamless_handoff", "hard_interrupt", "gui_muffling_delay", "gui_muffling_blacklist", "jukebox_behavior"));

        // These are independent ifs rather than else-if, so one type may match several lines. Only
        // "biomes" does, picking up both resource_name and join_delay, in that order.
        if (type.equals("mobs")) list.addAll(Arrays.asList("resource_name", "nbt_match", "mob_blacklist", "min_hitbox_width", "health_override_threshold", "detection_range", "activation_mobs", "deactivation_mobs", "max_health", "mob_targeting", "require_fov"));
        if (type.equals("kill")) list.addAll(Arrays.asList("resource_name", "attacker_name", "nbt_match", "detection_range", "require_fov"));
        if (type.equals("effect")) list.addAll(Arrays.asList("resource_name"));
        if (type.equals("inventory")) list.addAll(Arrays.asList("resource_name", "target_slots", "require_all_resources"));

        // Types whose only addition is resource_name. Types with a longer list add resource_name
        // in their own line, and zones, raid, player and main_menu never get it.
        if (type.equals("gui") || type.equals("time") || type.equals("biomes") || type.equals("dimensions") || type.equals("weather") || type.equals("riding") || type.equals("gamemode") || type.equals("difficulty") || type.equals("advancement") || type.equals("pvp")) list.add("resource_name");
        // Runs after the resource_name line, so join_delay follows resource_name for biomes.
        if (type.equals("biomes")) list.add("join_delay");

        if (type.equals("structure")) list.addAll(Arrays.asList("resource_name", "strict_bounding_box"));
        // min_y and max_y are also offered by zones below. max_health and nbt_match are shared
        // with mobs. The descriptions are keyed by name only, so each name gets the same text
        // whatever the type.
        if (type.equals("player")) list.addAll(Arrays.asList("is_dead", "max_health", "min_y", "max_y", "min_light", "max_light", "light_type", "require_underwater", "nbt_match"));
        // The six axis bounds are listed in min/max pairs per axis rather than grouped by min and
        // max.
        if (type.equals("zones")) list.addAll(Arrays.asList("min_x", "max_x", "min_y", "max_y", "min_z", "max_z"));
        if (type.equals("raid")) list.addAll(Arrays.asList("min_wave", "max_wave", "status"));
        if (type.equals("statistic")) list.addAll(Arrays.asList("resource_name", "require_all_resources"));

        // Appended for every type, including unknown ones, so lock and sync settings always come
        // last.
        list.addAll(Arrays.asList("locked", "unlocks_event", "relock_when_inactive", "sync_group"));
        return list;
    }

    /**
     * Each name listed here needs a branch in getOptionsForParam, otherwise the dropdown receives
     * the empty fallback list.
     */
    public static boolean isDropdownParam(String param) {
        return param.equals("light_type") || param.equals("status") || param.equals("slot") || param.equals("require_fov") || param.equals("jukebox_behavior") || param.equals("unlocks_event");
    }

    /**
     * Most branches return fixed lists from Arrays.asList, which callers cannot add to. An unknown
     * name returns a new empty list, never null.
     */
    public static List<String> getOptionsForParam(String param) {
        if (param.equals("status")) return Arrays.asList("ongoing", "victory", "loss", "stopped");
        if (param.equals("light_type")) return Arrays.asList("total", "sky", "block");
        if (param.equals("slot")) return Arrays.asList("any", "mainhand", "offhand", "head", "chest", "legs", "feet");
        if (param.equals("require_fov")) return Arrays.asList("Disabled", "Spotted", "Constant");
        if (param.equals("jukebox_behavior")) return Arrays.asList("ignore", "pause", "muffle");
        if (param.equals("target_slots")) return Arrays.asList("any", "equipped", "mainhand", "offhand", "head", "chest", "legs", "feet");
        // Rebuilt on every call from the current LOADED_EVENTS, so newly loaded or removed events
        // show up at once. For example, if one loaded event named X starts locked, the result is
        // ["none", X]. Order after "none" follows the map's iteration order.
        if (param.equals("unlocks_event")) {
            List<String> lockedEvents = new ArrayList<>();
            lockedEvents.add("none");
            // Only events with startsLocked set are offered, since only those can be unlocked.
            for (MusicEvent ev : MusicConfigManager.LOADED_EVENTS.values()) if (ev.startsLocked) lockedEvents.add(ev.eventName);
            return lockedEvents;
        }
        return new ArrayList<>();
    }

    /**
     * Returns warning text for four trigger types and null for all others, so callers must check
     * for null. Switching on a null string throws NullPointerException.
     */
    public static String getServerWarningForTriggerType(String type) {
        switch (type) {
            case "structure":
                return "Requires server mod. Structure detection is server-side only — will not work in multiplayer without the mod on the server.";
            case "raid":
                return "Requires server mod. Raid tracking is server-side only — will not work in multiplayer without the mod on the server.";
            case "kill":
                return "Requires server mod. Kill detection relies on a server packet — will not work in multiplayer without the mod on the server.";
            case "player":
                return "Partial server dependency. nbt_match with server-synced keys requires the mod on the server. Vanilla NBT keys work client-side.";
            default:
                return null;
        }
    }

    /**
     * The constant-first equals makes a null param return null rather than throw.
     */
    public static String getServerWarningForParam(String param) {
        if ("server_nbt_sync".equals(param))
            return "Requires server mod. This parameter only functions when the mod is installed on the server.";
        return null;
    }

    /**
     * Booleans for the universal section. interruptible is a boolean only here, not in
     * isEventBoolean.
     */
    public static boolean isUniversalBoolean(String param) {
        return param.equals("play_when_paused") || param.equals("interruptible") || param.equals("remember_track") || param.equals("resume_from_timestamp") || param.equals("seamless_handoff");
    }

    /**
     * Booleans in event sections. This adds event-only switches such as hard_interrupt, locked and
     * require_all_resources to the shared four (play_when_paused, remember_track,
     * resume_from_timestamp and seamless_handoff).
     */
    public static boolean isEventBoolean(String param) {
        return param.equals("play_when_paused") || param.equals("remember_track") || param.equals("resume_from_timestamp") || param.equals("seamless_handoff") || param.equals("hard_interrupt") || param.equals("mob_targeting") || param.equals("is_dead") || param.equals("locked") || param.equals("relock_when_inactive") || param.equals("strict_bounding_box") || param.equals("require_underwater") || param.equals("require_all_resources");
    }

    /**
     * Names whose values are comma-separated lists or free text and need a wider input. "biomes"
     * here is the per-track filter parameter described below, not the trigger type.
     */
    public static boolean isWideBoxParam(String param) {
        return param.equals("resource_name") || param.equals("nbt_match") || param.equals("sync_group") || param.equals("interrupt_whitelist") || param.equals("cooldown_group_events") || param.equals("gui_muffling_blacklist") || param.equals("mob_blacklist") || param.equals("attacker_name") || param.equals("target_slots") || param.equals("server_nbt_sync") || param.equals("biomes");
    }

    /**
     * Independent ifs, each testing a distinct name, so at most one assignment fires. Track-level
     * names such as volume, weight and loop_start are covered even though no event list offers
     * them. An unknown name returns null rather than an empty list.
     */
    public static List<String> getParameterDescription(String param) {
        String desc = null;
        if (param.equals("play_when_paused")) desc = "Determines if the audio track is allowed to play while the game menu is paused.";
        if (param.equals("muffling_when_paused")) desc = "A muffling effect multiplier applied during game pauses.";
        if (param.equals("underwater_muffling")) desc = "A muffling effect multiplier applied when the player is submerged.";
        if (param.equals("gui_muffling")) desc = "A muffling effect multiplier applied when a GUI screen is active.";
        if (param.equals("gui_muffling_delay")) desc = "The delay (in ticks or seconds) before the GUI muffling effect takes place.";
        if (param.equals("gui_muffling_blacklist")) desc = "A comma-separated list of GUI classes that bypass the muffling effect. Use the mod's debug screen to know the GUI you're currently looking at.";
        if (param.equals("server_nbt_sync")) desc = "A comma-separated list of root NBT keys that the server should actively sync.";
        if (param.equals("pause_volume_multiplier")) desc = "A volume control multiplier applied when the game is paused.";
        if (param.equals("remember_track")) desc = "If enabled, the event remembers the last track it played before going inactive and will attempt to replay it.";
        if (param.equals("resume_from_timestamp")) desc = "If enabled, when an event reactivates, it bypasses the start of the audio file and resumes playback straight from the exact point it was paused at.";
        if (param.equals("seamless_handoff")) desc = "Enables smooth track transitions. If Event A transitions into Event B, the track will seamlessly continue playing.";
        if (param.equals("fade_in")) desc = "Specifies the audio volume transition duration (in seconds) when an event activates or deactivates.";
        if (param.equals("fade_out")) desc = "Specifies the audio volume transition duration (in seconds) when an event activates or deactivates.";
        if (param.equals("persistence")) desc = "Defines the duration (in seconds) the event will forcefully remain active after its activation requirements are no longer met.";

        // The text states the two accepted forms, plain seconds or an M:SS-M:SS range, so users
        // can see what the value parser is expected to take.
        if (param.equals("time_between_audio"))
            desc = "Cooldown before the event can trigger subsequent tracks. Accepts plain seconds (30.0) or a randomized range in M:SS-M:SS format (e.g. 0:30-5:00).";

        if (param.equals("event_delay")) desc = "Specifies the duration (in seconds) the event's conditions must be met continuously before the audio starts playing.";
        if (param.equals("jukebox_behavior")) desc = "Determines how tracks react to nearby vanilla jukeboxes playing music discs.";

        if (param.equals("cooldown_group_time")) desc = "Shared cooldown across events in cooldown_group_events. Accepts plain seconds (30.0) or a randomized range in M:SS-M:SS format (e.g. 1:00-10:00).";

        if (param.equals("cooldown_group_events")) desc = "Links track cooldowns across multiple distinct events.";
        if (param.equals("mob_blacklist")) desc = "A list of entity IDs that are prevented from activating the mobs events globally.";
        if (param.equals("min_hitbox_width")) desc = "Minimum bounding box width (in blocks) a mob must have to count toward this event. Useful for filtering out small size variants such as tiny slimes or magma cubes";
        if (param.equals("priority")) desc = "Integer value determining the playback hierarchy when multiple events are active simultaneously. Higher values take precedence.";
        if (param.equals("hard_interrupt")) desc = "Enforces immediate termination of the current audio track, bypassing and ignoring standard fade-out parameters.";
        if (param.equals("locked")) desc = "An event can be locked by default and only become active when another event calls its unlocks_event.";
        if (param.equals("unlocks_event")) desc = "State management parameters allowing sequential event activations.";
        if (param.equals("relock_when_inactive")) desc = "Relocks the event when it becomes inactive.";
        if (param.equals("sync_group")) desc = "Assigns events to a synchronized group to inherit the exact playback timestamp of the previously active track.";
        if (param.equals("resource_name")) desc = "Target entity IDs, item IDs, or specific tags/strings to monitor based on the event type.";
        if (param.equals("nbt_match")) desc = "Evaluates string-matched NBT properties the entity/player must possess. For server-side NBT properties, the root key must be added to server_nbt_sync in the Universal section.";
        if (param.equals("detection_range")) desc = "Radius extending around the player evaluating entity presence.";
        if (param.equals("activation_mobs")) desc = "The event activates only when this many or more matching entities are present.";
        if (param.equals("deactivation_mobs")) desc = "The event stops when the matching entities count drops to this amount or below.";
        if (param.equals("max_health")) desc = "Event activates only if the targeted matching entities possess health beneath this designated threshold. Uses % of max health (0.0–1.0).";
        if (param.equals("health_override_threshold")) desc = "Permits the event to instantly bypass the activation_mobs numeric threshold if even a single matching entity vastly exceeds this maximum health value.";
        if (param.equals("mob_targeting")) desc = "Restricts activation only to entities that are actively aggressive and targeting the player.";
        if (param.equals("require_fov")) desc = "Limits activation to entities currently within the player's line of sight.";
        if (param.equals("attacker_name")) desc = "The entity type required to deliver the final blow.";
        if (param.equals("target_slots")) desc = "Array designating valid inventory slots to check as a global fallback.";
        if (param.equals("require_all_resources")) desc = "If true, enforces possession of all sequentially listed items/stats simultaneously rather than any single item.";
        if (param.equals("is_dead")) desc = "Strict requirement for the player to be dead.";
        if (param.equals("min_y")) desc = "Vertical elevation constraint boundaries limiting where the event triggers.";
        if (param.equals("max_y")) desc = "Vertical elevation constraint boundaries limiting where the event triggers.";
        if (param.equals("min_x")) desc = "Establishes a permanent 3D geographic bounding box strictly enforcing coordinate-based activation.";
        if (param.equals("max_x")) desc = "Establishes a permanent 3D geographic bounding box strictly enforcing coordinate-based activation.";
        if (param.equals("min_z")) desc = "Establishes a permanent 3D geographic bounding box strictly enforcing coordinate-based activation.";
        if (param.equals("max_z")) desc = "Establishes a permanent 3D geographic bounding box strictly enforcing coordinate-based activation.";
        if (param.equals("min_light")) desc = "Bounds checking environmental light exposure based on the chosen emission source.";
        if (param.equals("max_light")) desc = "Bounds checking environmental light exposure based on the chosen emission source.";
        if (param.equals("light_type")) desc = "The light emission source (sky, block, total) to check.";
        if (param.equals("require_underwater")) desc = "Forces a direct liquid submersion check.";
        if (param.equals("min_wave")) desc = "Enforces lower bounds on the active pillager raid wave levels.";
        if (param.equals("max_wave")) desc = "Enforces upper bounds on the active pillager raid wave levels.";
        if (param.equals("status")) desc = "Verifies a specific raid progression state.";
        if (param.equals("strict_bounding_box")) desc = "Check if player is strictly within structure bounding box.";

        if (param.equals("biomes")) desc = "Biome filter for this track entry. When set, the track only enters the selection pool when the player is in one of these biomes. Accepts biome IDs (minecraft:forest) and biome tags (#minecraft:is_forest). Comma-separated. Works on any event type.";

        if (param.equals("volume")) desc = "Multiplier for the audio track's volume level.";
        if (param.equals("weight")) desc = "Determines the playback probability when an event has multiple registered audio tracks. Higher weights drastically increase the chance of selection. Default: 100.";
        if (param.equals("require_all_events")) desc = "Controls conditional playback using target_events. 1 (Locked Until): the track joins the pool only when all listed target_events are simultaneously active. 2 (Takes Over): the track exclusively takes over the entire playlist when all listed target_events are active, blocking all other tracks.";
        if (param.equals("target_events")) desc = "Defines a specific list of events to which the track belongs and checks for activation.";
        if (param.equals("upgrade_delay")) desc = "Delay for dynamic track upgrades.";
        if (param.equals("upgrade_fade_in")) desc = "Fade-in duration for dynamic track upgrades.";
        if (param.equals("upgrade_fade_out")) desc = "Fade-out duration for dynamic track upgrades.";
        if (param.equals("start_time")) desc = "Dictates the timestamp (in seconds) where the track playback initiates.";
        if (param.equals("end_time")) desc = "Stops the track and triggers the next event cycle when playback reaches this timestamp. Overrides loop_end.";

        // The key is start_x, while the text describes a repeat count.
        if (param.equals("start_x")) desc = "Configures repetition. The track will repeat exactly this many times before completing. -1 for infinite.";

        if (param.equals("loop_start")) desc = "Creates an isolated internal playback loop. Teleports from loop_end to loop_start.";
        if (param.equals("loop_end")) desc = "Creates an isolated internal playback loop. Teleports from loop_end to loop_start.";
        if (param.equals("play_once")) desc = "Determines how frequently a track can be replayed (1=RoundRobin, 2=EventLife, 3=Session, 4=JVM, 5=World).";

        if (param.equals("interruptible")) desc = "Specifies whether the track can be forcefully interrupted by a higher-priority event.";

        if (param.equals("breakthrough_priority")) desc = "Overrides the track's uninterruptible state if the interrupting event has a priority equal to or higher than this.";
        if (param.equals("interrupt_whitelist")) desc = "Comma-separated list of event names allowed to interrupt this specific track. Overrides the universal interrupt_whitelist for this track.";
        // join_delay is offered only to biomes events by getAvailableParamsForEvent. The text lays
        // out its three-part value format.
        if (param.equals("join_delay")) desc = "On world join, rolls against the given chance. If triggered, blocks this biomes event for a random duration between min and max before it can play. Format: chance (0.0-1.0), min time (M:SS), max time (M:SS).";

        // Must return before wrapping, because desc.split would throw on null.
        if (desc == null) return null;
        // Word-wrap the description into lines of roughly 40 characters
        List<String> lines = new ArrayList<>();
        // Splits on single spaces only, so a run of spaces yields empty words. These add just a
        // space to the current line.
        String[] words = desc.split(" ");
        // Holds the line being built, with a trailing space after each word.
        StringBuilder currentLine = new StringBuilder();
        for (String word : words) {
            // The check runs before appending, using the length that already includes the trailing
            // space. The trimmed line therefore never exceeds 40 characters unless one word alone
            // is longer, and such a word is kept whole. For example, "Relocks the event when it
            // becomes" has length 34 with its trailing space, and 34 + 9 for "inactive." exceeds
            // 40, so the line is flushed.
            if (currentLine.length() + word.length() > 40) {
                lines.add(currentLine.toString().trim());
                currentLine = new StringBuilder();
            }
            // The space is appended after every word, including the last, and the trim when
            // flushing removes it.
            currentLine.append(word).append(" ");
        }
        // Flushes the last partial line. For example, "inactive." becomes the second of two lines
        // for the relock_when_inactive text. Every description here is non-empty, so the result
        // always has at least one line.
        if (currentLine.length() > 0) lines.add(currentLine.toString().trim());
        return lines;
    }
}
