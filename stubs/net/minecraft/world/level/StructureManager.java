// Stand-in for the host (Minecraft): the structures placed in a server level.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StructureManager {
    public final List<StructureStart> starts = new ArrayList<>();

    /** Structures whose overall box holds the position, with their chunk references. */
    public Map<Structure, LongSet> getAllStructuresAt(BlockPos pos) {
        Map<Structure, LongSet> found = new LinkedHashMap<>();
        for (StructureStart start : starts) {
            // This matches on the overall box only, and each set holds just the queried position's
            // chunk rather than the structure's references.
            if (start.getBoundingBox().isInside(pos)) {
                found.computeIfAbsent(start.structure(), s -> new LongOpenHashSet()).add(((long) (pos.getX() >> 4) << 32) | ((pos.getZ() >> 4) & 0xFFFFFFFFL));
            }
        }
        return found;
    }

    public StructureStart getStructureAt(BlockPos pos, Structure structure) {
        for (StructureStart start : starts) {
            if (start.structure() == structure && start.getBoundingBox().isInside(pos)) return start;
        }
        return null;
    }
}
