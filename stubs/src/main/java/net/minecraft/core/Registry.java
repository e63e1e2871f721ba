// Stand-in for Minecraft's Registry (the game can't be had here): id <-> value.
package net.minecraft.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class Registry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new HashMap<>();

    public synchronized T register(ResourceLocation id, T value) {
        // A repeated id replaces the old value here; the game's registries reject a duplicate key.
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public synchronized Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }

    public synchronized ResourceLocation getKey(T value) { return byValue.get(value); }
}
