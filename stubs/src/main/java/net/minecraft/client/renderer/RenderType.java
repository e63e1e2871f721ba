// Stand-in for Minecraft's RenderType (the game can't be had here): one type, hence one buffer, per texture.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public final class RenderType {
    private static final Map<ResourceLocation, RenderType> CUTOUT = new ConcurrentHashMap<>();
    private final ResourceLocation texture;

    private RenderType(ResourceLocation texture) {
        this.texture = texture;
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return CUTOUT.computeIfAbsent(texture, RenderType::new);
    }

    public ResourceLocation texture() {
        return texture;
    }
}
