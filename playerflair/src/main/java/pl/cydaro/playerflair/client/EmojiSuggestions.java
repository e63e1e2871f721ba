package pl.cydaro.playerflair.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import org.lwjgl.glfw.GLFW;

import pl.cydaro.playerflair.data.Tag;

/**
 * Inline {@code :slug} autocomplete for the chat input, limited to emoji tags.
 *
 * <p>Key handling runs on NeoForge's pre-input events (arrows, tab, enter are consumed while the
 * popup shows). The popup stays hidden while {@code EmojiPicker} is open.
 */
public final class EmojiSuggestions {

    /**
     * At most 8 suggestions are listed.
     */
    private static final int MAX = 8;
    private static final int ROW_H = 12;
    // Flat dark panel.
    private static final int BG = 0xff101014;
    private static final int BG_SEL = 0xff323246;
    private static final int BORDER = 0xff000000;
    private static final int BORDER_LIGHT = 0xff555560;
    private static final int TEXT = 0xffffffff;

    private static List<Tag> matches = List.of();
    private static int selected = 0;
    /**
     * -1 means no active token, and accept() does nothing in that state.
     */
    private static int tokenStart = -1;

    /** Position and width of the box, captured at render so hit-testing uses what was drawn. */
    private static int boxX, boxY, boxW;

    private EmojiSuggestions() {}

    public static void onRenderPost(ScreenEvent.Render.Post event) {
        // Stays hidden while the picker is open on the same screen.
        if (EmojiPicker.isOpen()) { clear(); return; }
        if (!(event.getScreen() instanceof ChatScreen screen)) { clear(); return; }
        EditBox box = inputOf(screen);
        if (box == null) { clear(); return; }

        // There is no text-change hook, so the token and matches are re-derived from the input
        // every frame.
        recompute(box.getValue(), box.getCursorPosition());
        if (matches.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        GuiGraphics g = event.getGuiGraphics();

        int n = matches.size();
        boxW = 8;
        List<String> labels = new ArrayList<>(n);
        for (Tag t : matches) {
            String label = t.glyph() + " :" + t.slug() + ":";
            labels.add(label);
            // Width is the widest label plus 8 px of padding, and never less than 8.
            boxW = Math.max(boxW, font.width(label) + 8);
        }
        // For 8 entries the box is 8 * 12 + 2 = 98 px tall.
        int boxH = n * ROW_H + 2;
        boxX = 2;
        // The box is placed so its bottom edge sits 16 px above the screen bottom.
        boxY = screen.height - 16 - boxH;

        g.fill(boxX - 1, boxY - 1, boxX + boxW + 1, boxY + boxH + 1, BORDER);
        g.fill(boxX, boxY, boxX + boxW, boxY + boxH, BORDER_LIGHT);
        g.fill(boxX + 1, boxY + 1, boxX + boxW - 1, boxY + boxH - 1, BG);

        for (int i = 0; i < n; i++) {
            int rowY = boxY + 1 + i * ROW_H;
            if (i == selected) g.fill(boxX + 1, rowY, boxX + boxW - 1, rowY + ROW_H, BG_SEL);
            g.drawString(font, labels.get(i), boxX + 4, rowY + 2, TEXT);
        }
    }

    // ---- input ----

    public static void onKeyPre(ScreenEvent.KeyPressed.Pre event) {
        // Uses the matches from the last rendered frame, so keys are only taken while the popup
        // was actually visible.
        if (!(event.getScreen() instanceof ChatScreen) || matches.isEmpty()) return;
        switch (event.getKeyCode()) {
            // Tab accepts the highlighted entry, like Enter.
            case GLFW.GLFW_KEY_TAB -> { accept(event.getScreen()); event.setCanceled(true); }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { accept(event.getScreen()); event.setCanceled(true); }
            // Arrow keys wrap around at both ends of the list.
            case GLFW.GLFW_KEY_DOWN -> { selected = (selected + 1) % matches.size(); event.setCanceled(true); }
            case GLFW.GLFW_KEY_UP -> { selected = (selected - 1 + matches.size()) % matches.size(); event.setCanceled(true); }
            // Remembering lastQuery makes the next recompute() find it suppressed and keep the
            // list empty.
            case GLFW.GLFW_KEY_ESCAPE -> { suppressedQuery = lastQuery; matches = List.of(); event.setCanceled(true); }
            default -> {}
        }
    }

    /**
     * The exact {@code :query} the user just escaped out of. Without remembering it, {@link #recompute}
     * re-derives the same list on the very next frame and the popup snaps back — escape would do
     * nothing. Any other query value clears it, so the suppression ends as soon as the token
     * actually changes.
     */
    private static String suppressedQuery = null;
    /** Last query the popup was built for; lets {@link #recompute} tell a real query change apart from a render tick. */
    private static String lastQuery = "";

    public static void onMousePre(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!(event.getScreen() instanceof ChatScreen) || matches.isEmpty()) return;
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_LEFT) return;
        double mx = event.getMouseX(), my = event.getMouseY();
        int boxH = matches.size() * ROW_H + 2;
        // The bounds include the box edges.
        if (mx < boxX || mx > boxX + boxW || my < boxY || my > boxY + boxH) return;
        // Rows start below the 1 px top border. A click on the bottom border yields row == size
        // and is ignored.
        int row = (int) ((my - (boxY + 1)) / ROW_H);
        if (row >= 0 && row < matches.size()) {
            selected = row;
            accept(event.getScreen());
            event.setCanceled(true);
        }
    }

    /**
     * Replaces the text from the ':' up to the cursor and keeps what follows the cursor. For "hi
     * :sm" + "le" with the cursor after "sm", the result is "hi " + insert + "le".
     */
    private static void accept(Object screen) {
        if (!(screen instanceof ChatScreen chat) || selected < 0 || selected >= matches.size()) return;
        EditBox box = inputOf(chat);
        if (box == null || tokenStart < 0) return;
        Tag tag = matches.get(selected);

        String v = box.getValue();
        int cursor = box.getCursorPosition();
        // Guards against the input having changed since the frame that set tokenStart.
        if (tokenStart > v.length() || cursor > v.length()) return;

        String before = v.substring(0, tokenStart);
        String after = v.substring(cursor);
        String insert = tag.insert();
        box.setValue(before + insert + after);
        box.moveCursorTo(before.length() + insert.length(), false);
        clear();
    }

    // ---- logic ----

    private static void recompute(String value, int cursor) {
        List<Tag> emojis = FontPackManager.emojiTags();
        if (emojis.isEmpty() || cursor <= 0 || cursor > value.length()) { clear(); return; }

        // Walk back over slug characters to find the ':' that opens the token under the cursor.
        int i = cursor - 1;
        while (i >= 0) {
            char c = value.charAt(i);
            if (c == ':') break;
            if (!isWordChar(c)) { clear(); return; }
            i--;
        }
        // No ':' was found before a non-slug character or the start of the text.
        if (i < 0) { clear(); return; }
        // ':' must start a token, not sit mid-word (so it doesn't pop up inside "a:b" or a URL).
        if (i > 0 && !Character.isWhitespace(value.charAt(i - 1))) { clear(); return; }

        // A bare ':' gives an empty query, which every slug starts with, so it lists the first 8
        // emoji.
        String query = value.substring(i + 1, cursor).toLowerCase();
        if (query.equals(suppressedQuery)) { clear(); return; }
        // Any other query ends the Escape suppression.
        suppressedQuery = null;
        tokenStart = i;

        // Prefix hits first, then substring hits.
        List<Tag> starts = new ArrayList<>();
        List<Tag> contains = new ArrayList<>();
        for (Tag t : emojis) {
            String s = t.slug();
            if (s.startsWith(query)) starts.add(t);
            else if (s.contains(query)) contains.add(t);
        }
        starts.addAll(contains);
        // A copy of the first MAX entries, so prefix hits fill the list first.
        matches = starts.size() > MAX ? List.copyOf(starts.subList(0, MAX)) : starts;
        // Only a CHANGED query resets the highlight. This runs every frame while the popup shows,
        // so resetting unconditionally would undo arrow-key moves right after they happen.
        if (!query.equals(lastQuery)) { selected = 0; lastQuery = query; }
        // Keeps the highlight in range when the list shrinks without the query changing.
        if (selected >= matches.size()) selected = 0;
    }

    /**
     * Leaves lastQuery and suppressedQuery untouched so Escape suppression survives frames where
     * the popup is hidden.
     */
    private static void clear() { matches = List.of(); selected = 0; tokenStart = -1; }

    /**
     * Only ASCII letters, digits, '_' and '-' can appear between the ':' and the cursor.
     */
    private static boolean isWordChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                || (c >= '0' && c <= '9') || c == '_' || c == '-';
    }

    private static EditBox inputOf(ChatScreen screen) {
        return screen.getFocused() instanceof EditBox box ? box : null;
    }
}
