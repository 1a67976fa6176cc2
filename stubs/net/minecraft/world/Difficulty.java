// Stand-in for the host (Minecraft): the difficulties.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL("peaceful"), EASY("easy"), NORMAL("normal"), HARD("hard");

    private final String key;

    Difficulty(String key) { this.key = key; }

    public String getKey() { return key; }
}
