// Stand-in for the host (NeoForge): posted on the mod bus so mods add listeners run on each resource reload.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    private final Minecraft client;

    public RegisterClientReloadListenersEvent(Minecraft client) {
        this.client = client;
    }

    public void registerReloadListener(ResourceManagerReloadListener listener) {
        client.resourceReloadHooks.add(() -> listener.onResourceManagerReload(client.getResourceManager()));
    }
}
