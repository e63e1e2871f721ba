/*
 * Defines the mod's custom network messages and links each one to its handler. Each payload record
 * pairs a Type, whose id is namespaced by the mod id, with a StreamCodec that writes its fields in
 * a fixed order; encoder and decoder must keep that order. register wires the five
 * server-to-client types to the static methods of ClientPayloadHandler, and the three
 * client-to-server types to the FlairManager singleton, which also receives the sending player.
 * Catalogs travel as a JSON string, while ids travel as varint lists.
 */
package pl.cydaro.playerflair.network;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import pl.cydaro.playerflair.PlayerFlair;
import pl.cydaro.playerflair.server.FlairManager;

/**
 * Definicje customowych payloadów sieciowych playerflair.
 *
 * s2c (serwer → klient):
 *   CatalogPayload        – pełen katalog dekoracji (JSON w stringUtf8)
 *   TagCatalogPayload     – katalog tagów/emoji (JSON)
 *   PlayerStylePayload    – dekoracje danego gracza (referencje, nie geo)
 *   UnlockedPayload       – własne odblokowane/założone dekoracje
 *   AssetChunkPayload     – fragment assetu
 *
 * c2s (klient → serwer):
 *   EquipPayload          – założenie / zdjęcie dekoracji
 *   PurchasePayload       – kupienie dekoracji
 *   AssetRequestPayload   – prośba o pobranie assetu po URL
 */
public final class FlairPayloads {

    /**
     * Puts every payload id in the mod's namespace, so "catalog" becomes MODID:catalog.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(PlayerFlair.MODID, path);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Registers under protocol version "1", so client and server must register the same
        // version for these payloads to match.
        PayloadRegistrar r = event.registrar("1");

        // ─── s2c (serwer → klient) ────────────────────────────────────────
        r.playToClient(CatalogPayload.TYPE, CatalogPayload.CODEC,
                (payload, ctx) -> ClientPayloadHandler.handleCatalog(payload));

        // Like the other client-bound registrations, the context is ignored and only the decoded
        // payload is passed on.
        r.playToClient(TagCatalogPayload.TYPE, TagCatalogPayload.CODEC,
                (payload, ctx) -> ClientPayloadHandler.handleTagCatalog(payload));

        r.playToClient(PlayerStylePayload.TYPE, PlayerStylePayload.CODEC,
                (payload, ctx) -> ClientPayloadHandler.handlePlayerStyle(payload));

        r.playToClient(UnlockedPayload.TYPE, UnlockedPayload.CODEC,
                (payload, ctx) -> ClientPayloadHandler.handleUnlocked(payload));

        r.playToClient(AssetChunkPayload.TYPE, AssetChunkPayload.CODEC,
                (payload, ctx) -> ClientPayloadHandler.handleAssetChunk(payload));

        // ─── c2s (klient → serwer) ────────────────────────────────────────
        r.playToServer(EquipPayload.TYPE, EquipPayload.CODEC,
                (payload, ctx) -> FlairManager.get().handleEquip(ctx.player(),
                        payload.decorationId(), payload.equip()));

        r.playToServer(PurchasePayload.TYPE, PurchasePayload.CODEC,
                (payload, ctx) -> FlairManager.get().handlePurchase(ctx.player(),
                        payload.decorationId()));

        // The URL comes from the client and is passed to the manager without being checked here.
        r.playToServer(AssetRequestPayload.TYPE, AssetRequestPayload.CODEC,
                (payload, ctx) -> FlairManager.get().handleAssetRequest(ctx.player(),
                        payload.url()));
    }

    private FlairPayloads() {
    }

    // =====================================================================
    //  s2c payloads
    // =====================================================================

    /** Pełen katalog dekoracji. */
    public record CatalogPayload(String json) implements CustomPacketPayload {
        /**
         * The id "catalog" must match on both sides for the codec to be chosen.
         */
        public static final Type<CatalogPayload> TYPE = new Type<>(id("catalog"));
        /**
         * Encodes the whole catalog as one UTF-8 string with a maximum length of 1048576; a longer
         * string fails to encode or decode.
         */
        public static final StreamCodec<ByteBuf, CatalogPayload> CODEC =
                ByteBufCodecs.stringUtf8(1048576).map(CatalogPayload::new, CatalogPayload::json);

        @Override
        public Type<CatalogPayload> type() {
            return TYPE;
        }
    }

    /** Pełen katalog tagów/emoji. */
    public record TagCatalogPayload(String json) implements CustomPacketPayload {
        public static final Type<TagCatalogPayload> TYPE = new Type<>(id("tag_catalog"));
        /**
         * Same limit as the decoration catalog.
         */
        public static final StreamCodec<ByteBuf, TagCatalogPayload> CODEC =
                ByteBufCodecs.stringUtf8(1048576).map(TagCatalogPayload::new, TagCatalogPayload::json);

        @Override
        public Type<TagCatalogPayload> type() {
            return TYPE;
        }
    }

    /** Założone dekoracje gracza {@code player}. */
    public record PlayerStylePayload(UUID player, List<Integer> equippedIds)
            implements CustomPacketPayload {
        public static final Type<PlayerStylePayload> TYPE = new Type<>(id("player_style"));
        /**
         * Field order on the wire: the UUID, then a varint count followed by each equipped id as a
         * varint.
         */
        public static final StreamCodec<ByteBuf, PlayerStylePayload> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, PlayerStylePayload::player,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), PlayerStylePayload::equippedIds,
                PlayerStylePayload::new);

        @Override
        public Type<PlayerStylePayload> type() {
            return TYPE;
        }
    }

    /** Twoje własne odblokowane + założone dekoracje. */
    public record UnlockedPayload(List<Integer> unlockedIds, List<Integer> equippedIds)
            implements CustomPacketPayload {
        public static final Type<UnlockedPayload> TYPE = new Type<>(id("unlocked"));
        /**
         * Writes two varint lists one after the other, unlocked ids first and then equipped ids;
         * swapping the getters would swap the lists on the other end.
         */
        public static final StreamCodec<ByteBuf, UnlockedPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), UnlockedPayload::unlockedIds,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), UnlockedPayload::equippedIds,
                UnlockedPayload::new);

        @Override
        public Type<UnlockedPayload> type() {
            return TYPE;
        }
    }

    // =====================================================================
    //  c2s payloads
    // =====================================================================

    /** Klient prosi o założenie {@code equip=true} albo zdjęcie {@code equip=false} dekoracji. */
    public record EquipPayload(int decorationId, boolean equip) implements CustomPacketPayload {
        public static final Type<EquipPayload> TYPE = new Type<>(id("equip"));
        /**
         * Writes a varint id followed by one boolean byte; equip is true to put the decoration on
         * and false to take it off.
         */
        public static final StreamCodec<ByteBuf, EquipPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, EquipPayload::decorationId,
                ByteBufCodecs.BOOL, EquipPayload::equip,
                EquipPayload::new);

        @Override
        public Type<EquipPayload> type() {
            return TYPE;
        }
    }

    /** Kupno dekoracji po id. */
    public record PurchasePayload(int decorationId) implements CustomPacketPayload {
        public static final Type<PurchasePayload> TYPE = new Type<>(id("purchase"));
        /**
         * A single field is enough for map, so the payload is just a varint id.
         */
        public static final StreamCodec<ByteBuf, PurchasePayload> CODEC =
                ByteBufCodecs.VAR_INT.map(PurchasePayload::new, PurchasePayload::decorationId);

        @Override
        public Type<PurchasePayload> type() {
            return TYPE;
        }
    }

    /** Klient prosi o asset z URL-a. */
    public record AssetRequestPayload(String url) implements CustomPacketPayload {
        public static final Type<AssetRequestPayload> TYPE = new Type<>(id("asset_request"));
        /**
         * URLs are capped at 2048 characters, the same limit the chunk payload uses for its url.
         */
        public static final StreamCodec<ByteBuf, AssetRequestPayload> CODEC =
                ByteBufCodecs.stringUtf8(2048).map(AssetRequestPayload::new, AssetRequestPayload::url);

        @Override
        public Type<AssetRequestPayload> type() {
            return TYPE;
        }
    }

    /**
     * Fragment assetu przesyłanego w częściach. Każdy fragment niesie całkowity
     * rozmiar i offset swoich danych.
     */
    public record AssetChunkPayload(String url, int totalSize, int offset, byte[] data)
            implements CustomPacketPayload {
        public static final Type<AssetChunkPayload> TYPE = new Type<>(id("asset_chunk"));
        /**
         * Order on the wire: url, total size as a varint, offset as a varint, then the byte array
         * with its length prefix. The offset is where this chunk's bytes go within the asset of
         * totalSize bytes.
         */
        public static final StreamCodec<ByteBuf, AssetChunkPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(2048), AssetChunkPayload::url,
                ByteBufCodecs.VAR_INT, AssetChunkPayload::totalSize,
                ByteBufCodecs.VAR_INT, AssetChunkPayload::offset,
                ByteBufCodecs.BYTE_ARRAY, AssetChunkPayload::data,
                AssetChunkPayload::new);

        @Override
        public Type<AssetChunkPayload> type() {
            // Returns the static TYPE, which the network layer uses to find the codec for this
            // record.
            return TYPE;
        }
    }
}
