// Stand-in for Minecraft's InputConstants (the game can't be had here).
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public enum Type { KEYSYM, SCANCODE, MOUSE }

    public record Key(Type getType, int getValue) {}

    private InputConstants() {}
}
