// Stand-in for NeoForge's IKeyConflictContext (the game can't be had here).
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();

    boolean conflicts(IKeyConflictContext other);
}
