// Stand-in for the host (Minecraft): how far a player is with an advancement.
package net.minecraft.advancements;

public class AdvancementProgress {
    /**
     * Set directly here; Minecraft works out done from the criteria.
     */
    public boolean done;

    public AdvancementProgress(boolean done) {
        this.done = done;
    }

    public boolean isDone() { return done; }
}
