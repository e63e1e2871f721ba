// Stand-in for Minecraft's RemotePlayer (the game can't be had here): another player as this client sees it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(GameProfile profile) {
        super(profile);
    }
}
