/*
 * Builds a game directory as a previous session would have left it, with a font pack and a saved
 * tag catalog, then runs the stub launcher on it with "quit" as its only console input and
 * captures everything it prints. The saved default.json has two bitmap providers but only the
 * image for 57344 (U+E000) exists on disk. The start is expected to load both saved tags, drop the
 * provider without its PNG and reload the pack with one glyph plus the space advance.
 */
package pl.cydaro.playerflair.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import stubs.launcher.Launcher;

/**
 * C1 i C3 przy starcie gry z font packiem poprzedniej sesji: katalog tagów z dysku jest od razu,
 * a wpis default.json bez swojego PNG wypada. GameHarness tworzy katalog gry dopiero przy starcie,
 * więc ten test uruchamia launcher sam, na przygotowanym katalogu.
 */
class FontPackStartTest {

    @Test
    void c1c3StartLoadsTheSavedTagsAndDropsFontEntriesWithoutTheirPng() throws Exception {
        Path game = Files.createTempDirectory("pf-game");
        Path pack = game.resolve("playerflair_cache/fontpack");
        Files.createDirectories(pack.resolve("assets/minecraft/textures/font/playerflair"));
        Files.createDirectories(pack.resolve("assets/minecraft/font"));
        // Only 57344.png is copied, so the second bitmap provider below, for 57345.png, has no
        // image.
        Files.copy(Path.of("../stubs/panel-data/files/tags/smile.png"), pack.resolve("assets/minecraft/textures/font/playerflair/57344.png"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":34,\"description\":\"tags\"}}");
        // The space provider's key is the surrogate pair that the final assertion reports as
        // U+FE001 with advance 2, so the repair must keep it.
        Files.writeString(pack.resolve("assets/minecraft/font/default.json"), "{\"providers\":["
                + "{\"type\":\"bitmap\",\"file\":\"minecraft:font/playerflair/57344.png\",\"ascent\":7,\"height\":8,\"chars\":[\"\uE000\"]},"
                + "{\"type\":\"bitmap\",\"file\":\"minecraft:font/playerflair/57345.png\",\"ascent\":7,\"height\":8,\"chars\":[\"\uE001\"]},"
                + "{\"type\":\"space\",\"advances\":{\"\uDBB8\uDC01\":2}}]}");
        Files.writeString(game.resolve("playerflair_cache/tags.json"), "{\"signature\":\"old\",\"tags\":["
                + "{\"slug\":\"smile\",\"name\":\"Smile\",\"category\":\"emoji\",\"codepoint\":57344,\"image\":\"http://127.0.0.1:9/smile.png\"},"
                + "{\"slug\":\"wave\",\"name\":\"Wave\",\"category\":\"emoji\",\"codepoint\":57345,\"image\":\"http://127.0.0.1:9/wave.png\",\"advance\":2}]}");

        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // One autoflushing stream takes both stdout and stderr, so their lines land in a single
        // log in the order written.
        PrintStream out = System.out, err = System.err, both = new PrintStream(log, true, StandardCharsets.UTF_8);
        System.setOut(both);
        System.setErr(both);
        try {
            Launcher.run(new String[] {"--gameDir", game.toString()}, new ByteArrayInputStream("quit\n".getBytes()));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String lines = log.toString(StandardCharsets.UTF_8);
        // Echoes the captured log to the real stdout so it still shows in the test output.
        out.print(lines);
        assertTrue(lines.contains("Wczytano zapamiętany katalog tagów: 2"));
        // Both saved tags have category emoji, so both count here even though only one has an
        // image.
        assertEquals(2, FontPackManager.emojiTags().size());
        // The one skipped glyph is the provider for 57345.png.
        assertTrue(lines.contains("Naprawiono font pack przy starcie: pominięto 1 glifów bez obrazka."));
        assertTrue(lines.contains("[resources] reload playerflair_fontpack: font 1 bitmap glyphs "
                + "[U+E000 minecraft:font/playerflair/57344.png 8x8], space advances {U+FE001=2}"));
    }
}
