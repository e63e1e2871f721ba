// Stand-in for Minecraft's Item (the game can't be had here).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

public class Item {
    @Override
    public String toString() {
        var id = BuiltInRegistries.ITEM.getKey(this);
        return id != null ? id.getPath() : "unregistered_item";
    }
}
