// Stand-in for Minecraft's TextureManager (the game can't be had here).
//
// Host side (GuiGraphics.blit, quad drawing): sample(texture, u, v) -> ARGB at u, v in 0..1 (0 when the
// texture is not registered or not uploaded).
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new ConcurrentHashMap<>();

    public TextureManager() {}

    public void register(ResourceLocation location, DynamicTexture texture) {
        textures.put(location, texture);
    }

    public int sample(ResourceLocation location, float u, float v) {
        DynamicTexture t = location == null ? null : textures.get(location);
        return t == null ? 0 : t.sample(u, v);
    }
}
