/*
 * Builds a grouped list of playable .ogg identifiers for selection menus. Loose files in
 * config/music_events/audios and in the game directory's audios folder go under "[audios]" as bare
 * names, and files one subfolder down go under that folder's name as "folder/name". Music and
 * record sounds from loaded resources go under "[Game & Mod Music]" as namespace:path without the
 * extension. The LinkedHashMap keeps "[audios]" first, then folders in discovery order, then game
 * music, and both directories feed the same map, so same-named folders merge and repeated names
 * appear once.
 */
package com.telrivio.music_events.config.panels;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

public class AudioScanner {

    public static Map<String, List<String>> getAvailableOggFilesByFolder() {
        Map<String, List<String>> map = new LinkedHashMap<>();
        map.put("[audios]", new ArrayList<>());

        // Both roots sit under the game directory, and the config root is scanned first, so its
        // entries come first.
        File configAudios = Minecraft.getInstance().gameDirectory.toPath().resolve("config/music_events/audios").toFile();
        File rootAudios = Minecraft.getInstance().gameDirectory.toPath().resolve("audios").toFile();

        scanAndGroup(configAudios, map);
        scanAndGroup(rootAudios, map);

        // Any failure while listing resources is swallowed, so the map still holds the file
        // entries found above.
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc != null && mc.getResourceManager() != null) {
                Map<ResourceLocation, Resource> mcFiles =
                        mc.getResourceManager().listResources("sounds/music", p -> p.getPath().endsWith(".ogg"));
                Map<ResourceLocation, Resource> recordFiles =
                        mc.getResourceManager().listResources("sounds/records", p -> p.getPath().endsWith(".ogg"));

                // The category key is added only when at least one resource was found.
                if (!mcFiles.isEmpty() || !recordFiles.isEmpty()) {
                    map.put("[Game & Mod Music]", new ArrayList<>());

                    for (ResourceLocation loc : mcFiles.keySet()) {
                        String id = loc.getNamespace() + ":" + loc.getPath();
                        // Removes the extension, so "ns:sounds/music/a.ogg" becomes
                        // "ns:sounds/music/a".
                        if (id.endsWith(".ogg")) id = id.substring(0, id.length() - 4);
                        if (!map.get("[Game & Mod Music]").contains(id)) map.get("[Game & Mod Music]").add(id);
                    }
                    for (ResourceLocation loc : recordFiles.keySet()) {
                        String id = loc.getNamespace() + ":" + loc.getPath();
                        if (id.endsWith(".ogg")) id = id.substring(0, id.length() - 4);
                        if (!map.get("[Game & Mod Music]").contains(id)) map.get("[Game & Mod Music]").add(id);
                    }
                }
            }
        } catch (Exception e) {}

        return map;
    }

    /**
     * Flattens the groups in map order, and returns a single placeholder entry when no group has
     * any file.
     */
    public static List<String> getAllAvailableOggFiles() {
        List<String> allFiles = new ArrayList<>();
        for (List<String> files : getAvailableOggFilesByFolder().values()) allFiles.addAll(files);
        if (allFiles.isEmpty()) allFiles.add("(No .ogg files found!)");
        return allFiles;
    }

    private static void scanAndGroup(File rootDir, Map<String, List<String>> map) {
        // A missing root or a plain file is skipped silently.
        if (!rootDir.exists() || !rootDir.isDirectory()) return;

        // The extension test is case-insensitive, and the last four characters are cut off
        // whatever their case.
        File[] looseFiles = rootDir.listFiles(file -> file.isFile() && file.getName().toLowerCase().endsWith(".ogg"));
        if (looseFiles != null) {
            for (File f : looseFiles) {
                String name = f.getName().substring(0, f.getName().length() - 4);
                if (!map.get("[audios]").contains(name)) map.get("[audios]").add(name);
            }
        }

        // Only one level of subfolders is read, and deeper folders are ignored.
        File[] subDirs = rootDir.listFiles(File::isDirectory);
        if (subDirs != null) {
            for (File subDir : subDirs) {
                String folderName = subDir.getName();
                File[] subFiles = subDir.listFiles(file -> file.isFile() && file.getName().toLowerCase().endsWith(".ogg"));

                // Folders with no .ogg files create no group key.
                if (subFiles != null && subFiles.length > 0) {
                    map.putIfAbsent(folderName, new ArrayList<>());
                    for (File f : subFiles) {
                        // "boss/theme.ogg" inside a folder named "boss" becomes "boss/theme".
                        String name = folderName + "/" + f.getName().substring(0, f.getName().length() - 4);
                        if (!map.get(folderName).contains(name)) map.get(folderName).add(name);
                    }
                }
            }
        }
    }
}
