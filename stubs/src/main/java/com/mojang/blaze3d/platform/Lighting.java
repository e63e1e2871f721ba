// Stand-in for Minecraft's Lighting (the game can't be had here): no lights in the flat frame, so these do nothing.
package com.mojang.blaze3d.platform;

public final class Lighting {
    public static void setupForEntityInInventory() {}
    public static void setupFor3DItems() {}
    private Lighting() {}
}
