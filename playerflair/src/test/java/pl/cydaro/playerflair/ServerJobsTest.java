/*
 * Shares one game across tests run in the given order, and each test relies on the state left by
 * the earlier ones: equips posted to the panel, permissions, ops, logins and the edited tags file.
 * Each awaitLine searches only the output after that test's latest send.
 */
package pl.cydaro.playerflair;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Zadania serwera S1–S8 i S12 w jednej grze (kolejne testy korzystają ze stanu poprzednich). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerJobsTest {

    /**
     * These offline UUIDs match the ones in the panel paths and in the mod's log lines.
     */
    private static final String STEVE = GameHarness.uuid("Steve").toString();
    private static final String ALEX = GameHarness.uuid("Alex").toString();
    private static GameHarness game;

    @BeforeAll
    static void start() throws Exception {
        // Only catalogRefreshMinutes contains "= 0" in CONFIG, so this sets a refresh every minute
        // for the s3 test.
        game = GameHarness.start(GameHarness.CONFIG.replace("= 0", "= 1"));
    }

    @AfterAll
    static void stop() throws Exception {
        game.close();
    }

    @Test
    @Order(1)
    void s1LoadingConstructsTheModWithItsConfig() throws Exception {
        // No send has happened yet, so this searches the startup output from the very first line.
        game.awaitLine("Loaded config " + game.gameDir.resolve("config/playerflair-common.toml"));
        game.awaitLine("Constructed pl.cydaro.playerflair.PlayerFlair for mod playerflair");
    }

    @Test
    @Order(2)
    void s2ServerStartLoadsBothCatalogsFromThePanel() throws Exception {
        game.awaitLine("[PlayerFlair] Katalog: 5 dekoracji");
        game.awaitLine("[PlayerFlair] Katalog tagów: 3 (emoji: 2)");
    }

    @Test
    @Order(3)
    void s4JoinSendsCatalogsKnownStylesAndOwnDataWithRankUnlocks() throws Exception {
        // Panel state is set directly over HTTP before either player joins, so the join has to
        // load it.
        game.panelPost("/api/mc/players/" + ALEX + "/equip", "{\"decorationId\":1,\"equip\":true}");
        game.panelPost("/api/mc/players/" + STEVE + "/equip", "{\"decorationId\":2,\"equip\":true}");
        game.send("lp Steve playerflair.deco.angel_wings", "lp Steve group.vip", "join Alex");
        game.awaitLine("[panel] GET /api/mc/players/" + ALEX + " 200");
        game.send("wait 0.5", "login Steve");
        game.awaitLine("Otrzymano katalog: 5 dekoracji");
        game.awaitLine("Otrzymano katalog tagów: 3");
        game.awaitLine("Styl gracza " + ALEX + ": [1]");
        // Only decoration 2 was posted for Steve, so 3 and 4 are expected to come from the lp
        // grants given above.
        game.awaitLine("Własne dane: odblokowane=[2, 3, 4], założone=[2]");
        game.awaitLine("Styl gracza " + STEVE + ": [2]");
    }

    @Test
    @Order(4)
    void s5LeaveDropsThePlayersState() throws Exception {
        // Logging Steve in again gives a fresh client list that must no longer contain Alex's
        // style.
        game.send("leave Alex", "logout", "login Steve");
        game.awaitLine("Własne dane:");
        game.assertNoLine("Styl gracza " + ALEX);
    }

    @Test
    @Order(5)
    void s6ChatReplacesKnownEmojiAndKeepsTheRest() throws Exception {
        // The expected result for :wave: is two characters: U+E001 followed by the code point
        // 0xE001 + 0xF0000 = 0xFE001.
        String wave = "\uE001" + new String(Character.toChars(0xE001 + 0xF0000));
        game.send("say hi :smile: :nope: :wave:", "say :nope::smile:", "say plain :nope: text");
        game.awaitLine("[chat] <Steve> hi \uE000 :nope: " + wave);
        // The colon that closes ":nope:" is not used up, so ":smile:" right after it is still
        // replaced.
        game.awaitLine("[chat] <Steve> :nope:\uE000");
        game.awaitLine("[chat] <Steve> plain :nope: text");
    }

    @Test
    @Order(6)
    void s7ReloadNeedsLevelTwoAndRefreshesBothCatalogs() throws Exception {
        game.send("/playerflair reload");
        // Before "op Steve" the command is reported as unknown.
        game.awaitLine("[cmd] Unknown or incomplete command");
        game.send("op Steve", "/playerflair reload");
        game.awaitLine("[cmd] PlayerFlair: odświeżam katalog dekoracji i tagów");
        game.awaitLine("Otrzymano katalog: 5 dekoracji");
        game.awaitLine("Katalog tagów: 3 (emoji: 2, bez zmian)");
    }

    @Test
    @Order(7)
    void s8SyncByNameUuidAllAndOffline() throws Exception {
        game.panelPost("/api/mc/players/" + STEVE + "/equip", "{\"decorationId\":1,\"equip\":true}");
        game.send("/playerflair sync Steve");
        game.awaitLine("[cmd] PlayerFlair: synchronizuję gracza Steve");
        game.awaitLine("Własne dane: odblokowane=[1, 2, 3, 4], założone=[1, 2]");
        String bare = STEVE.replace("-", "");
        // The second form puts a '-' after every 4 of the 32 hex digits and then adds one more, so
        // it ends in "--". Both forms must still resolve to Steve.
        game.send("/playerflair sync " + bare, "/playerflair sync " + bare.replaceAll("(.{4})", "$1-") + "-");
        game.awaitLine("[cmd] PlayerFlair: synchronizuję gracza " + STEVE);
        game.awaitLine("[cmd] PlayerFlair: synchronizuję gracza " + STEVE);
        // Bob is offline, both by name and by UUID, and "sync all" runs from the console and
        // reloads the catalog.
        game.send("/playerflair sync Bob", "/playerflair sync " + GameHarness.uuid("Bob"), "console playerflair sync all");
        game.awaitLine("[cmd] PlayerFlair: gracz offline — zsynchronizuje się przy wejściu");
        game.awaitLine("[cmd] PlayerFlair: gracz offline — zsynchronizuje się przy wejściu");
        game.awaitLine("[cmd] PlayerFlair: synchronizuję wszystkich graczy");
        game.awaitLine("[PlayerFlair] Katalog: 5 dekoracji");
    }

    @Test
    @Order(8)
    void s3RefreshEveryConfiguredMinuteSendsTagsOnlyWhenChanged() throws Exception {
        String tags = Files.readString(game.dataDir.resolve("tags.json"));
        // Deletes the entry with slug "vip" along with its leading comma, which leaves 2 tags.
        Files.writeString(game.dataDir.resolve("tags.json"), tags.replaceFirst(",\\s*\\{\"slug\": \"vip\".*}", ""));
        // 1200 ticks is one minute at 20 ticks per second, which matches the refresh interval set
        // in start().
        game.send("tick 1200");
        game.awaitLine("Katalog tagów: 2 (emoji: 2)");
        game.awaitLine("Otrzymano katalog tagów: 2");
        game.send("tick 1200");
        game.awaitLine("Katalog tagów: 2 (emoji: 2, bez zmian)");
        game.awaitLine("Otrzymano katalog: 5 dekoracji");
        game.send("say done");
        game.awaitLine("[chat] <Steve> done");
        // The cursor now starts at "say done", so this only covers lines printed after the chat
        // marker was sent.
        game.assertNoLine("Otrzymano katalog tagów");
    }

    @Test
    @Order(9)
    void s12StopClearsEverythingAndANewStartWorks() throws Exception {
        // The second start runs in the same game, which the PanelClient's rebuilt HTTP client
        // allows.
        game.send("stop", "start");
        game.awaitLine("Launcher - Server stopped");
        game.awaitLine("[PlayerFlair] Katalog: 5 dekoracji");
        // Unchanged tags count as new: the stop cleared the previous tag catalog.
        game.awaitLine("Katalog tagów: 2 (emoji: 2)");
        game.send("login Steve");
        game.awaitLine("Otrzymano katalog: 5 dekoracji");
        game.awaitLine("Własne dane: odblokowane=[1, 2, 3, 4], założone=[1, 2]");
    }

    @Test
    @Order(10)
    void wrongSecretLeavesTheCatalogEmptyWithAWarning() throws Exception {
        // The mod keeps the old secret, so every panel request now gets 401.
        game.panel.setSecret("another");
        game.send("stop", "start", "login Steve");
        game.awaitLine("[panel] GET /api/mc/catalog 401");
        game.awaitLine("WARN pl.cydaro.playerflair.PlayerFlair - [PlayerFlair] Panel: GET " + game.panel.url() + "/api/mc/catalog nieudane");
        // The failed catalog request leaves the client with an empty catalog and no data from
        // before.
        game.awaitLine("Otrzymano katalog: 0 dekoracji");
    }
}
