// Stand-in for the host (Minecraft): level properties.
package net.minecraft.world.level.storage;

public class LevelData {
    public boolean hardcore;
    public String levelName = "New World";

    public boolean isHardcore() { return hardcore; }
    public String getLevelName() { return levelName; }
}
