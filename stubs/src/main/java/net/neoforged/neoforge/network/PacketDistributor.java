// Stand-in for NeoForge's PacketDistributor (the game can't be had here): payloads cross encoded and decoded.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import stubs.launcher.Launcher;

public final class PacketDistributor {
    /** Reaches the player's client when it has one (the local client); for the others it is encoded and dropped. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(player, payload);
        for (CustomPacketPayload p : payloads) send(player, p);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : server().getPlayerList().getPlayers()) sendToPlayer(player, payload, payloads);
    }

    /** From the local client to its player on the server, handled on the server thread. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = server();
        ServerPlayer sender = server.getPlayerList().getPlayers().stream().filter(ServerPlayer::hasClient).findFirst()
                .orElseThrow(() -> new IllegalStateException("The client is not connected"));
        server.execute(PayloadRegistrar.transmit(payload, false, () -> sender));
        for (CustomPacketPayload p : payloads) server.execute(PayloadRegistrar.transmit(p, false, () -> sender));
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        Runnable handle = PayloadRegistrar.transmit(payload, true, () -> Minecraft.getInstance().player);
        if (player.hasClient()) Minecraft.getInstance().execute(handle);
    }

    private static MinecraftServer server() {
        MinecraftServer server = Launcher.server();
        if (server == null) throw new IllegalStateException("No server is running");
        return server;
    }

    private PacketDistributor() {}
}
