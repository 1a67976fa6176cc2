// Stand-in for the host (Minecraft): a structure type (its id lives in the structure registry).
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
