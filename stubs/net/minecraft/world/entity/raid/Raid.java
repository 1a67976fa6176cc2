// Stand-in for the host (Minecraft): a raid around a village centre.
package net.minecraft.world.entity.raid;

import net.minecraft.core.BlockPos;

public class Raid {
    public final BlockPos center;
    public int groupsSpawned;
    public boolean victory, loss;

    public Raid(BlockPos center) {
        this.center = center;
    }

    public BlockPos getCenter() { return center; }
    public int getGroupsSpawned() { return groupsSpawned; }
    public boolean isVictory() { return victory; }
    public boolean isLoss() { return loss; }
}
