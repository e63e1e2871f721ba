package pl.cydaro.playerflair.client.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Wspólny wygląd GUI modu (garderoba, picker emoji): fazowane panele, wyśrodkowany tekst
 * i ciemne wnęki pod podglądy. Współrzędne jak w {@link GuiGraphics#fill}: x2/y2 wyłącznie.
 */
public final class FlairTheme {

    private static final int SLOT_FACE = 0xFF211B12;
    private static final int SLOT_LIP = 0xFF3A2E1E;
    private static final int SLOT_BORDER = 0xFF2C1F10;

    /** Ramka 1 px w kolorze {@code border}, wypełnienie {@code face}, cień {@code shade} wzdłuż wewnętrznej dolnej i prawej krawędzi. */
    public static void bevel(GuiGraphics g, int x1, int y1, int x2, int y2, int face, int shade, int border) {
        g.fill(x1, y1, x2, y1 + 1, border);
        g.fill(x1, y2 - 1, x2, y2, border);
        g.fill(x1, y1 + 1, x1 + 1, y2 - 1, border);
        g.fill(x2 - 1, y1 + 1, x2, y2 - 1, border);
        g.fill(x1 + 1, y1 + 1, x2 - 1, y2 - 1, face);
        g.fill(x1 + 1, y2 - 2, x2 - 1, y2 - 1, shade);
        g.fill(x2 - 2, y1 + 1, x2 - 1, y2 - 2, shade);
    }

    /** Tekst wyśrodkowany wokół {@code centreX}, bez cienia. */
    public static void centered(GuiGraphics g, Font font, String text, int centreX, int y, int colour) {
        g.drawString(font, text, centreX - font.width(text) / 2, y, colour, false);
    }

    /** Ciemna wnęka pod podgląd (ramka, ciemne wnętrze, jaśniejszy brzeg na dole i z prawej). */
    public static void slot(GuiGraphics g, int x1, int y1, int x2, int y2) {
        bevel(g, x1, y1, x2, y2, SLOT_FACE, SLOT_LIP, SLOT_BORDER);
    }

    private FlairTheme() {
    }
}
