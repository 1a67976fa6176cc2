// Stand-in for the host (Minecraft): marks hostile mobs.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
