/*
 * Runs one harness game for all ordered tests, in which the panel equips decorations 1 and 5 on
 * Alex and 2 and 3 on Steve. The checks cover layer registration and the font pack offer, then the
 * prefetch into the cache and the font pack build. They go on to what the look command reports as
 * drawn, the hiding rules, cleanup on logout, and a late tag download. Client-side state is read
 * or changed only inside onGame, on the game thread. look polls until the render output contains
 * the expected texts, awaitFile polls a directory, and bounds parses the ranges a look line
 * reports.
 */
package pl.cydaro.playerflair.client.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import pl.cydaro.playerflair.GameHarness;
import pl.cydaro.playerflair.client.ClientFlairState;
import pl.cydaro.playerflair.client.EmojiPicker;
import pl.cydaro.playerflair.client.FontPackManager;

import stubs.launcher.RenderHost;

/**
 * C1, C2, C3, C4 i C9 w jednej grze z publicznym panelem: Alex (bez klienta) nosi koronę i odznakę,
 * Steve (klient) pelerynę i skrzydła; {@code look} pokazuje, co warstwy narysowały.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientRenderJobsTest {

    /**
     * Captures the eight range ends of a look line. The lazy first group of each pair stops at the
     * first "..", so "x -0.2..0.3" yields -0.2 and 0.3.
     */
    private static final Pattern BOUNDS = Pattern.compile("x (\\S+?)\\.\\.(\\S+) y (\\S+?)\\.\\.(\\S+) z (\\S+?)\\.\\.(\\S+) v (\\S+?)\\.\\.(\\S+)");
    private static GameHarness game;

    @BeforeAll
    static void start() throws Exception {
        game = GameHarness.start();
        // Equips go to the panel before any client logs in, so the first login already sees these
        // styles.
        for (int id : new int[] {1, 5}) equip("Alex", id);
        for (int id : new int[] {2, 3}) equip("Steve", id);
    }

    @AfterAll
    static void stop() throws Exception {
        game.close();
    }

    @Test
    @Order(1)
    void c1LoadingAddsTheLayersAndOffersTheFontPack() throws Exception {
        // One renderer per skin model; each must hold the cape layer first, then the flair layer.
        game.awaitLine("Warstwa dekoracji dodana do 2 rendererów graczy");
        for (PlayerSkin.Model model : PlayerSkin.Model.values()) {
            assertEquals(List.of(ConditionalCapeLayer.class, FlairLayer.class),
                    RenderHost.renderer(model).layers.stream().map(Object::getClass).toList());
        }
        game.awaitLine("[resources] pack playerflair_fontpack offered: BUILT_IN, required, TOP, fixed");
        // Steve gets the wings permission, Alex joins without the client, and Steve logs in as the
        // client player.
        game.send("lp Steve playerflair.deco.angel_wings", "join Alex", "login Steve", "key G");
        game.awaitLine("[screen] WardrobeScreen");
        game.send("key ESCAPE");
    }

    @Test
    @Order(2)
    void c2c3CatalogsPrefetchTheFilesAndBuildTheFontPack() throws Exception {
        Path cache = game.gameDir.resolve("playerflair_cache");
        // Matching by suffix lets a cached file count when its name ends with the listed name.
        for (String file : List.of("crown.png", "crown.geo.json", "crown.animation.json", "cape.png", "wings.png", "badge.geo.json")) {
            awaitFile(cache, file);
        }
        Path font = cache.resolve("fontpack/assets/minecraft");
        // 57344, 57345 and 57600 are 0xE000, 0xE001 and 0xE100, the glyphs the reload line below
        // lists.
        for (String png : List.of("57344.png", "57345.png", "57600.png")) awaitFile(font.resolve("textures/font/playerflair"), png);
        game.awaitLine("[resources] reload playerflair_fontpack: font 3 bitmap glyphs [U+E000 minecraft:font/playerflair/57344.png 8x8, "
                + "U+E001 minecraft:font/playerflair/57345.png 8x8, U+E100 minecraft:font/playerflair/57600.png 9x9], "
                + "space advances {U+FE001=2, U+FE100=1}");
        assertTrue(Files.readString(cache.resolve("tags.json")).contains("\"slug\":\"vip\""));
        // Tag PNGs are not prefetched: they come from the panel directly, not through the server.
        game.awaitLine("[panel] GET /files/tags/smile.png 200");
        // No line mentioning Relay may appear.
        assertTrue(game.lines().stream().noneMatch(l -> l.contains("Relay")));
    }

    @Test
    @Order(3)
    void c4EquippedDecorationsAreDrawnAttachedAnimatedAndFlipbooked() throws Exception {
        // Waits until all four textures appear with these quad counts.
        List<String> first = look("_crown.png: 12 quads", "_badge.png: 4 quads", "_wings.png: 24 quads", "_cape.png: 6 quads");
        // Steve wears a cape decoration, so his vanilla cape is hidden while Alex's is drawn.
        assertTrue(first.contains("[look] Steve vanilla cape: not drawn") && first.contains("[look] Alex vanilla cape: drawn"), first.toString());
        float[] crown = bounds(first, "_crown.png"), badge = bounds(first, "_badge.png"), wings = bounds(first, "_wings.png");
        // Indexes follow the bounds order: 2 is minY, 3 is maxY, 5 is maxZ, 6 and 7 the V range.
        assertTrue(crown[2] >= 1.85f, "crown above the head: " + Arrays.toString(crown));
        assertTrue(badge[5] < 0 && wings[5] < 0 && badge[3] < 1.5f, "badge and wings on the back");
        // A V span of at most 0.25 starting on a multiple of 0.25 is one frame of a four-frame
        // flipbook.
        assertTrue(wings[7] - wings[6] <= 0.25f && wings[6] % 0.25f < 0.01f, "one flipbook frame of four");
        game.send("tick 10");
        // After 10 ticks the crown's reported line differs, so it is animated.
        assertNotEquals(line(first, "_crown.png"), line(look("_crown.png"), "_crown.png"));
        // Files the prefetch put on disk are loaded from there, not fetched again.
        assertEquals(1, game.lines().stream().filter(l -> l.contains("GET /files/badge.png")).count());
    }

    @Test
    @Order(4)
    void c4NothingOnInvisibleOrSpectatingPlayersNoCapeWithElytraUnknownIdsSkipped() throws Exception {
        // Player changes run on the game thread and finish before the next look.
        onGame(() -> {
            player("Steve").setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.ELYTRA));
            player("Alex").setInvisible(true);
        });
        List<String> out = look("Steve vanilla cape: not drawn");
        // No cape texture is drawn over the elytra and no quad line appears for the invisible
        // Alex, while the wings are still drawn.
        assertTrue(out.stream().noneMatch(l -> l.contains("_cape.png") || l.startsWith("[look] Alex ") && l.contains(" quads")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.contains("_wings.png")));
        onGame(() -> {
            player("Alex").setInvisible(false);
            player("Alex").setSpectator(true);
        });
        assertTrue(look().stream().noneMatch(l -> l.contains("_crown.png")));
        onGame(() -> {
            player("Alex").setSpectator(false);
            // The style lists the unknown id 99 before 1. Only the crown must draw, and the badge
            // (5) is gone because the new style replaced the old one.
            ClientFlairState.setPlayerStyle(GameHarness.uuid("Alex"), List.of(99, 1));
        });
        List<String> skipped = look("_crown.png");
        assertTrue(skipped.stream().noneMatch(l -> l.contains("_badge.png")), skipped.toString());
    }

    @Test
    @Order(5)
    void c9LogoutClearsStateTagsAndPickerAndTheNextLoginStartsFromNothing() throws Exception {
        game.send("key T", "click 418 232", "wait 0.2", "logout");
        game.awaitLine("[screen] none");
        // A one-element array lets the lambda pass its result out of the game thread; it is read
        // after onGame has waited.
        boolean[] cleared = new boolean[1];
        onGame(() -> cleared[0] = ClientFlairState.catalogSorted().isEmpty() && !ClientFlairState.isEquipped(2)
                && ClientFlairState.getPlayerStyle(GameHarness.uuid("Alex")).isEmpty()
                && FontPackManager.allTags().isEmpty() && !EmojiPicker.isOpen());
        assertTrue(cleared[0]);
        game.send("login Steve", "wait 1", "say back");
        // Logging in again fetches the catalog anew, since logout emptied it.
        game.awaitLine("Otrzymano katalog: 5 dekoracji");
        game.awaitLine("[chat] <Steve> back");
        // The same tags with every PNG ready: no rebuild, no second resource reload.
        game.assertNoLine("[resources] reload");
        // Waits until Steve's wings and cape are drawn again.
        look("_wings.png", "_cape.png");
    }

    @Test
    @Order(6)
    void c3ALateDownloadForAnOlderTagCatalogDoesNotOverwriteTheNewerPng() throws Exception {
        // Holds the slow server's reply until the newer catalog's font pack has been reloaded.
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] smile = Files.readAllBytes(game.dataDir.resolve("files/tags/smile.png"));
            exchange.sendResponseHeaders(200, smile.length);
            exchange.getResponseBody().write(smile);
            exchange.close();
        });
        slow.start();
        String oldUrl = "http://127.0.0.1:" + slow.getAddress().getPort() + "/smile.png";
        // One tag for codepoint 57344, first with the slow URL, then with wave.png.
        String tag = "[{\"slug\":\"smile\",\"category\":\"emoji\",\"codepoint\":57344,\"image\":\"%s\"}]";
        try {
            Files.writeString(game.dataDir.resolve("tags.json"), tag.formatted(oldUrl));
            game.send("console playerflair reload");
            game.awaitLine("Otrzymano katalog tagów: 1");
            Files.writeString(game.dataDir.resolve("tags.json"), tag.formatted("/files/tags/wave.png"));
            game.send("console playerflair reload");
            // The newer PNG is already in the pack before the old download is released.
            game.awaitLine("[resources] reload playerflair_fontpack: font 1 bitmap glyphs [U+E000");
            release.countDown();
            game.awaitLine("Załadowano zasób: " + oldUrl);
        } finally {
            slow.stop(0);
        }
        Path png = game.gameDir.resolve("playerflair_cache/fontpack/assets/minecraft/textures/font/playerflair/57344.png");
        // The late download finished last, yet the cached glyph must still hold wave.png's bytes.
        assertArrayEquals(Files.readAllBytes(game.dataDir.resolve("files/tags/wave.png")), Files.readAllBytes(png));
    }

    private static void equip(String name, int id) throws Exception {
        game.panelPost("/api/mc/players/" + GameHarness.uuid(name) + "/equip", "{\"decorationId\":" + id + ",\"equip\":true}");
    }

    private static AbstractClientPlayer player(String name) {
        return Minecraft.getInstance().knownPlayers().stream()
                .filter(p -> p.getGameProfile().getName().equals(name)).findFirst().orElseThrow();
    }

    private static void onGame(Runnable task) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // If the task throws, done is never completed and get below fails with a TimeoutException
        // after 5 s.
        Minecraft.getInstance().execute(() -> {
            task.run();
            done.complete(null);
        });
        done.get(5, TimeUnit.SECONDS);
    }

    private static void awaitFile(Path dir, String suffix) throws Exception {
        // 50 checks with 100 ms sleeps give the file about 5 s to appear.
        for (int i = 0; i < 50; i++) {
            if (Files.isDirectory(dir)) {
                try (Stream<Path> files = Files.list(dir)) {
                    if (files.anyMatch(p -> p.getFileName().toString().endsWith(suffix))) return;
                }
            }
            Thread.sleep(100);
        }
        fail("No *" + suffix + " in " + dir);
    }

    /** Looks until every expected text shows (files load in the background); the [look] lines of the last look. */
    private static List<String> look(String... expected) throws Exception {
        // At most 21 looks, 200 ms apart, before failing.
        for (int i = 0; ; i++) {
            int n = game.lines().size();
            game.send("look");
            // The second space-separated word of the line containing " players" is the player
            // count. One vanilla cape line per player is awaited so the whole report is in before
            // reading.
            for (int k = Integer.parseInt(game.awaitLine(" players").split(" ")[1]); k > 0; k--) game.awaitLine(" vanilla cape: ");
            List<String> all = game.lines();
            // Only lines logged since this look was sent count.
            List<String> out = all.subList(n, all.size()).stream().filter(l -> l.startsWith("[look] ")).toList();
            if (Stream.of(expected).allMatch(e -> out.stream().anyMatch(l -> l.contains(e)))) return out;
            if (i == 20) fail("look never showed " + Arrays.toString(expected) + ": " + out);
            Thread.sleep(200);
        }
    }

    private static String line(List<String> lines, String texture) {
        // Throws NoSuchElementException when no line names the texture.
        return lines.stream().filter(l -> l.contains(texture)).findFirst().orElseThrow();
    }

    /** x, y, z and v ranges of a texture's quads: minX, maxX, minY, maxY, minZ, maxZ, minV, maxV. */
    private static float[] bounds(List<String> lines, String texture) {
        Matcher m = BOUNDS.matcher(line(lines, texture));
        // find rather than matches, since the range text is only part of the line.
        assertTrue(m.find());
        float[] b = new float[8];
        for (int i = 0; i < 8; i++) b[i] = Float.parseFloat(m.group(i + 1));
        return b;
    }
}
