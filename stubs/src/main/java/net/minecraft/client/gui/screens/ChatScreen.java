// Stand-in for Minecraft's ChatScreen (the game can't be had here).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

import stubs.launcher.Launcher;

/**
 * Sends a trimmed, non-empty line to the launcher, as a command without its slash or as chat, and
 * keeps no sent-message history, unlike the game's ChatScreen.
 */
public class ChatScreen extends Screen {
    protected EditBox input;
    private final String initial;

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }

    @Override
    protected void init() {
        input = new EditBox(font, 4, height - 12, width - 4, 12, Component.translatable("chat.editBox"));
        input.setMaxLength(256);
        input.setValue(initial);
        setFocused(input);
    }

    /** Chat leaves the world behind it undimmed. */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.fill(2, height - 14, width - 2, height - 2, 0x80000000);
        input.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            handleChatInput(input.getValue());
            if (minecraft.screen == this) minecraft.setScreen(null);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    public void handleChatInput(String line) {
        String text = line.trim();
        if (text.isEmpty()) return;
        if (text.startsWith("/")) Launcher.command(text.substring(1));
        else Launcher.chat(text);
    }
}
