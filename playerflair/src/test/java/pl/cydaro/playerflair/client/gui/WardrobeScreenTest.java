/*
 * Drives the wardrobe screen through the harness with keys, clicks, scrolls and drags. It reads
 * the result back as drawn texts via Gui.shot, as pixels from the saved screenshot, as log lines,
 * as the server-side inventory and as the panel's HTTP state. All tests share one game started
 * once and run in @Order sequence. Each depends on what earlier ones left behind: equipped items,
 * the bought cape, the extended catalog and the scroll position. The tile helper turns a column
 * and row into the GUI coordinates given in the class comment.
 */
package pl.cydaro.playerflair.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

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
import pl.cydaro.playerflair.client.Gui;
import stubs.launcher.Launcher;

/**
 * Garderoba w grze (GUI 427x240): kafelki 88x84 od (136, 46), trzy w wierszu; nazwa kafelka w
 * y = 98 + 84 * wiersz, status 10 px niżej. Alex ma group.vip (VIP Halo), Bob jest online.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WardrobeScreenTest {

    /**
     * UUID string the harness derives for Alex, used in expected log lines and panel paths.
     */
    private static final String ALEX = GameHarness.uuid("Alex").toString();
    private static GameHarness h;

    @BeforeAll
    static void start() throws Exception {
        h = GameHarness.start();
        // Grants Alex group.vip before he logs in, and brings Bob online as a second player.
        h.send("lp Alex group.vip", "join Bob", "login Alex");
        // Waiting for unlocked [4] makes sure the vip unlock has arrived before any test opens the
        // wardrobe.
        h.awaitLine("Własne dane: odblokowane=[4]");
    }

    @AfterAll
    static void stop() throws Exception {
        h.close();
    }

    private static String tile(List<String> texts, int col, int row) {
        // For column 1, row 0 this reads x 224..311, with the name at y 98 and the status at y
        // 108. An empty tile gives " / ".
        int x = 136 + 88 * col, y = 98 + 84 * row;
        return Gui.at(texts, x, x + 88, y) + " / " + Gui.at(texts, x, x + 88, y + 10);
    }

    /** Liczba kolorów we wnętrzu miniatury kafelka (pusta wnęka ma dwa) na ostatnim zrzucie. */
    private static long thumbColours(int col, int row) throws Exception {
        // Reads shot.png, the default file of Gui.shot, so this must follow a plain shot.
        var img = ImageIO.read(h.gameDir.resolve("shot.png").toFile());
        // The factor 2 maps GUI units to screenshot pixels; tile (0, 0) gives pixel (318, 104),
        // and an 84x84 pixel window is scanned from there.
        int x = 2 * (159 + 88 * col), y = 2 * (52 + 84 * row);
        return IntStream.range(0, 84 * 84).map(i -> img.getRGB(x + i % 84, y + i / 84)).distinct().count();
    }

    private static int diamonds() {
        // Reads the server player's main inventory directly and sums every diamond stack in it.
        return Launcher.server().getPlayerList().getPlayerByName("Alex").getInventory().items.stream()
                .filter(s -> s.is(Items.DIAMOND)).mapToInt(ItemStack::getCount).sum();
    }

    @Test
    @Order(1)
    void c5_gOpensWardrobeAndAClickEquipsAndUnequips() throws Exception {
        h.send("key G");
        h.awaitLine("[screen] WardrobeScreen");
        h.awaitLine("Załadowano zasób: " + h.panel.url() + "/files/crown.png");
        h.awaitLine("Załadowano zasób: " + h.panel.url() + "/files/cape.png");
        // Two ticks pass after both textures load and before the frame is captured.
        h.send("tick 2");
        List<String> t = Gui.shot(h);
        assertTrue(thumbColours(0, 0) > 2, "crown preview");
        assertTrue(thumbColours(2, 0) > 2, "cape texture");
        // The tab labels on row y 28 across x 136..399, joined left to right.
        assertEquals("All Head Cape Wings Back", Gui.at(t, 136, 400, 28));
        assertEquals("Golden Crown / Owned", tile(t, 0, 0));
        assertEquals("VIP Halo / Owned", tile(t, 1, 0));
        assertEquals("Royal Cape / 5× diamond", tile(t, 2, 0));
        assertEquals("Angel Wings / Locked", tile(t, 0, 1));
        assertEquals("Coffee Badge / Supporters", tile(t, 1, 1));

        // (180, 88) lies inside tile (0, 0), which spans x 136..223 and y 46..129, so this clicks
        // Golden Crown.
        h.send("click 180 88");
        h.awaitLine("Własne dane: odblokowane=[4], założone=[1]");
        t = Gui.shot(h);
        assertEquals("All Equipped Head Cape Wings Back", Gui.at(t, 136, 400, 28));
        assertEquals("Golden Crown / Equipped", tile(t, 0, 0));

        // A second click on the same tile unequips it.
        h.send("click 180 88");
        h.awaitLine("Alex zdejmuje dekorację crown");
        t = Gui.shot(h);
        assertEquals("All Head Cape Wings Back", Gui.at(t, 136, 400, 28));
        assertEquals("Golden Crown / Owned", tile(t, 0, 0));
    }

    @Test
    @Order(2)
    void s9_equipsOnlyOwnedOnePerSlotAndTellsEveryoneAndThePanel() throws Exception {
        // Clicks tile (0, 0), tile (1, 0) and the locked tile (0, 1). The final style [4] shows
        // that VIP Halo replaced the crown in its slot. The locked Angel Wings produce no log
        // line.
        h.send("click 180 88", "click 268 88", "click 180 172", "tick 2");
        h.awaitLine("Alex zakłada dekorację crown");
        h.awaitLine("Alex zakłada dekorację vip_halo");
        h.awaitLine("Styl gracza " + ALEX + ": [4]");
        h.awaitLine("[panel] POST /api/mc/players/" + ALEX + "/equip 200");
        h.awaitLine("[panel] POST /api/mc/players/" + ALEX + "/equip 200");
        List<String> t = Gui.shot(h);
        assertEquals("VIP Halo / Equipped", tile(t, 0, 0));
        assertEquals("Golden Crown / Owned", tile(t, 1, 0));
        assertEquals("Angel Wings / Locked", tile(t, 0, 1));
        h.assertNoLine("angel_wings");
        // Asks the panel directly, with the shared secret, whether it recorded id 4 as equipped.
        // Spaces are stripped so the JSON formatting does not matter.
        String state = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(h.panel.url() + "/api/mc/players/" + ALEX))
                .header("Authorization", "Bearer " + GameHarness.SECRET).build(), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(state.replace(" ", "").contains("{\"id\":4,\"equipped\":true}"), state);
    }

    @Test
    @Order(3)
    void s10_buysWithEnoughItemsOnly() throws Exception {
        // 3 diamonds are below the price of 5. (356, 88) is tile (2, 0), Royal Cape.
        h.send("give Alex minecraft:diamond 3", "click 356 88");
        h.awaitLine("[msg] Not enough items: you need 5 × diamond");
        // A refused purchase leaves the inventory untouched.
        assertEquals(3, diamonds());

        // 3 + 4 = 7 diamonds, the purchase takes 5 and leaves 2.
        h.send("give Alex minecraft:diamond 4", "click 356 88");
        h.awaitLine("[msg] Purchased Royal Cape!");
        h.awaitLine("[panel] POST /api/mc/players/" + ALEX + "/unlock 200");
        assertEquals(2, diamonds());
        assertEquals("Royal Cape / Owned", tile(Gui.shot(h), 2, 0));
    }

    @Test
    @Order(4)
    void tabsFilterTheGridAndTheGridFollowsTheCatalog() throws Exception {
        int[] head = Gui.find(Gui.shot(h), "Head");
        // Clicking 2 px right of where the label starts lands inside it.
        h.send("click " + (head[0] + 2) + " " + head[1]);
        List<String> t = Gui.shot(h);
        assertEquals("VIP Halo / Equipped", tile(t, 0, 0));
        assertEquals("Golden Crown / Owned", tile(t, 1, 0));
        // The Head tab shows only two decorations, so the third tile draws nothing.
        assertEquals(" / ", tile(t, 2, 0));

        int[] all = Gui.find(t, "All");
        String extra = ",{\"id\":6,\"slug\":\"sash\",\"name\":\"Sash\",\"slot\":\"back\",\"unlockType\":\"rank\",\"sortOrder\":6}"
                + ",{\"id\":7,\"slug\":\"bow\",\"name\":\"Bow\",\"slot\":\"back\",\"unlockType\":\"rank\",\"sortOrder\":7}]";
        String catalog = Files.readString(h.dataDir.resolve("catalog.json")).trim();
        // Trims the closing "]" off the saved catalog and appends two back-slot entries that close
        // the array again. This requires the file to end with "]" after trimming.
        Files.writeString(h.dataDir.resolve("catalog.json"), catalog.substring(0, catalog.length() - 1) + extra);
        // Reloads the catalog, then clicks All so the grid is rebuilt from the seven decorations.
        h.send("console playerflair reload", "click " + all[0] + " " + all[1]);
        h.awaitLine("Otrzymano katalog: 7 dekoracji");
        assertEquals("Sash / Locked", tile(Gui.shot(h), 2, 1));
    }

    @Test
    @Order(5)
    void scrollingMovesTheGridAndDraggingTurnsThePreview() throws Exception {
        // Golden Crown's name sits on row 0 (y 98) before scrolling.
        assertEquals(98, Gui.find(Gui.shot(h), "Golden Crown")[1]);
        // One notch at a point inside the grid moves it 20 px: 98 becomes 78.
        h.send("scroll 300 150 -1");
        assertEquals(78, Gui.find(Gui.shot(h), "Golden Crown")[1]);

        h.send("click 70 100");
        Gui.shot(h, "before.png");
        // Drags 30 px to the right from the point clicked above, then releases.
        h.send("drag 70 100 30 0", "release 70 100");
        Gui.shot(h, "after.png");
        var before = ImageIO.read(h.gameDir.resolve("before.png").toFile()).getRGB(40, 48, 208, 416, null, 0, 208);
        var after = ImageIO.read(h.gameDir.resolve("after.png").toFile()).getRGB(40, 48, 208, 416, null, 0, 208);
        assertNotEquals(List.of(before), List.of(after));
    }

    @Test
    @Order(6)
    void escapeClosesAndEndsTheHoverPreviewAndGNeverOpensOverAnotherScreen() throws Exception {
        h.send("click 180 172", "key ESCAPE");
        h.awaitLine("[screen] none");
        // The flag is on only around the read and is cleared in finally, so this static client
        // state does not leak into rendering.
        ClientFlairState.setRenderingWardrobePreview(true);
        try {
            assertNull(ClientFlairState.getWardrobePreviewOverride());
        } finally {
            ClientFlairState.setRenderingWardrobePreview(false);
        }

        // T opens chat and G follows while chat is open; waiting for the shot confirms the frames
        // after G were handled before checking that no wardrobe opened.
        h.send("key T", "key G", "tick 3", "shot s.png");
        h.awaitLine("[shot] ");
        h.awaitLine("[screen] ChatScreen");
        h.assertNoLine("[screen] WardrobeScreen");
        // With chat closed, the same G key now opens the wardrobe.
        h.send("key ESCAPE", "key G");
        h.awaitLine("[screen] none");
        h.awaitLine("[screen] WardrobeScreen");
    }
}
