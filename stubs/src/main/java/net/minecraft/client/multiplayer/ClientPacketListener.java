// Stand-in for Minecraft's ClientPacketListener (the game can't be had here).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

public class ClientPacketListener {
    public ClientPacketListener(GameProfile profile) {}
}
