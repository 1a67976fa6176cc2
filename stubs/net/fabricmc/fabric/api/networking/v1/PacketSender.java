// Stand-in for the host (Fabric API): what sends packets on a connection (handed to join listeners).
package net.fabricmc.fabric.api.networking.v1;

/**
 * No send methods here, unlike Fabric's PacketSender.
 */
public interface PacketSender {
}
