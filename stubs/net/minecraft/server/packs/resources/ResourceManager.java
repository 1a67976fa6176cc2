// Stand-in for the host (Minecraft): resources looked up as assets/<namespace>/<path> under pack folders.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ResourceManager {
    public final List<Path> packRoots = new ArrayList<>();

    public Optional<Resource> getResource(ResourceLocation location) {
        for (Path root : packRoots) {
            Path file = root.resolve("assets").resolve(location.getNamespace()).resolve(location.getPath());
            if (Files.isRegularFile(file)) return Optional.of(new Resource(file));
        }
        return Optional.empty();
    }
}
