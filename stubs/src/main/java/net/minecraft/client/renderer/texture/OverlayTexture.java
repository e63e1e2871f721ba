// Stand-in for Minecraft's OverlayTexture (the game can't be had here).
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** The packed overlay coordinates (u 0, v 10) of "no hurt, no flash". */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {}
}
