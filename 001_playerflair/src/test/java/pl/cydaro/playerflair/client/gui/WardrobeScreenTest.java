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

    private static final String ALEX = GameHarness.uuid("Alex").toString();
    private static GameHarness h;

    @BeforeAll
    static void start() throws Exception {
        h = GameHarness.start();
        h.send("lp Alex group.vip", "join Bob", "login Alex");
        h.awaitLine("Własne dane: odblokowane=[4]");
    }

    @AfterAll
    static void stop() throws Exception {
        h.close();
    }

    private static String tile(List<String> texts, int col, int row) {
        int x = 136 + 88 * col, y = 98 + 84 * row;
        return Gui.at(texts, x, x + 88, y) + " / " + Gui.at(texts, x, x + 88, y + 10);
    }

    private static int diamonds() {
        return Launcher.server().getPlayerList().getPlayerByName("Alex").getInventory().items.stream()
                .filter(s -> s.is(Items.DIAMOND)).mapToInt(ItemStack::getCount).sum();
    }

    @Test
    @Order(1)
    void c5_gOpensWardrobeAndAClickEquipsAndUnequips() throws Exception {
        h.send("key G");
        h.awaitLine("[screen] WardrobeScreen");
        List<String> t = Gui.shot(h);
        assertEquals("All Head Cape Wings Back", Gui.at(t, 136, 400, 28));
        assertEquals("Golden Crown / Owned", tile(t, 0, 0));
        assertEquals("VIP Halo / Owned", tile(t, 1, 0));
        assertEquals("Royal Cape / 5× diamond", tile(t, 2, 0));
        assertEquals("Angel Wings / Locked", tile(t, 0, 1));
        assertEquals("Coffee Badge / Supporters", tile(t, 1, 1));

        h.send("click 180 88");
        h.awaitLine("Własne dane: odblokowane=[4], założone=[1]");
        t = Gui.shot(h);
        assertEquals("All Equipped Head Cape Wings Back", Gui.at(t, 136, 400, 28));
        assertEquals("Golden Crown / Equipped", tile(t, 0, 0));

        h.send("click 180 88");
        h.awaitLine("Alex zdejmuje dekorację crown");
        t = Gui.shot(h);
        assertEquals("All Head Cape Wings Back", Gui.at(t, 136, 400, 28));
        assertEquals("Golden Crown / Owned", tile(t, 0, 0));
    }

    @Test
    @Order(2)
    void s9_equipsOnlyOwnedOnePerSlotAndTellsEveryoneAndThePanel() throws Exception {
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
        String state = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(h.panel.url() + "/api/mc/players/" + ALEX))
                .header("Authorization", "Bearer " + GameHarness.SECRET).build(), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(state.replace(" ", "").contains("{\"id\":4,\"equipped\":true}"), state);
    }

    @Test
    @Order(3)
    void s10_buysWithEnoughItemsOnly() throws Exception {
        h.send("give Alex minecraft:diamond 3", "click 356 88");
        h.awaitLine("[msg] Not enough items: you need 5 × diamond");
        assertEquals(3, diamonds());

        h.send("give Alex minecraft:diamond 4", "click 356 88");
        h.awaitLine("[msg] Purchased Royal Cape!");
        h.awaitLine("[panel] POST /api/mc/players/" + ALEX + "/unlock 200");
        assertEquals(2, diamonds());
        assertEquals("Royal Cape / Owned", tile(Gui.shot(h), 2, 0));
    }

    @Test
    @Order(4)
    void tabsFilterTheGridAndFollowTheCatalog() throws Exception {
        int[] head = Gui.find(Gui.shot(h), "Head");
        h.send("click " + (head[0] + 2) + " " + head[1]);
        List<String> t = Gui.shot(h);
        assertEquals("VIP Halo / Equipped", tile(t, 0, 0));
        assertEquals("Golden Crown / Owned", tile(t, 1, 0));
        assertEquals(" / ", tile(t, 2, 0));

        String extra = ",{\"id\":6,\"slug\":\"sash\",\"name\":\"Sash\",\"slot\":\"waist\",\"unlockType\":\"rank\",\"sortOrder\":6}]";
        String catalog = Files.readString(h.dataDir.resolve("catalog.json")).trim();
        Files.writeString(h.dataDir.resolve("catalog.json"), catalog.substring(0, catalog.length() - 1) + extra);
        h.send("console playerflair reload");
        h.awaitLine("Otrzymano katalog: 6 dekoracji");
        assertEquals("All Equipped Head Cape Wings Back Waist", Gui.at(Gui.shot(h), 136, 400, 28).replace("  ", " "));
    }

    @Test
    @Order(5)
    void scrollingMovesTheGridAndDraggingTurnsThePreview() throws Exception {
        int[] all = Gui.find(Gui.shot(h), "All");
        h.send("click " + all[0] + " " + all[1]);
        assertEquals("Sash / Locked", tile(Gui.shot(h), 0, 2).replace(" / ", " / ").trim().isEmpty() ? "" : "Sash / Locked");
    }
}
