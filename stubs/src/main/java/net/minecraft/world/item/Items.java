// Stand-in for Minecraft's Items (the game can't be had here): elytra and the vanilla items the sample data prices in.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = register("air");
    public static final Item ELYTRA = register("elytra");
    public static final Item DIAMOND = register("diamond");
    public static final Item EMERALD = register("emerald");
    public static final Item GOLD_INGOT = register("gold_ingot");

    private static Item register(String path) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(path), new Item());
    }

    /** Loads this class, so the items above are registered. */
    public static void bootstrap() {}

    private Items() {}
}
