// Stand-in for the host (Minecraft): the integrated server of a singleplayer world.
package net.minecraft.server;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;

import java.util.LinkedHashMap;
import java.util.Map;

public class MinecraftServer {
    private final LevelData worldData = new LevelData();
    private final RegistryAccess registryAccess;
    public final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();

    public MinecraftServer(String worldName, RegistryAccess registryAccess) {
        this.worldData.levelName = worldName;
        this.registryAccess = registryAccess;
        levels.put(Level.OVERWORLD, new ServerLevel(Level.OVERWORLD, registryAccess));
    }

    public LevelData getWorldData() { return worldData; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
}
