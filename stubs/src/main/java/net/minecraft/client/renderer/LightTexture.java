// Stand-in for Minecraft's LightTexture (the game can't be had here).
package net.minecraft.client.renderer;

public final class LightTexture {
    /** The packed light (block 15, sky 15) that ignores world light. */
    public static final int FULL_BRIGHT = 0xF000F0;

    private LightTexture() {}
}
