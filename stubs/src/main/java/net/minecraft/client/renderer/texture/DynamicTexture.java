// Stand-in for Minecraft's DynamicTexture (the game can't be had here): upload() copies the image's pixels to the "GPU" copy that drawing reads.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture {
    private final NativeImage pixels;
    private volatile int[] uploaded;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public void upload() {
        uploaded = pixels.copyPixels();
    }

    /** ARGB at (u, v) in 0..1 of the uploaded pixels; 0 (transparent) before upload(). */
    int sample(float u, float v) {
        int[] px = uploaded;
        if (px == null) return 0;
        int w = pixels.getWidth(), h = pixels.getHeight();
        int x = Math.min(w - 1, Math.max(0, (int) Math.floor(u * w)));
        int y = Math.min(h - 1, Math.max(0, (int) Math.floor(v * h)));
        return px[y * w + x];
    }
}
