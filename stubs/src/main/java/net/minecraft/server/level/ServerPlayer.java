// Stand-in for Minecraft's ServerPlayer (the game can't be had here).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

import stubs.launcher.Launcher;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    /** Whether this player is the launcher's own client (the others have none). */
    private final boolean hasClient;

    public ServerPlayer(MinecraftServer server, GameProfile profile, boolean hasClient) {
        super(profile);
        this.server = server;
        this.hasClient = hasClient;
    }

    public boolean hasClient() { return hasClient; }

    /** What reaches the player's client; only the local one prints. */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        if (hasClient) Launcher.out("[msg] " + message.getString());
    }
}
