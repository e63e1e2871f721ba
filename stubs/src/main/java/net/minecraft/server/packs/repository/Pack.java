// Stand-in for Minecraft's Pack (the game can't be had here): a pack whose pack.mcmeta was read.
package net.minecraft.server.packs.repository;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;

public class Pack {
    private static final Logger LOGGER = LoggerFactory.getLogger(Pack.class);
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final PackSelectionConfig selection;

    private Pack(PackLocationInfo location, ResourcesSupplier resources, PackSelectionConfig selection) {
        this.location = location;
        this.resources = resources;
        this.selection = selection;
    }

    /** A pack when its pack.mcmeta holds a "pack" object, else null (logged). */
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type,
                                         PackSelectionConfig selection) {
        try (PathPackResources r = resources.openPrimary(location)) {
            byte[] meta = r.getRootResource("pack.mcmeta");
            JsonElement root = meta == null ? null : JsonParser.parseString(new String(meta, StandardCharsets.UTF_8));
            // Any "pack" object passes here; the game also parses its fields, such as pack_format
            // and description, and rejects a pack whose section fails to parse.
            if (root != null && root.isJsonObject() && root.getAsJsonObject().get("pack") instanceof JsonObject) {
                return new Pack(location, resources, selection);
            }
            LOGGER.warn("Missing metadata in pack {}", location.id());
        } catch (Exception e) {
            LOGGER.warn("Failed to read pack {} metadata: {}", location.id(), e.toString());
        }
        return null;
    }

    public String getId() { return location.id(); }
    public PackLocationInfo location() { return location; }
    public boolean isRequired() { return selection.required(); }
    public boolean isFixedPosition() { return selection.fixedPosition(); }
    public Position getDefaultPosition() { return selection.defaultPosition(); }

    public PathPackResources open() {
        return resources.openPrimary(location);
    }

    public enum Position { TOP, BOTTOM }

    public interface ResourcesSupplier {
        PathPackResources openPrimary(PackLocationInfo location);
    }
}
