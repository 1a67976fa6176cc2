// Stand-in for the host (Minecraft): the two light layers.
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }
