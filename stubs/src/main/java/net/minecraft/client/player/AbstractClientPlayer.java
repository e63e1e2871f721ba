// Stand-in for Minecraft's AbstractClientPlayer (the game can't be had here): a player as a client sees it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    /** Client ticks lived; the renderers' ageInTicks. */
    public int tickCount;
    private boolean spectator;
    private final PlayerSkin skin;

    public AbstractClientPlayer(GameProfile profile) {
        super(profile);
        skin = PlayerSkin.byDefault(getUUID());
    }

    public PlayerSkin getSkin() {
        return skin;
    }

    @Override
    public boolean isSpectator() {
        return spectator;
    }

    /** Stand-in setter: the game mode the client was told. */
    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }
}
