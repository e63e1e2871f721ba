// Stand-in for Minecraft's ClientPacketListener (the game can't be had here).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

public class ClientPacketListener {
    private final GameProfile profile;

    public ClientPacketListener(GameProfile profile) { this.profile = profile; }

    public GameProfile getLocalGameProfile() { return profile; }
}
