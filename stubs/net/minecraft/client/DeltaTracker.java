// Stand-in for the host (Minecraft): the frame timing handed to HUD drawing.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DeltaTracker() {};
}
