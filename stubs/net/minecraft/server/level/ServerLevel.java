// Stand-in for the host (Minecraft): the integrated server's copy of a level, with structures and raids.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ServerLevel extends Level {
    private final StructureManager structureManager = new StructureManager();
    public final List<Raid> raids = new ArrayList<>();

    public ServerLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, false, registryAccess);
    }

    public StructureManager structureManager() { return structureManager; }

    public Entity getEntity(UUID uuid) {
        for (Entity e : entities) if (e.getUUID().equals(uuid)) return e;
        return null;
    }

    /** The raid whose centre is within 96 blocks, as the game's raid lookup does. */
    public Raid getRaidAt(BlockPos pos) {
        Raid nearest = null;
        double best = 96.0 * 96.0;
        for (Raid raid : raids) {
            double dx = raid.getCenter().getX() - pos.getX(), dy = raid.getCenter().getY() - pos.getY(), dz = raid.getCenter().getZ() - pos.getZ();
            double d = dx * dx + dy * dy + dz * dz;
            if (d < best) { best = d; nearest = raid; }
        }
        return nearest;
    }
}
