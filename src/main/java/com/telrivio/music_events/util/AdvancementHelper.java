/*
 * Lists advancement ids from the client's advancement map, reached by reflection: either every
 * known id, or only those whose progress is done. Both public methods share findAdvancementMap,
 * which takes keys as AdvancementHolder ids and values as AdvancementProgress.
 */
package com.telrivio.music_events.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class AdvancementHelper {

    public static List<String> getAllAdvancementIds() {
        Minecraft mc = Minecraft.getInstance();
        // With no player or level there is no connection to read, so an immutable empty list is
        // returned.
        if (mc.player == null || mc.level == null) {
            return Collections.emptyList();
        }

        List<String> ids = new ArrayList<>();
        try {
            ClientPacketListener connection = mc.player.connection;
            ClientAdvancements advsManager = connection.getAdvancements();

            // A null map means no matching field was found and leaves the list empty.
            Map<?, ?> advMap = findAdvancementMap(advsManager);

            if (advMap != null) {
                for (Object key : advMap.keySet()) {
                    // Keys of other types are skipped, so only holder ids are collected.
                    if (key instanceof AdvancementHolder holder) {
                        ids.add(holder.id().toString());
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[Music Events] CRITICAL ERROR GATHERING ADVANCEMENTS: " + e.getMessage());
            e.printStackTrace();
            // A placeholder id shows the failure in the returned list itself, not only in the log.
            ids.add("ERROR_GATHERING_ADVANCEMENTS_SEE_CONSOLE");
        }

        // Sorted by id string, e.g. minecraft:adventure/root before minecraft:story/root.
        Collections.sort(ids);
        return ids;
    }

    /**
     * Ids of the advancements the client's progress marks as done; empty when no player is loaded.
     */
    public static List<String> getCompletedAdvancementIds() {
        Minecraft mc = Minecraft.getInstance();
        List<String> ids = new ArrayList<>();
        // Unlike getAllAdvancementIds, there is no level check and no sorting, and errors are
        // swallowed.
        if (mc.player == null) return ids;
        try {
            Map<?, ?> advMap = findAdvancementMap(mc.player.connection.getAdvancements());
            if (advMap != null) {
                for (Map.Entry<?, ?> entry : advMap.entrySet()) {
                    // An advancement that is only partly met is left out.
                    if (entry.getKey() instanceof AdvancementHolder holder && entry.getValue() instanceof AdvancementProgress progress && progress.isDone()) {
                        ids.add(holder.id().toString());
                    }
                }
            }
        } catch (Exception ignored) {}
        return ids;
    }

    private static Map<?, ?> findAdvancementMap(ClientAdvancements advsManager) throws IllegalAccessException {
        Map<?, ?> advMap = null;

        // Try common private field names first
        for (String candidateName : new String[]{"advancements", "f_233750_", "f_233748_"}) {
            try {
                // A missing name moves on to the next candidate, and a field that is not a Map is
                // passed over.
                Field f = ClientAdvancements.class.getDeclaredField(candidateName);
                f.setAccessible(true);
                Object val = f.get(advsManager);
                if (val instanceof Map<?, ?> m) {
                    advMap = m;
                    break;
                }
            } catch (NoSuchFieldException ignored) {}
        }

        // Fallback: scan all declared fields for a Map
        if (advMap == null) {
            // Runs only if no candidate matched, taking the first non-empty Map field whose first
            // key is an AdvancementHolder.
            for (Field f : ClientAdvancements.class.getDeclaredFields()) {
                if (Map.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    Object val = f.get(advsManager);
                    if (val instanceof Map<?, ?> m && !m.isEmpty()) {
                        Object firstKey = m.keySet().iterator().next();
                        if (firstKey instanceof AdvancementHolder) {
                            advMap = m;
                            break;
                        }
                    }
                }
            }
        }
        // Null when neither pass matches, and an IllegalAccessException from get reaches the
        // callers' catch blocks.
        return advMap;
    }
}
