package pl.cydaro.playerflair.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import pl.cydaro.playerflair.PlayerFlair;
import pl.cydaro.playerflair.data.Decoration;
import pl.cydaro.playerflair.data.Tag;
import pl.cydaro.playerflair.network.FlairPayloads;

/**
 * Centrum modu (serwer) — orkiestruje komunikację z panelem i wysyłkę sieciową.
 *
 * Odpowiada za:
 *  - trzymanie katalogu dekoracji + listy odblokowań/założeń każdego gracza na serwerze,
 *  - weryfikację uprawnień po stronie serwera (rank → LuckPerms, item → przedmioty z ekwipunku),
 *  - zapis zakupów i założeń w panelu oraz synchronizację stanu z panelem.
 *
 * Publiczne metody sprawdzają panel.isConfigured / server != null, zanim cokolwiek wyślą.
 */
public final class FlairManager {

    /**
     * The single shared instance; every caller goes through get(), so all state below is per
     * server process.
     */
    private static final FlairManager INSTANCE = new FlairManager();
    public static FlairManager get() {
        return INSTANCE;
    }

    private final PanelClient panel = new PanelClient();

    /** Cały katalog dekoracji (id → dane) — odświeżany z panelu. */
    private volatile Map<Integer, Decoration> catalog = Map.of();

    /** Katalog tagów + gotowy JSON do wysyłki nowo dołączonym. */
    private volatile List<Tag> tags = List.of();
    private volatile String tagCatalogJson = "[]";

    /** Naszywki emoji: nazwa (slug) -> surowa glifa. Czytane w replaceEmoji przy
     *  każdej wiadomości, więc osobna atomowa kopia. */
    private volatile Map<String, String> emojiBySlug = Map.of();

    /** Tokeny emoji w czacie: :slug:. */
    private static final Pattern EMOJI_TOKEN = Pattern.compile(":([a-z0-9_-]{1,64}):");

    /** Stan jednego gracza na tym serwerze. */
    private static final class PlayerData {
        /** id dekoracji odblokowanych. */
        final Set<Integer> unlocked = ConcurrentHashMap.newKeySet();
        /** id dekoracji aktualnie założonych. */
        final Set<Integer> equipped = ConcurrentHashMap.newKeySet();
    }

    /** uuid gracza → jego dane. */
    private final Map<UUID, PlayerData> players = new ConcurrentHashMap<>();

    /**
     * Null whenever no server is running. Async callbacks re-read it and drop their result when it
     * has become null.
     */
    private MinecraftServer server;

    /** Maksymalny rozmiar jednego chunka grafiki (bajty). */
    private static final int ASSET_CHUNK = 262144;
    /** Maksymalna liczba grafik w cache. */
    private static final int ASSET_CACHE_MAX = 64;

    private FlairManager() {
    }

    // --- Cykl życia serwera -----------------------------------------------------

    public void onServerStarted(MinecraftServer server) {
        // Stored before the panel check, so the instance tracks the server even when decorations
        // are disabled.
        this.server = server;
        if (!panel.isConfigured()) {
            PlayerFlair.LOGGER
                    .warn("[PlayerFlair] panelUrl/panelSecret nie ustawione w config/playerflair-common.toml — dekoracje wyłączone");
            return;
        }
        // Both refreshes are asynchronous; their results are applied later on the server thread.
        refreshCatalog();
        refreshTags();
    }

    public void onServerStopped() {
        // Everything is reset so that a later server start in the same process begins from empty
        // state.
        panel.shutdown();
        players.clear();
        catalog = Map.of();
        tags = List.of();
        tagCatalogJson = "[]";
        emojiBySlug = Map.of();
        server = null;
    }

    // --- Gracze -----------------------------------------------------------------

    public void onPlayerJoin(ServerPlayer player) {
        if (!panel.isConfigured()) {
            return; // brak panelu — żadnych pakietów
        }
        // Najpierw katalogi, potem style.
        sendCatalog(player);
        sendTagCatalog(player);
        // Style graczy już znanych serwerowi — mają się wyrenderować od razu.
        for (var e : players.entrySet()) {
            // The joining player is normally absent from players (onPlayerLeave removed it), so
            // its own style arrives through syncPlayer's broadcast, not this loop.
            PacketDistributor.sendToPlayer(player,
                    new FlairPayloads.PlayerStylePayload(e.getKey(), List.copyOf(e.getValue().equipped)));
        }
        // Asynchronous. Its broadcastStyle also reaches the joining player, after the catalogs
        // sent above.
        syncPlayer(player.getUUID());
    }

    public void onPlayerLeave(ServerPlayer player) {
        // Local state is discarded; the next join reloads it from the panel.
        players.remove(player.getUUID());
    }

    // --- Katalog ----------------------------------------------------------------

    public void refreshCatalog() {
        if (server == null || !panel.isConfigured()) {
            return;
        }
        panel.getCatalog().thenAccept(json -> {
            // Parsowanie poza wątkiem serwera, podmiana katalogu już na nim.
            List<Decoration> list = Decoration.listFromJson(json.getAsJsonArray("decorations"), panel.baseUrl());
            Map<Integer, Decoration> map = new LinkedHashMap<>();
            // Ordered by sortOrder, then id. If ids repeat, put keeps the later entry in this
            // order.
            list.sort(Comparator.comparingInt(Decoration::sortOrder).thenComparingInt(Decoration::id));
            for (Decoration d : list) {
                map.put(d.id(), d);
            }
            // Read once into a local so the null check and execute() use the same server; a stop
            // in the meantime drops the result.
            MinecraftServer srv = server;
            if (srv == null) {
                return;
            }
            srv.execute(() -> {
                // The whole reference is swapped, so readers see either the old catalog or the new
                // one, never a partly filled map.
                catalog = Collections.unmodifiableMap(map);
                PlayerFlair.LOGGER.info("[PlayerFlair] Katalog: {} dekoracji", map.size());
                // Nowe dane mają trafić na klienty.
                if (!srv.getPlayerList().getPlayers().isEmpty()) {
                    // Sent on every refresh, even when nothing changed. With nobody online it is
                    // skipped; joiners get it from sendCatalog.
                    PacketDistributor.sendToAllPlayers(new FlairPayloads.CatalogPayload(catalogJson()));
                }
            });
        });
    }

    /** Aktualny katalog jako JSON tablica (wejście dla pakietu katalogu). */
    private String catalogJson() {
        return Decoration.listToJson(new ArrayList<>(catalog.values())).toString();
    }

    private void sendCatalog(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new FlairPayloads.CatalogPayload(catalogJson()));
    }

    // --- Katalog tagów ----------------------------------------------------------

    public void refreshTags() {
        if (server == null || !panel.isConfigured()) {
            return;
        }
        panel.getTags().thenAccept(json -> {
            List<Tag> list = Tag.listFromJson(json.getAsJsonArray("tags"), panel.baseUrl());
            String catalogJson = Tag.listToJson(list).toString();
            Map<String, String> emoji = new HashMap<>();
            for (Tag t : list) {
                if (Tag.CATEGORY_EMOJI.equals(t.category())) {
                    // If a slug repeats, the later tag's glyph wins.
                    emoji.put(t.slug(), t.insert());
                }
            }
            MinecraftServer srv = server;
            if (srv == null) {
                return;
            }
            srv.execute(() -> {
                // Compares serialized JSON so clients are not resent an identical catalog; local
                // state is still replaced either way.
                boolean changed = !catalogJson.equals(tagCatalogJson);
                tags = List.copyOf(list);
                tagCatalogJson = catalogJson;
                emojiBySlug = Map.copyOf(emoji);
                PlayerFlair.LOGGER.info("[PlayerFlair] Katalog tagów: {} (emoji: {}{})",
                        list.size(), emoji.size(), changed ? "" : ", bez zmian");
                if (changed && !srv.getPlayerList().getPlayers().isEmpty()) {
                    PacketDistributor.sendToAllPlayers(new FlairPayloads.TagCatalogPayload(tagCatalogJson));
                }
            });
        });
    }

    private void sendTagCatalog(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new FlairPayloads.TagCatalogPayload(tagCatalogJson));
    }

    /**
     * Zamienia tokeny :slug: w wiadomości na glify emoji (tokeny z nieznanym
     * slugiem zostają dosłownie). Zwraca null, gdy nie było czego zamienić —
     * wtedy należy zostawić oryginalną wiadomość. String tylko gdy faktycznie
     * coś zamieniono.
     */
    public String replaceEmoji(String raw) {
        // One snapshot for the whole message, so a concurrent refresh cannot mix two emoji sets.
        Map<String, String> emoji = emojiBySlug;
        // Fast path for the common case: no emoji or no colon means nothing to replace.
        if (emoji.isEmpty() || raw.indexOf(':') < 0) {
            return null;
        }
        Matcher m = EMOJI_TOKEN.matcher(raw);
        // Created only on the first known slug, so null here means nothing was replaced.
        StringBuilder sb = null;
        while (m.find()) {
            String repl = emoji.get(m.group(1));
            // An unknown token is skipped. The next appendReplacement copies it with the
            // surrounding text, so it stays literal. Example: "hi :wave: :nope:" with only wave
            // known gives "hi <glyph> :nope:".
            if (repl == null) {
                continue;
            }
            if (sb == null) {
                sb = new StringBuilder();
            }
            // Quoted so a '$' or '\' in a glyph is inserted as is, not read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(repl));
        }
        if (sb == null) {
            return null; // brak trafień: przepuść oryginał
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // --- Stan gracza ------------------------------------------------------------

    /** Pobiera decorations + equipped z panelu i wysyła styl do każdego na serwerze. */
    public void syncPlayer(UUID uuid) {
        if (server == null || !panel.isConfigured()) {
            return;
        }
        panel.getPlayerDecorations(uuid).thenAccept(json -> {
            MinecraftServer srv = server;
            if (srv == null) {
                return;
            }
            srv.execute(() -> {
                // A player who left before the panel answered gets no entry again.
                if (srv.getPlayerList().getPlayer(uuid) == null) {
                    return;
                }
                PlayerData data = players.computeIfAbsent(uuid, k -> new PlayerData());
                // Both sets are rebuilt from the panel answer, so a local unlock or equip the
                // panel does not report is lost here.
                data.unlocked.clear();
                data.equipped.clear();
                for (JsonElement el : json.getAsJsonArray("decorations")) {
                    JsonObject o = el.getAsJsonObject();
                    int id = o.get("id").getAsInt();
                    data.unlocked.add(id);
                    if (o.has("equipped") && o.get("equipped").getAsBoolean()) {
                        data.equipped.add(id);
                    }
                }
                // Rank unlocks are added after the clear because they come from permissions, not
                // from the panel. They are added only while the player is online.
                addRankUnlocks(uuid, data);
                pushOwnData(uuid, data);
                broadcastStyle(uuid, data);
            });
        });
    }

    /** Synchronizuje wszystkich graczy online. */
    public void syncAll() {
        if (server == null) {
            return;
        }
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // One panel request per online player.
            syncPlayer(p.getUUID());
        }
    }

    /** Kody rangowe (LuckPerms) — odblokowanie po uprawnieniu, bez kontaktu z panelem. */
    private void addRankUnlocks(UUID uuid, PlayerData data) {
        ServerPlayer player = server != null ? server.getPlayerList().getPlayer(uuid) : null;
        if (player == null) {
            return;
        }
        for (Decoration d : catalog.values()) {
            if (Decoration.UNLOCK_RANK.equals(d.unlockType()) && Permissions.has(player, permissionNode(d))) {
                data.unlocked.add(d.id());
            }
        }
    }

    /** Node uprawnienia danej dekoracji: jawny z panelu albo domyślna konwencja. */
    private static String permissionNode(Decoration d) {
        // Example: slug "crown" with a blank permission gives "playerflair.deco.crown".
        return d.permission() != null && !d.permission().isBlank()
                ? d.permission()
                : "playerflair.deco." + d.slug();
    }

    // --- Akcje z klienta (wywoływane z payload handlerów) ------------------------

    /** Zakłada/ściąga dekorację (anty-cheat: tylko odblokowane). */
    public void handleEquip(Player sender, int decorationId, boolean equip) {
        if (!(sender instanceof ServerPlayer player)) {
            return;
        }
        Decoration deco = catalog.get(decorationId);
        if (deco == null) {
            return;
        }
        PlayerData data = players.computeIfAbsent(player.getUUID(), k -> new PlayerData());
        // Free and rank decorations are checked live, so they work even before the first sync
        // filled unlocked.
        boolean owned = data.unlocked.contains(decorationId)
                || Decoration.UNLOCK_FREE.equals(deco.unlockType())
                || (Decoration.UNLOCK_RANK.equals(deco.unlockType()) && Permissions.has(player, permissionNode(deco)));
        if (!owned) {
            PlayerFlair.LOGGER.warn("[PlayerFlair] {} próbował założyć nieodblokowaną dekorację {} (odblokowane: {})",
                    player.getGameProfile().getName(), deco.slug(), data.unlocked);
            return;
        }
        PlayerFlair.LOGGER.info("[PlayerFlair] {} {} dekorację {}",
                player.getGameProfile().getName(), equip ? "zakłada" : "zdejmuje", deco.slug());
        if (equip) {
            // Jedna dekoracja na slot — ściągnij inne z tego samego slota.
            data.equipped.removeIf(otherId -> {
                Decoration other = catalog.get(otherId);
                return other != null && other.slot() == deco.slot();
            });
            data.equipped.add(decorationId);
        } else {
            data.equipped.remove(decorationId);
        }
        pushOwnData(player.getUUID(), data);
        broadcastStyle(player.getUUID(), data);
        // Not awaited and its result is ignored. The local state and clients are already updated
        // whatever the panel answers.
        panel.postEquip(player.getUUID(), decorationId, equip); // best-effort
    }

    /** Zakup: pobiera walutę z ekwipunku, odblokowuje, zapisuje w panelu. */
    public void handlePurchase(Player sender, int decorationId) {
        if (!(sender instanceof ServerPlayer player)) {
            return;
        }
        Decoration deco = catalog.get(decorationId);
        if (deco == null || !Decoration.UNLOCK_ITEM.equals(deco.unlockType()) || deco.priceItemId() == null) {
            return;
        }
        PlayerData data = players.computeIfAbsent(player.getUUID(), k -> new PlayerData());
        // Prevents charging twice for an owned decoration.
        if (data.unlocked.contains(decorationId)) {
            return;
        }
        ResourceLocation itemId = ResourceLocation.tryParse(deco.priceItemId());
        Item item = itemId != null ? BuiltInRegistries.ITEM.getOptional(itemId).orElse(null) : null;
        if (item == null) {
            PlayerFlair.LOGGER.warn("[PlayerFlair] Nieznany przedmiot-waluta: {}", deco.priceItemId());
            return;
        }
        // A price count of zero or less is treated as one item.
        int needed = Math.max(1, deco.priceItemCount());
        // Only the main inventory list is counted. removeItems walks the same list, so after this
        // check it can always take the full amount.
        if (countItems(player, item) < needed) {
            player.displayClientMessage(Component.translatable("playerflair.msg.not_enough",
                    needed, new ItemStack(item).getHoverName()), false);
            return;
        }
        // Currency is taken before unlocking; nothing is refunded if the panel write below fails.
        removeItems(player, item, needed);

        // Odblokuj od razu (waluta już pobrana), dopiero POTEM zapisz
        // w panelu. Przy nieudanym zapisie trzeba nadać dekorację ręcznie.
        data.unlocked.add(decorationId);
        pushOwnData(player.getUUID(), data);
        player.displayClientMessage(Component.translatable("playerflair.msg.purchased", deco.name()), false);

        // A failed write is only logged. The next syncPlayer replaces unlocked with the panel's
        // list, which will not contain this purchase.
        panel.postUnlock(player.getUUID(), decorationId).whenComplete((r, err) -> {
            if (err != null) {
                PlayerFlair.LOGGER.error("[PlayerFlair] Nie zapisano zakupu {} dla {} w panelu — nadaj ręcznie!",
                        deco.slug(), player.getGameProfile().getName());
            }
        });
    }

    /**
     * Klient prosi o grafikę z panelu — serwer pobiera ją i odsyła chunkami.
     * Cache po URL (LRU, współdzielony między graczami); obsługiwane są tylko
     * adresy panelu. Puste dane wysyłane są jako jeden pusty chunk.
     */
    private final Map<String, byte[]> assetCache = Collections.synchronizedMap(
            new LinkedHashMap<String, byte[]>(16, 0.75f, true) {
                // With access order (true above) the least recently read or written URL is evicted
                // once there are more than ASSET_CACHE_MAX entries.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
                    return size() > ASSET_CACHE_MAX;
                }
            });

    public void handleAssetRequest(Player sender, String url) {
        if (!(sender instanceof ServerPlayer player)) {
            return;
        }
        String base = panel.baseUrl();
        // The trailing "/" stops a URL that merely starts with the base text from matching. An
        // empty base refuses every request.
        if (base.isEmpty() || !url.startsWith(base + "/")) {
            PlayerFlair.LOGGER.warn("[PlayerFlair] {} poprosił o spoza panelu: {}",
                    player.getGameProfile().getName(), url);
            return;
        }
        byte[] cached = assetCache.get(url);
        if (cached != null) {
            sendAsset(player, url, cached);
            return;
        }
        panel.fetchRaw(url).thenAccept(bytes -> {
            MinecraftServer srv = server;
            if (srv == null) {
                return;
            }
            srv.execute(() -> {
                // Cached even if the requester has left. Two simultaneous misses for one URL both
                // fetch it.
                assetCache.put(url, bytes);
                // Looked up again by UUID because the player may have left or reconnected while
                // the fetch ran.
                ServerPlayer current = srv.getPlayerList().getPlayer(player.getUUID());
                if (current != null) {
                    sendAsset(current, url, bytes);
                }
            });
        });
    }

    /** Tnie dane na chunki <= ASSET_CHUNK i wysyła je graczowi. */
    private static void sendAsset(ServerPlayer player, String url, byte[] data) {
        PlayerFlair.LOGGER.info("[PlayerFlair] Relay {} ({} B) dla {}",
                url, data.length, player.getGameProfile().getName());
        // A single chunk with total length 0 lets the client finish an empty asset.
        if (data.length == 0) {
            PacketDistributor.sendToPlayer(player,
                    new FlairPayloads.AssetChunkPayload(url, 0, 0, new byte[0]));
            return;
        }
        // Example: 600000 bytes go out at offsets 0, 262144 and 524288 with lengths 262144, 262144
        // and 75712. Each chunk carries the total length.
        for (int off = 0; off < data.length; off += ASSET_CHUNK) {
            int len = Math.min(ASSET_CHUNK, data.length - off);
            byte[] part = new byte[len];
            System.arraycopy(data, off, part, 0, len);
            PacketDistributor.sendToPlayer(player,
                    new FlairPayloads.AssetChunkPayload(url, data.length, off, part));
        }
    }

    // --- Wysyłka sieciowa -------------------------------------------------------

    /** Odblokowania/założone TEGO gracza → jego klient. */
    private void pushOwnData(UUID uuid, PlayerData data) {
        ServerPlayer player = server != null ? server.getPlayerList().getPlayer(uuid) : null;
        if (player == null) {
            return;
        }
        PacketDistributor.sendToPlayer(player,
                new FlairPayloads.UnlockedPayload(List.copyOf(data.unlocked), List.copyOf(data.equipped)));
    }

    /** Styl gracza → każdy na serwerze. */
    private void broadcastStyle(UUID uuid, PlayerData data) {
        if (server == null) {
            return;
        }
        // Goes to every player, the owner included.
        PacketDistributor.sendToAllPlayers(
                new FlairPayloads.PlayerStylePayload(uuid, List.copyOf(data.equipped)));
    }

    // --- Ekwipunek ---------------------------------------------------------------

    private static int countItems(ServerPlayer player, Item item) {
        int count = 0;
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(item)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    private static void removeItems(ServerPlayer player, Item item, int amount) {
        for (ItemStack stack : player.getInventory().items) {
            if (amount <= 0) {
                break;
            }
            if (stack.is(item)) {
                int take = Math.min(amount, stack.getCount());
                stack.shrink(take);
                amount -= take;
            }
        }
        // Marks the inventory as changed after the stacks were shrunk in place.
        player.getInventory().setChanged();
    }
}
