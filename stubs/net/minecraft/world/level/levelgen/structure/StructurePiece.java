// Stand-in for the host (Minecraft): one piece of a structure.
package net.minecraft.world.level.levelgen.structure;

public record StructurePiece(BoundingBox box) {
    public BoundingBox getBoundingBox() { return box; }
}
