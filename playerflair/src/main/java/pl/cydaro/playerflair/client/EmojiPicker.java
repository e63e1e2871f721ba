package pl.cydaro.playerflair.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import org.lwjgl.glfw.GLFW;

import pl.cydaro.playerflair.client.gui.FlairTheme;
import pl.cydaro.playerflair.data.Tag;

/**
 * Emoji picker widget, drawn over {@code ChatScreen}:
 * <ul>
 *   <li>a button bottom-right that toggles a popup,</li>
 *   <li>the popup holds a search box and the grid, with category tabs when there is more than one.</li>
 * </ul>
 *
 * <p>Categories are derived from whatever tags are loaded:
 * <ul>
 *   <li>{@code emoji} — everyone, when any emoji are loaded,</li>
 *   <li>{@code rank}, {@code other} — operators only (level 2).</li>
 * </ul>
 * The tab strip disappears when only one applies, so a non-OP with an emoji-only pack just sees a grid.
 */
public final class EmojiPicker {

    /**
     * Side of the square toggle button, in pixels.
     */
    private static final int BTN = 12;

    /**
     * With 8 px of padding, the panel fits (178 - 8) / 18 = 9 columns of cells.
     */
    private static final int CELL = 18;
    private static final int PANEL_W = 178;
    private static final int PANEL_H = 122;

    /**
     * Static state outlives a single chat screen and is only cleared by reset(), so an open popup
     * or a typed search carries over to the next ChatScreen.
     */
    private static boolean open = false;
    private static String search = "";
    private static int catIndex = 0;
    private static double scroll = 0;
    private static int hoverIdx = -1;

    // State from last render, used by the input hooks (which run after render).
    private static int btnX, btnY;
    /**
     * Captured during render and read by the input hooks. Hit-testing therefore uses the last
     * drawn frame, and all of these are zero before the first render.
     */
    private static int gridX, gridYTop, gridYBottom, cols;
    /**
     * Rebuilt every render. It stays empty when there is a single category, so tab clicks can
     * never match then.
     */
    private static final List<int[]> tabHit = new ArrayList<>(); // {x0, x1, catIdx}
    private static List<Tag> shown = List.of();
    private static List<String> cats = List.of();

    private EmojiPicker() {}

    public static boolean isOpen() { return open; }

    public static void reset() { open = false; search = ""; catIndex = 0; scroll = 0; }

    /**
     * False with no player, so the rank and other categories stay hidden outside a world.
     */
    private static boolean isOp() {
        return Minecraft.getInstance().player != null && Minecraft.getInstance().player.hasPermissions(2);
    }

    /** Categories that are usable right now; OP-only ones are hidden for everyone else. */
    private static List<String> categories() {
        List<Tag> all = FontPackManager.allTags();
        boolean op = isOp();
        List<String> out = new ArrayList<>();
        boolean hasEmoji = all.stream().anyMatch(t -> Tag.CATEGORY_EMOJI.equals(t.category()));
        boolean hasRank  = all.stream().anyMatch(t -> "rank".equals(t.category()));
        boolean hasOther = all.stream().anyMatch(t -> "other".equals(t.category()));
        if (hasEmoji) out.add(Tag.CATEGORY_EMOJI);
        if (op && hasRank)  out.add("rank");
        if (op && hasOther) out.add("other");
        return out;
    }

    private static String catLabel(String cat) {
        return Component.translatable("playerflair.picker.cat." + cat).getString();
    }

    /**
     * Matching is case-insensitive on slug or name. An empty search returns every tag of the
     * category in load order.
     */
    private static List<Tag> tagsFor(String cat) {
        String q = search.toLowerCase();
        List<Tag> out = new ArrayList<>();
        for (Tag t : FontPackManager.allTags()) {
            if (!cat.equals(t.category())) continue;
            if (!q.isEmpty() && !t.slug().toLowerCase().contains(q) && !t.name().toLowerCase().contains(q)) continue;
            out.add(t);
        }
        return out;
    }

    // ---- rendering ----

    public static void onRenderPost(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof ChatScreen screen)) return;
        GuiGraphics g = event.getGuiGraphics();
        Font font = Minecraft.getInstance().font;
        int mx = event.getMouseX(), my = event.getMouseY();

        // Recomputed every frame, so a pack reload or an OP change can shrink the list. catIndex
        // falls back to the first tab when it goes out of range.
        cats = categories();
        // No category means nothing is ever in shown, so the whole UI (button included) has to go.
        if (cats.isEmpty()) return;
        if (catIndex >= cats.size()) catIndex = 0;

        // Toggle button, anchored to the bottom-right corner of the screen.
        btnX = screen.width - BTN - 3;
        btnY = screen.height - BTN - 2;
        boolean btnHover = mx >= btnX && mx < btnX + BTN && my >= btnY && my < btnY + BTN;
        FlairTheme.bevel(g, btnX, btnY, btnX + BTN, btnY + BTN,
                open ? 0xff5CB8AC : (btnHover ? 0xffECC873 : 0xffD7A648),
                open ? 0xff2A6B64 : 0xffB9842F, 0xff2C1F10);
        String icon = buttonIcon();
        drawScaledGlyph(g, font, icon, btnX + BTN / 2f, btnY + BTN / 2f, 8);

        if (!open) return;

        // The panel is right-aligned with a 3 px margin and sits 2 px above the button.
        int px2 = screen.width - 3, px = px2 - PANEL_W;
        int py2 = btnY - 2, py = py2 - PANEL_H;
        FlairTheme.bevel(g, px, py, px2, py2, 0xffECE0C2, 0xffECE0C2, 0xff2C1F10);

        // Search box
        int sx = px + 4, sy = py + 4, sw = PANEL_W - 8, sh = 12;
        g.fill(sx, sy, sx + sw, sy + sh, 0xff2C1F10);
        g.fill(sx + 1, sy + 1, sx + sw - 1, sy + sh - 1, 0xff211B12);
        String shownSearch = search.isEmpty()
                ? Component.translatable("playerflair.picker.search").getString() : search + "_";
        g.drawString(font, font.plainSubstrByWidth(shownSearch, sw - 6), sx + 4, sy + 2,
                search.isEmpty() ? 0xff7D6F4E : 0xffD8C79A, false);

        // Here top = py + 19. The tab strip adds 16 (13 tall plus a 3 px gap), and onMousePre
        // assumes the tabs occupy exactly gridYTop - 16 to gridYTop.
        int top = sy + sh + 3;

        // Category tabs — only when there is actually a choice between them.
        tabHit.clear();
        if (cats.size() > 1) {
            int tx = px + 4;
            for (int i = 0; i < cats.size(); i++) {
                String label = catLabel(cats.get(i));
                int tw = font.width(label) + 10;
                boolean active = i == catIndex;
                FlairTheme.bevel(g, tx, top, tx + tw, top + 13,
                        active ? 0xff5CB8AC : 0xffE4D4AF,
                        active ? 0xff2A6B64 : 0xffB9842F, 0xff2C1F10);
                g.drawString(font, label, tx + 5, top + 3, active ? 0xffffffff : 0xff43331C, false);
                tabHit.add(new int[]{tx, tx + tw, i});
                tx += tw + 2;
            }
            top += 16;
        }

        // Grid
        shown = tagsFor(cats.get(catIndex));
        gridX = px + 4;
        gridYTop = top;
        gridYBottom = py2 - 14; // leave room for the footer line
        cols = Math.max(1, (PANEL_W - 8) / CELL);
        int areaH = gridYBottom - gridYTop;
        // Ceiling division, e.g. 20 tags in 9 columns gives 3 rows.
        int rows = (shown.size() + cols - 1) / cols;
        // Without tabs areaH = 89. Six rows (108 px) give maxScroll 19, while three rows (54 px)
        // give 0.
        double maxScroll = Math.max(0, rows * CELL - areaH);
        // The scroll handler subtracts without bounds, so the clamp happens here, once per frame.
        scroll = Math.max(0, Math.min(scroll, maxScroll));

        hoverIdx = -1;
        // The scissor clips rows that are only partly inside the grid.
        g.enableScissor(gridX, gridYTop, px2 - 4, gridYBottom);
        for (int i = 0; i < shown.size(); i++) {
            int col = i % cols, row = i / cols;
            int cx = gridX + col * CELL, cy = gridYTop - (int) scroll + row * CELL;
            // Rows entirely outside the visible band are skipped.
            if (cy + CELL < gridYTop || cy > gridYBottom) continue;
            // Hover also requires the pointer to be inside the visible band, so a clipped cell
            // under the tabs or footer never highlights.
            boolean hov = mx >= cx && mx < cx + CELL && my >= cy && my < cy + CELL
                    && my >= gridYTop && my < gridYBottom;
            if (hov) { g.fill(cx, cy, cx + CELL, cy + CELL, 0x55ffffff); hoverIdx = i; }
            drawScaledGlyph(g, font, shown.get(i).glyph(), cx + CELL / 2f, cy + CELL / 2f, 15);
        }
        g.disableScissor();

        // Scrollbar
        if (maxScroll > 0) {
            // Thumb height is proportional to the visible fraction, with a minimum of 12, e.g. 89
            // * 89 / 108 gives 73.
            int barH = Math.max(12, (int) ((float) areaH * areaH / (rows * CELL)));
            // Maps scroll 0..maxScroll to the range gridYTop..gridYTop + areaH - barH.
            int barY = gridYTop + (int) ((areaH - barH) * scroll / maxScroll);
            g.fill(px2 - 3, gridYTop, px2 - 1, gridYBottom, 0x40000000);
            g.fill(px2 - 3, barY, px2 - 1, barY + barH, 0xffB9842F);
        }

        // Footer: slug of the hovered tag
        String foot = (hoverIdx >= 0 && hoverIdx < shown.size())
                ? ":" + shown.get(hoverIdx).slug() + ":" : "";
        g.drawString(font, font.plainSubstrByWidth(foot, PANEL_W - 8), px + 4, py2 - 11, 0xff8A7148, false);
    }

    private static String buttonIcon() {
        // The first emoji, or a plain smiley when none are loaded.
        List<Tag> emoji = FontPackManager.emojiTags();
        return emoji.isEmpty() ? "☺" : emoji.get(0).glyph();
    }

    /** Draws a glyph centred on (cx, cy), scaled to fit maxSize (vanilla text is 8px tall). */
    private static void drawScaledGlyph(GuiGraphics g, Font font, String glyph, float cx, float cy, int maxSize) {
        int w = Math.max(1, font.width(glyph));
        // Glyphs narrower than 8 are sized as if 8 wide, and scale is capped at 1.6. For example,
        // a 9-wide glyph at maxSize 15 would scale to 1.67, so it gets 1.6.
        float scale = Math.min(1.6f, (float) maxSize / Math.max(w, 8));
        g.pose().pushPose();
        g.pose().translate(cx, cy, 0);
        g.pose().scale(scale, scale, 1f);
        // -4 centres the 8 px line height on cy.
        g.drawString(font, glyph, -w / 2, -4, 0xffffffff, false);
        g.pose().popPose();
    }

    // ---- input (NeoForge input events cancel the matching Minecraft callback) ----

    public static void onMousePre(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!(event.getScreen() instanceof ChatScreen screen)) return;
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_LEFT) return;
        double mx = event.getMouseX(), my = event.getMouseY();

        // The button is tested before the open check, so it both opens and closes the popup.
        if (mx >= btnX && mx < btnX + BTN && my >= btnY && my < btnY + BTN) {
            open = !open; event.setCanceled(true); return;
        }
        if (!open) return;

        for (int[] t : tabHit) {
            // Tabs are assumed to sit directly above the grid, 16 px tall.
            if (mx >= t[0] && mx < t[1] && my >= gridYTop - 16 && my < gridYTop) {
                catIndex = t[2]; scroll = 0; event.setCanceled(true); return;
            }
        }
        // No right-edge test here. The col < cols check below rejects clicks past the last column.
        if (mx >= gridX && my >= gridYTop && my < gridYBottom) {
            int col = (int) ((mx - gridX) / CELL);
            // Scroll is added because the grid content is drawn shifted up by scroll.
            int row = (int) ((my - gridYTop + scroll) / CELL);
            if (col >= 0 && col < cols) {
                int idx = row * cols + col;
                // Empty trailing cells fall through to the panel check below and are just
                // absorbed.
                if (idx >= 0 && idx < shown.size()) {
                    insertIntoChat(screen, shown.get(idx));
                    event.setCanceled(true); return;
                }
            }
        }
        // Clicks over the panel are absorbed so they don't reach the chat behind it; clicks outside close it.
        int px2 = screen.width - 3, px = px2 - PANEL_W, py2 = btnY - 2, py = py2 - PANEL_H;
        if (mx >= px && mx < px2 && my >= py && my < py2) { event.setCanceled(true); }
        else { open = false; event.setCanceled(true); }
    }

    public static void onScrollPre(ScreenEvent.MouseScrolled.Pre event) {
        if (!open || !(event.getScreen() instanceof ChatScreen)) return;
        double mx = event.getMouseX(), my = event.getMouseY();
        if (mx >= gridX && my >= gridYTop && my < gridYBottom) {
            // One wheel notch moves one cell row. The next render clamps the result.
            scroll -= event.getScrollDeltaY() * CELL;
            event.setCanceled(true);
        }
    }

    public static void onKeyPre(ScreenEvent.KeyPressed.Pre event) {
        if (!open || !(event.getScreen() instanceof ChatScreen)) return;
        int key = event.getKeyCode();
        if (key == GLFW.GLFW_KEY_ESCAPE) { open = false; event.setCanceled(true); return; } // ESC: close the popup, not chat
        if (key == GLFW.GLFW_KEY_BACKSPACE) { // BACKSPACE edits the search
            // Backspace on an empty search is still consumed, so it never edits the chat line
            // while the popup is open.
            if (!search.isEmpty()) search = search.substring(0, search.length() - 1);
            event.setCanceled(true);
        }
    }

    public static void onCharPre(ScreenEvent.CharacterTyped.Pre event) {
        if (!open || !(event.getScreen() instanceof ChatScreen)) return;
        char c = event.getCodePoint();
        // Control characters, and anything typed once the search reaches 32 characters, are not
        // cancelled and go to the chat input instead.
        if (c >= ' ' && search.length() < 32) {
            search = search + c;
            event.setCanceled(true);
        }
    }

    /** Inserts the tag's text at the chat input cursor. */
    private static void insertIntoChat(ChatScreen screen, Tag tag) {
        if (!(screen.getFocused() instanceof EditBox box)) return;
        String v = box.getValue();
        // The cursor is clamped to the text length before splitting.
        int c = Math.min(box.getCursorPosition(), v.length());
        String insert = tag.insert();
        box.setValue(v.substring(0, c) + insert + v.substring(c));
        box.moveCursorTo(c + insert.length(), false);
    }
}
