// Stand-in for the host (Fabric API): adds reload listeners to the client's resource reloads.
package net.fabricmc.fabric.api.resource;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.PackType;

public final class ResourceManagerHelper {
    private ResourceManagerHelper() {}

    /**
     * The pack type is ignored, unlike Fabric.
     */
    public static ResourceManagerHelper get(PackType type) { return new ResourceManagerHelper(); }

    public void registerReloadListener(SimpleSynchronousResourceReloadListener listener) {
        Minecraft client = Minecraft.getInstance();
        client.resourceReloadHooks.add(() -> listener.onResourceManagerReload(client.getResourceManager()));
    }
}
