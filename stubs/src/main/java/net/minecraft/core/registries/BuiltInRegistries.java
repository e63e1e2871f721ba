// Stand-in for Minecraft's BuiltInRegistries (the game can't be had here): the items of Items.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>();

    static {
        // Registers the vanilla items when the registry is reached before Items.
        Items.bootstrap();
    }

    private BuiltInRegistries() {}
}
