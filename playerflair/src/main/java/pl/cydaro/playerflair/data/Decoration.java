/*
 * Describes one cosmetic decoration that can be attached to a player, and converts it to and from
 * JSON. fromJson fills in defaults for missing or null keys and turns relative resource paths into
 * absolute URLs by adding a base URL. toJson writes the fields back without that base and leaves
 * out optional fields whose value is null. The list helpers apply the single-object conversions to
 * each element of a JsonArray, in order.
 */
package pl.cydaro.playerflair.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public record Decoration(
        int id,
        String slug,
        String name,
        String description,
        DecorationSlot slot,
        String textureUrl,
        String geometryUrl,
        String animationUrl,
        float offX, float offY, float offZ,
        float rotX, float rotY, float rotZ,
        float scale,
        String unlockType,
        String priceItemId,
        int priceItemCount,
        String permission,
        int textureFrametime,
        int sortOrder
) {
    public static final String UNLOCK_FREE = "free";
    public static final String UNLOCK_ITEM = "item";
    public static final String UNLOCK_RANK = "rank";

    /**
     * Builds the JSON shape that fromJson reads: the seven placement fields go into a nested
     * "attachment" object, and URLs are written exactly as stored.
     */
    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("slug", slug);
        o.addProperty("name", name);
        o.addProperty("description", description);
        o.addProperty("slot", slot.id());
        o.addProperty("texture", textureUrl);
        o.addProperty("geometry", geometryUrl);
        // Null optional strings are left out rather than written as JSON null; fromJson then reads
        // them back as null.
        if (animationUrl != null) o.addProperty("animation", animationUrl);
        JsonObject att = new JsonObject();
        att.addProperty("x", offX);
        att.addProperty("y", offY);
        att.addProperty("z", offZ);
        att.addProperty("rotX", rotX);
        att.addProperty("rotY", rotY);
        att.addProperty("rotZ", rotZ);
        att.addProperty("scale", scale);
        o.add("attachment", att);
        o.addProperty("unlockType", unlockType);
        if (priceItemId != null) o.addProperty("priceItemId", priceItemId);
        o.addProperty("priceItemCount", priceItemCount);
        if (permission != null) o.addProperty("permission", permission);
        // A frametime of 0 or less is not written, and fromJson reads a missing key as 0.
        if (textureFrametime > 0) o.addProperty("textureFrametime", textureFrametime);
        o.addProperty("sortOrder", sortOrder);
        return o;
    }

    /** Rozpakowuje obiekt JSON, doklejając bazowy URL do względnych ścieżek zasobów. */
    public static Decoration fromJson(JsonObject o, String baseUrl) {
        // A missing or non-object "attachment" becomes an empty object, so every placement value
        // takes its default: 0 for offsets and rotations, 1 for scale.
        JsonObject att = o.has("attachment") && o.get("attachment").isJsonObject() ? o.getAsJsonObject("attachment") : new JsonObject();
        // "id" is the only required key; if it is absent, get returns null and getAsInt throws.
        return new Decoration(
                o.get("id").getAsInt(),
                str(o, "slug", ""),
                str(o, "name", "?"),
                str(o, "description", ""),
                DecorationSlot.byId(str(o, "slot", "back")),
                absolute(baseUrl, str(o, "texture", "")),
                absolute(baseUrl, str(o, "geometry", "")),
                o.has("animation") && !o.get("animation").isJsonNull() ? absolute(baseUrl, o.get("animation").getAsString()) : null,
                f(att, "x", 0), f(att, "y", 0), f(att, "z", 0),
                f(att, "rotX", 0), f(att, "rotY", 0), f(att, "rotZ", 0), f(att, "scale", 1),
                str(o, "unlockType", "admin"),
                o.has("priceItemId") && !o.get("priceItemId").isJsonNull() ? o.get("priceItemId").getAsString() : null,
                o.has("priceItemCount") && !o.get("priceItemCount").isJsonNull() ? o.get("priceItemCount").getAsInt() : 0,
                o.has("permission") && !o.get("permission").isJsonNull() ? o.get("permission").getAsString() : null,
                o.has("textureFrametime") && !o.get("textureFrametime").isJsonNull() ? o.get("textureFrametime").getAsInt() : 0,
                o.has("sortOrder") && !o.get("sortOrder").isJsonNull() ? o.get("sortOrder").getAsInt() : 0
        );
    }

    public static JsonArray listToJson(List<Decoration> list) {
        JsonArray arr = new JsonArray();
        for (Decoration d : list) arr.add(d.toJson());
        return arr;
    }

    /**
     * Skips array elements that are not objects, but an exception from fromJson on a bad object
     * escapes and aborts the whole list.
     */
    public static List<Decoration> listFromJson(JsonArray arr, String baseUrl) {
        List<Decoration> out = new ArrayList<>();
        for (JsonElement el : arr) {
            if (el.isJsonObject()) out.add(fromJson(el.getAsJsonObject(), baseUrl));
        }
        return out;
    }

    /** Zwraca absolutny URL — przepuszcza absolutne i puste bez zmian, do względnych dokleja bazowy URL. */
    private static String absolute(String baseUrl, String path) {
        if (path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) return path;
        return baseUrl + path;
    }

    private static String str(JsonObject o, String key, String def) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
    }
    private static float f(JsonObject o, String key, float def) {
        // A value that cannot be read as a float, such as a non-numeric string, falls back to the
        // default instead of throwing.
        try { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsFloat() : def; }
        catch (Exception e) { return def; }
    }
}
