// Stand-in for the host (Minecraft): a placed structure: its overall box and its pieces.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

public record StructureStart(Structure structure, BoundingBox box, List<StructurePiece> pieces) {
    public boolean isValid() { return !pieces.isEmpty(); }
    public BoundingBox getBoundingBox() { return box; }
    public List<StructurePiece> getPieces() { return pieces; }
}
