// Stand-in for the host (Minecraft): a biome (its id and tags live in the biome registry).
package net.minecraft.world.level.biome;

public class Biome {
}
