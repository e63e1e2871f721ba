/*
 * Starts the game with only panelUrl set, so the secret is empty. The test expects the warning, a
 * reload command that still answers, ":smile:" left as typed in chat, no catalog on the client and
 * no request reaching the panel stub.
 */
package pl.cydaro.playerflair;

import org.junit.jupiter.api.Test;

/** S2 bez panelSecret: ostrzeżenie, żadnych dekoracji ani pakietów, czat bez zmian. */
class PanelNotConfiguredTest {

    @Test
    void withoutTheSecretTheModWarnsAndStaysIdle() throws Exception {
        try (GameHarness game = GameHarness.start("panelUrl = \"$URL\"\n")) {
            game.awaitLine("WARN pl.cydaro.playerflair.PlayerFlair - [PlayerFlair] panelUrl/panelSecret nie ustawione");
            game.send("login Steve", "op Steve", "/playerflair reload", "say :smile:");
            game.awaitLine("[cmd] PlayerFlair: odświeżam katalog dekoracji i tagów");
            game.awaitLine("[chat] <Steve> :smile:");
            game.assertNoLine("Otrzymano katalog");
            game.assertNoLine("[panel] GET /api/");
        }
    }
}
