// Stand-in for the host (Fabric API): a reload listener with an id, run on each resource reload.
package net.fabricmc.fabric.api.resource;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public interface SimpleSynchronousResourceReloadListener extends ResourceManagerReloadListener {
    ResourceLocation getFabricId();
}
