/*
 * Opens chat in a game that has a tag catalog, works the emoji picker with keys, clicks and
 * scrolls at the pixel positions given above, and reads the rendered text from screenshots. The
 * tests run in order, and only the last one makes Alex an operator.
 */
package pl.cydaro.playerflair.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import pl.cydaro.playerflair.GameHarness;

/**
 * Picker emoji w czacie (GUI 427x240): przycisk w rogu (412..424, 226..238), panel 246..424 x
 * 102..224, wyszukiwarka z tekstem w (254, 108), siatka 9 kolumn komórek 18 px od (250, 121),
 * a z zakładkami (tekst w y = 124) od (250, 137).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EmojiPickerTest {

    private static GameHarness h;

    @BeforeAll
    static void start() throws Exception {
        h = Gui.startWithTags();
    }

    @AfterAll
    static void stop() throws Exception {
        h.close();
    }

    /** Napisy zakładek (glify siatki bez zakładek leżą w tym samym wierszu, ale to nie litery). */
    private static String tabs() throws InterruptedException {
        // Runs of non-letters become one space, so glyphs drop out and e.g. "Emoji Ranks Other" is
        // left.
        return Gui.at(Gui.shot(h), 250, 424, 124).replaceAll("\\P{L}+", " ").trim();
    }

    @Test
    @Order(1)
    void c7_cornerButtonOpensThePickerAndACellInsertsTheTag() throws Exception {
        h.send("key T", "click 418 232");
        assertEquals("Search...", Gui.at(Gui.shot(h), 250, 424, 108));
        // (259, 130) lies in the first grid cell, (250..268, 121..139); the second corner click
        // closes the picker, so the search row is empty.
        h.send("click 259 130", "click 418 232");
        assertEquals("", Gui.at(Gui.shot(h), 250, 424, 108));
        h.send("key ENTER");
        h.awaitLine("[chat] <Alex> " + Gui.glyph(0));
    }

    @Test
    @Order(2)
    void typingSearchesAndBackspaceEditsTheSearchNotTheChat() throws Exception {
        h.send("key T", "click 418 232", "type smi");
        // The trailing "_" is the search field's cursor.
        assertEquals("smi_", Gui.at(Gui.shot(h), 250, 424, 108));
        h.send("key BACKSPACE");
        assertEquals("sm_", Gui.at(Gui.shot(h), 250, 424, 108));
        // "smir" leaves glyph 2 in the first cell; the four backspaces after the insert must not
        // remove it from the chat.
        h.send("type ir", "click 259 130", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE",
                "key ESCAPE", "key ENTER");
        h.awaitLine("[chat] <Alex> " + Gui.glyph(2));
    }

    @Test
    @Order(3)
    void aCellInsertsAtTheChatCursorAndTheWheelScrollsTheGrid() throws Exception {
        // LEFT puts the cursor between "a" and "b"; one wheel step moves the grid by a row of 9,
        // so the first cell then holds glyph 9.
        h.send("key T", "type ab", "key LEFT", "click 418 232", "scroll 300 150 -1", "click 259 130",
                "key ESCAPE", "key ENTER");
        h.awaitLine("[chat] <Alex> a" + Gui.glyph(9) + "b");
    }

    @Test
    @Order(4)
    void aClickOutsideClosesIt() throws Exception {
        // (100, 50) is outside the panel, which closes the picker but leaves the chat open for the
        // ESCAPE.
        h.send("key T", "click 418 232", "click 100 50");
        assertEquals("", Gui.at(Gui.shot(h), 250, 424, 108));
        h.send("key ESCAPE");
        h.awaitLine("[screen] none");
    }

    @Test
    @Order(5)
    void rankAndOtherTabsOnlyForOperators() throws Exception {
        h.send("key T", "click 418 232");
        assertEquals("", tabs());
        h.send("op Alex");
        assertEquals("Emoji Ranks Other", tabs());
        int x = Gui.find(Gui.shot(h), "Ranks")[0];
        // y = 126 is on the tab text row; with tabs the grid starts at y = 137, so (259, 146) is
        // its first cell.
        h.send("click " + x + " 126", "click 259 146", "key ESCAPE", "key ENTER");
        h.awaitLine("[chat] <Alex> " + new String(Character.toChars(0xE100)));
    }
}
