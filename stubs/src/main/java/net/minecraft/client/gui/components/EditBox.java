// Stand-in for Minecraft's EditBox (the game can't be had here).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Keeps a length-capped string and one cursor, edits them from typed characters and a few keys,
 * and scrolls to keep the cursor shown; unlike the game's EditBox, it ignores modifiers and keeps
 * no selection, so there is no copy, paste or word jump.
 */
public class EditBox implements GuiEventListener {
    private final Font font;
    private final int x, y, width, height;
    private String value = "";
    private int cursorPos;
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
    }

    public void setMaxLength(int length) { maxLength = length; }
    public int getCursorPosition() { return cursorPos; }
    public void moveCursorTo(int pos, boolean extendSelection) { cursorPos = Math.max(0, Math.min(value.length(), pos)); }

    public void insertText(String text) {
        String s = text.substring(0, Math.min(text.length(), maxLength - value.length()));
        value = value.substring(0, cursorPos) + s + value.substring(cursorPos);
        cursorPos += s.length();
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // Control characters and the section sign are not allowed in chat.
        if (c < ' ' || c == 127 || c == '\u00a7') return false;
        insertText(String.valueOf(c));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursorPos > 0) { value = value.substring(0, cursorPos - 1) + value.substring(cursorPos); cursorPos--; }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (cursorPos < value.length()) value = value.substring(0, cursorPos) + value.substring(cursorPos + 1);
            }
            case GLFW.GLFW_KEY_LEFT -> moveCursorTo(cursorPos - 1, false);
            case GLFW.GLFW_KEY_RIGHT -> moveCursorTo(cursorPos + 1, false);
            case GLFW.GLFW_KEY_HOME -> moveCursorTo(0, false);
            case GLFW.GLFW_KEY_END -> moveCursorTo(value.length(), false);
            default -> { return false; }
        }
        return true;
    }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int ty = y + (height - 8) / 2;
        // Keeps the cursor in view by dropping characters from the left.
        int from = Math.max(0, cursorPos - width / 6 + 1);
        String shown = font.plainSubstrByWidth(value.substring(from), width);
        g.drawString(font, shown, x, ty, 0xFFE0E0E0);
        int cx = x + font.width(value.substring(from, cursorPos));
        g.fill(cx, ty - 1, cx + 1, ty + 9, 0xFFD0D0D0);
    }
}
