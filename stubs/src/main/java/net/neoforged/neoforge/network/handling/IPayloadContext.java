// Stand-in for NeoForge's IPayloadContext (the game can't be had here).
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The sender (server-bound) or the local player (client-bound). */
    Player player();
}
