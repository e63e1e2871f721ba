// Stand-in for NeoForge's KeyConflictContext (the game can't be had here).
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

/**
 * UNIVERSAL is always active and conflicts with every context; GUI is active while a screen is
 * open, and IN_GAME otherwise.
 */
public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL {
        public boolean isActive() { return true; }
        public boolean conflicts(IKeyConflictContext other) { return true; }
    },
    GUI {
        public boolean isActive() { return Minecraft.getInstance().screen != null; }
        public boolean conflicts(IKeyConflictContext other) { return this == other; }
    },
    IN_GAME {
        public boolean isActive() { return !GUI.isActive(); }
        public boolean conflicts(IKeyConflictContext other) { return this == other; }
    }
}
