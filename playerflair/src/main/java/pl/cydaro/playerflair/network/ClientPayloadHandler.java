/*
 * Applies the server's messages on the client. Catalog JSON is parsed into records and pushed into
 * client state, the font pack or the asset cache, and player styles, unlocked lists and asset
 * chunks are handed straight on. The two catalog handlers catch and log any parse failure, so a
 * bad catalog leaves the earlier state as it was instead of crashing the handler.
 */
package pl.cydaro.playerflair.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pl.cydaro.playerflair.PlayerFlair;
import pl.cydaro.playerflair.client.ClientFlairState;
import pl.cydaro.playerflair.client.FlairAssets;
import pl.cydaro.playerflair.client.FontPackManager;
import pl.cydaro.playerflair.data.Decoration;
import pl.cydaro.playerflair.data.Tag;

/** Handler payloadów po stronie KLIENTA. */
public final class ClientPayloadHandler {

    public static void handleCatalog(FlairPayloads.CatalogPayload payload) {
        try {
            JsonArray arr = JsonParser.parseString(payload.json()).getAsJsonArray();
            // An empty base URL keeps resource paths exactly as the server sent them.
            List<Decoration> list = Decoration.listFromJson(arr, "");
            Map<Integer, Decoration> map = new LinkedHashMap<>();
            // A LinkedHashMap keeps the server's order. A repeated id replaces the earlier
            // decoration's value but keeps the first one's position.
            for (Decoration d : list) map.put(d.id(), d);
            // The catalog is stored before prefetch runs, and prefetch is given the parsed list.
            ClientFlairState.setCatalog(map);

            // Pobierz zasoby dekoracji z wyprzedzeniem.
            FlairAssets.prefetch(list);

            PlayerFlair.LOGGER.info("[PlayerFlair] Otrzymano katalog: {} dekoracji", map.size());
        } catch (Exception e) {
            PlayerFlair.LOGGER.error("[PlayerFlair] Błąd parsowania katalogu", e);
        }
    }

    public static void handleTagCatalog(FlairPayloads.TagCatalogPayload payload) {
        try {
            JsonArray arr = JsonParser.parseString(payload.json()).getAsJsonArray();
            List<Tag> list = Tag.listFromJson(arr, "");
            // The whole parsed tag list goes to the font pack manager; elements that were dropped
            // while parsing never reach it.
            FontPackManager.update(list);
            PlayerFlair.LOGGER.info("[PlayerFlair] Otrzymano katalog tagów: {}", list.size());
        } catch (Exception e) {
            PlayerFlair.LOGGER.error("[PlayerFlair] Błąd parsowania katalogu tagów", e);
        }
    }

    public static void handlePlayerStyle(FlairPayloads.PlayerStylePayload payload) {
        // The ids are passed as received, without checking them against the catalog.
        ClientFlairState.setPlayerStyle(payload.player(), payload.equippedIds());
        PlayerFlair.LOGGER.info("[PlayerFlair] Styl gracza {}: {}", payload.player(), payload.equippedIds());
    }

    public static void handleAssetChunk(FlairPayloads.AssetChunkPayload payload) {
        // Each chunk is passed on with its offset and the total size, so the asset can be put
        // together from the pieces.
        FlairAssets.handleServerChunk(payload.url(), payload.totalSize(), payload.offset(), payload.data());
    }

    public static void handleUnlocked(FlairPayloads.UnlockedPayload payload) {
        ClientFlairState.setOwnData(payload.unlockedIds(), payload.equippedIds());
        PlayerFlair.LOGGER.info("[PlayerFlair] Własne dane: odblokowane={}, założone={}",
                payload.unlockedIds(), payload.equippedIds());
    }

    private ClientPayloadHandler() {
    }
}
