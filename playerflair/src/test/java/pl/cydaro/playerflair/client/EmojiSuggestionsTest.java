/*
 * Types into chat in a game with a tag catalog, reads the suggestion list from screenshots and
 * checks matching, the eight-row limit, wrap-around arrow keys, clicks and when ESCAPE hides the
 * list.
 */
package pl.cydaro.playerflair.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pl.cydaro.playerflair.GameHarness;

/** Podpowiedzi emoji w czacie: lista z lewej nad polem czatu, wiersze po 12 px, tekst od x = 6. */
class EmojiSuggestionsTest {

    private static GameHarness h;

    @BeforeAll
    static void start() throws Exception {
        h = Gui.startWithTags();
    }

    @AfterAll
    static void stop() throws Exception {
        h.close();
    }

    /** Slugi pokazanych podpowiedzi, od góry. */
    private static List<String> suggestions() throws InterruptedException {
        // Going by the split, each entry gives x, y and the text; rows at x = 6 are sorted by y,
        // and the first word (the glyph) is dropped to leave the slug.
        return Gui.shot(h).stream().map(t -> t.split("[, ]", 3)).filter(p -> p[0].equals("6"))
                .sorted(Comparator.comparingInt(p -> Integer.parseInt(p[1])))
                .map(p -> p[2].substring(p[2].indexOf(' ') + 1)).toList();
    }

    @Test
    void c6_typedTokenListsPrefixMatchesFirstAndTabInsertsTheTag() throws Exception {
        h.send("key T", "type hi :sm");
        // Prefix matches come first; ":cosmic:" contains "sm" further in and comes after them.
        assertEquals(List.of(":smile:", ":smirk:", ":cosmic:"), suggestions());
        h.send("key TAB", "key ENTER");
        h.awaitLine("[chat] <Alex> hi " + Gui.glyph(1));
    }

    @Test
    void atMostEightAndTheArrowsWrapAround() throws Exception {
        h.send("key T", "type :");
        List<String> shown = suggestions();
        assertEquals(8, shown.size());
        assertEquals(List.of(":cosmic:", ":e07:"), List.of(shown.get(0), shown.get(7)));
        // The selection starts on row 0: UP wraps to row 7, DOWN wraps to 0, DOWN goes to 1. So
        // the first ENTER inserts glyph 1 and the second sends it.
        h.send("key UP", "key DOWN", "key DOWN", "key ENTER", "key ENTER");
        h.awaitLine("[chat] <Alex> " + Gui.glyph(1));
    }

    @Test
    void aClickOnARowInsertsItsTag() throws Exception {
        h.send("key T", "type x :smi");
        int y = Gui.find(Gui.shot(h), Gui.glyph(1) + " :smile:")[1];
        // y + 2 falls inside the 12 px row whose text starts at y.
        h.send("click 10 " + (y + 2), "key ENTER");
        h.awaitLine("[chat] <Alex> x " + Gui.glyph(1));
    }

    @Test
    void escapeHidesTheListUntilTheQueryChanges() throws Exception {
        h.send("key T", "type :sm", "key ESCAPE");
        assertEquals(List.of(), suggestions());
        h.send("type i");
        assertEquals(List.of(":smile:", ":smirk:", ":cosmic:"), suggestions());
        // ":smiq" lists nothing, so ESCAPE reaches the chat and closes it.
        h.send("type q", "key ESCAPE");
        h.awaitLine("[screen] none");
        h.assertNoLine("[chat]");
    }

    @Test
    void nothingAfterAColonInsideAWord() throws Exception {
        h.send("key T", "type a:sm");
        // A colon right after a letter does not start a token, so "a:sm" lists nothing.
        assertEquals(List.of(), suggestions());
        h.send("key ESCAPE");
        h.awaitLine("[screen] none");
    }
}
