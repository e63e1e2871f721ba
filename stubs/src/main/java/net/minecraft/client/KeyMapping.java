// Stand-in for Minecraft's KeyMapping (the game can't be had here).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.neoforged.neoforge.client.settings.IKeyConflictContext;

/**
 * A key binding that counts presses, which consumeClick takes back one at a time; the game's click
 * is static and finds mappings by key, while here the host clicks each instance.
 */
public class KeyMapping {
    private final String name;
    private final String category;
    private final IKeyConflictContext context;
    private final InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.context = context;
        this.key = new InputConstants.Key(type, keyCode);
        this.category = category;
    }

    public String getName() { return name; }
    public IKeyConflictContext getKeyConflictContext() { return context; }
    public InputConstants.Key getKey() { return key; }

    /** One press of the bound key; the host calls it. */
    public void click() { clickCount++; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
