// Stand-in for NeoForge's PayloadRegistrar (the game can't be had here): keeps (type, codec, handler) per direction.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Registration here only stores the codec and handler per payload id and direction, in static maps
 * shared by every registrar.
 */
public class PayloadRegistrar {
    private record Entry<T extends CustomPacketPayload>(StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler) {}

    private static final Map<ResourceLocation, Entry<?>> TO_CLIENT = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Entry<?>> TO_SERVER = new ConcurrentHashMap<>();
    /**
     * The version is stored but never compared; NeoForge checks it against the other side's when
     * connecting.
     */
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler) {
        TO_CLIENT.put(type.id(), new Entry<>(codec, handler));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler) {
        TO_SERVER.put(type.id(), new Entry<>(codec, handler));
        return this;
    }

    /**
     * Stand-in for the connection: encodes the payload with its registered codec into a ByteBuf and
     * decodes it as the other side does, giving back its handler call (receiver: the context's player).
     */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> Runnable transmit(T payload, boolean toClient, Supplier<Player> receiver) {
        ResourceLocation id = payload.type().id();
        Entry<T> entry = (Entry<T>) (toClient ? TO_CLIENT : TO_SERVER).get(id);
        if (entry == null) throw new IllegalStateException("Payload " + id + " is not registered " + (toClient ? "to client" : "to server"));
        ByteBuf buf = Unpooled.buffer();
        try {
            entry.codec().encode(buf, payload);
            T decoded = entry.codec().decode(buf);
            if (buf.isReadable()) throw new IllegalStateException("Payload " + id + " left " + buf.readableBytes() + " bytes unread");
            return () -> entry.handler().handle(decoded, receiver::get);
        } finally {
            buf.release();
        }
    }
}
