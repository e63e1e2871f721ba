// Stand-in for Minecraft's PathPackResources (the game can't be had here): a pack's files read from a folder.
package net.minecraft.server.packs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.Pack;

public class PathPackResources implements AutoCloseable {
    private final Path root;

    public PathPackResources(Path root) {
        this.root = root;
    }

    /** A file at the pack's root (pack.mcmeta), or null when absent. */
    public byte[] getRootResource(String name) throws IOException {
        return read(root.resolve(name));
    }

    /** assets|data/NAMESPACE/PATH, or null when absent. */
    public byte[] getResource(PackType type, ResourceLocation id) throws IOException {
        return read(root.resolve(type.getDirectory()).resolve(id.getNamespace()).resolve(id.getPath()));
    }

    private static byte[] read(Path file) throws IOException {
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    @Override
    public void close() {}

    public record PathResourcesSupplier(Path content) implements Pack.ResourcesSupplier {
        @Override
        public PathPackResources openPrimary(PackLocationInfo location) {
            return new PathPackResources(content);
        }
    }
}
