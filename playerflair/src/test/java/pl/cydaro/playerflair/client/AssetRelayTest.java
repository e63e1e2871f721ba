/*
 * Runs the relay test against its own panel stub, started with the private-assets flag set, on a
 * copy of the stub data with three extra files: a large noise PNG, a text file named broken.png
 * and an empty PNG. The catalog equips four decorations for Steve, and one of them points at the
 * panel through "localhost". The test then checks the chunked relay, the refusal of that address,
 * both load failures and the cache contents.
 */
package pl.cydaro.playerflair.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.cydaro.playerflair.GameHarness;

import stubs.panel.PanelServer;

/**
 * C8 z S11: panel z --private-assets nie oddaje plików klientowi bez sekretu, więc idą przez relay
 * serwera (duży plik w kilku kawałkach); adres spoza panelu serwer odrzuca; pusty plik czeka
 * minutę, nieczytelny godzinę i wypada z cache.
 */
class AssetRelayTest {

    private static PanelServer panel;
    private static GameHarness game;
    private static Path data;

    @BeforeAll
    static void start() throws Exception {
        data = Files.createTempDirectory("pf-private");
        Path source = Path.of("..", "stubs", "panel-data");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path p : files.toList()) Files.copy(p, data.resolve(source.relativize(p).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        BufferedImage noise = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
        // The fixed seed makes the noise, and so the PNG size, the same on every run, and noise
        // barely compresses.
        Random random = new Random(1);
        for (int i = 0; i < 512 * 512; i++) noise.setRGB(i % 512, i / 512, random.nextInt());
        ImageIO.write(noise, "png", data.resolve("files/big.png").toFile());
        Files.writeString(data.resolve("files/broken.png"), "not a png");
        Files.write(data.resolve("files/empty.png"), new byte[0]);
        panel = PanelServer.start(0, data, GameHarness.SECRET, true);
        Files.writeString(data.resolve("catalog.json"), "[" + deco(1, "back", "/files/big.png", "badge") + ","
                + deco(2, "head", "/files/broken.png", "crown") + "," + deco(3, "wings", "/files/empty.png", "wings") + ","
                + deco(4, "shoulder_left", panel.url().replace("127.0.0.1", "localhost") + "/files/crown.png", "crown") + "]");
        // Equips are posted over raw HTTP because the harness, and so panelPost, is not running
        // yet.
        for (int id = 1; id <= 4; id++) {
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(panel.url() + "/api/mc/players/" + GameHarness.uuid("Steve") + "/equip"))
                    .header("Authorization", "Bearer " + GameHarness.SECRET)
                    .POST(HttpRequest.BodyPublishers.ofString("{\"decorationId\":" + id + ",\"equip\":true}")).build(),
                    HttpResponse.BodyHandlers.discarding());
        }
        // $URL is replaced here first, so the game points at this panel and not at the one the
        // harness starts.
        game = GameHarness.start(GameHarness.CONFIG.replace("$URL", panel.url()));
    }

    @AfterAll
    static void stop() throws Exception {
        game.close();
        panel.stop();
        try (Stream<Path> files = Files.walk(data)) {
            files.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    @Test
    void c8s11RefusedFilesComeThroughTheServerRelayInChunks() throws Exception {
        String url = panel.url() + "/files/";
        byte[] big = Files.readAllBytes(data.resolve("files/big.png"));
        // 262144 bytes is 256 KiB, so the file needs at least three chunks.
        assertTrue(big.length > 2 * 262144, "several 256 KiB chunks");
        game.send("login Steve", "wait 0.5", "look");
        // The client's direct request is refused with 401, which sends the file through the server
        // relay.
        game.awaitLine("[panel] GET /files/big.png 401");
        game.awaitLine("Relay " + url + "big.png (" + big.length + " B) dla Steve");
        // The relay turns down the "localhost" URL because it does not start with the panel
        // address.
        game.awaitLine("poprosił o spoza panelu: " + panel.url().replace("127.0.0.1", "localhost"));
        game.awaitLine("Błąd parsowania " + url + "broken.png");
        game.awaitLine("Nie udało się załadować " + url + "empty.png: pusty plik (ponowię za 60 s)");
        game.awaitLine("Załadowano zasób: " + url + "big.png");
        try (Stream<Path> cache = Files.list(game.gameDir.resolve("playerflair_cache"))) {
            Path copy = cache.filter(p -> p.toString().endsWith("_big.png")).findFirst().orElseThrow();
            assertArrayEquals(big, Files.readAllBytes(copy));
        }
        // The copy that did not parse leaves the cache, so a later try downloads it again.
        try (Stream<Path> cache = Files.list(game.gameDir.resolve("playerflair_cache"))) {
            assertTrue(cache.noneMatch(p -> p.toString().endsWith("_broken.png")));
        }
        game.send("look", "wait 0.5", "look");
        game.awaitLine("_big.png: 4 quads");
        // A failed file waits a minute, one that does not parse an hour: neither is asked for again.
        game.assertNoLine("Relay " + url + "empty.png");
        game.assertNoLine("Relay " + url + "broken.png");
    }

    private static String deco(int id, String slot, String texture, String model) {
        return String.format("{\"id\":%d,\"slug\":\"d%d\",\"name\":\"D%d\",\"slot\":\"%s\",\"texture\":\"%s\","
                + "\"geometry\":\"/files/%s.geo.json\",\"unlockType\":\"free\"}", id, id, id, slot, texture, model);
    }
}
