// Stand-in for the host (NeoForge): where a payload was received; work is handed to the game's main thread.
package net.neoforged.neoforge.network.handling;

public interface IPayloadContext {
    /** Runs the task on the client's thread at its next tick. */
    void enqueueWork(Runnable task);
}
