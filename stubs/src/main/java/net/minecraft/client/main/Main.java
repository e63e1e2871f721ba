// Stand-in for Minecraft's client entry point (the game can't be had here): starts the launcher.
package net.minecraft.client.main;

import stubs.launcher.Launcher;

public final class Main {
    public static void main(String[] args) throws Exception {
        Launcher.main(args);
    }

    private Main() {}
}
