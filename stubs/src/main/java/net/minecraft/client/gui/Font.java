// Stand-in for Minecraft's Font (the game can't be had here).
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;

import net.minecraft.network.chat.Component;

/** Every character is 6 px wide on a 9 px line; glyphs come from a java.awt monospaced font. */
public class Font {
    private static final int ADVANCE = 6;
    private static final java.awt.Font AWT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * ADVANCE;
    }

    public int width(Component text) { return width(text.getString()); }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int n = Math.min(text.codePointCount(0, text.length()), Math.max(0, maxWidth / ADVANCE));
        return text.substring(0, text.offsetByCodePoints(0, n));
    }

    /** Draws the text with its top-left corner at (x, y) in the graphics' current transform. */
    void draw(Graphics2D g, String text, int x, int y, int argb) {
        g.setColor(new Color(argb, true));
        g.setFont(AWT);
        int cx = x;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == ' ') { cx += ADVANCE; continue; }
            // A glyph the font lacks (e.g. a tag's private-use glyph) is drawn as a box.
            if (AWT.canDisplay(cp)) g.drawString(new String(Character.toChars(cp)), cx, y + 7);
            else g.drawRect(cx, y, ADVANCE - 2, 7);
            cx += ADVANCE;
        }
    }
}
