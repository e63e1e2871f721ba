/*
 * Describes an emoji tag drawn as a font glyph at a fixed codepoint, and builds the chat text that
 * shows it. When the advance is non-zero, insert() adds a second, invisible spacer codepoint that
 * is SPACER_OFFSET above the glyph. Tags are read from and written to JSON like decorations, and
 * relative image paths are made absolute with a base URL. listFromJson quietly drops any element
 * it cannot parse.
 */
package pl.cydaro.playerflair.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Emoji tag – an inline glyph at a font codepoint, with its image and metrics.
 */
public record Tag(
        String slug,
        String name,
        String category,
        int codepoint,
        String imageUrl,
        int height,
        int ascent,
        int advance,
        String permission
) {
    public static final String CATEGORY_EMOJI = "emoji";

    /** Offset of the invisible spacer codepoint that follows the emoji glyph. */
    public static final int SPACER_OFFSET = 0xF0000;

    /** UTF-16 string of the emoji character itself. */
    public String glyph() {
        // Character.toChars returns one char for a BMP codepoint and a surrogate pair for a
        // supplementary one; it throws if the codepoint is not valid.
        return new String(Character.toChars(codepoint));
    }

    /** Codepoint of the invisible spacer of the emoji character. */
    public int spacerCodepoint() {
        // For example, codepoint 0xE001 gives spacer 0xFE001. A codepoint above 0x10FFFF minus the
        // offset would give an invalid value, and toChars would reject it.
        return codepoint + SPACER_OFFSET;
    }

    /**
     * Text inserted into the chat: the emoji glyph, followed by the invisible
     * spacer when the tag has a non-zero advance.
     */
    public String insert() {
        // With codepoint 0xE001 and advance 4, the result is the glyph char followed by the
        // two-char surrogate pair of 0xFE001. With advance 0 it is only the glyph.
        return advance != 0 ? glyph() + new String(Character.toChars(spacerCodepoint())) : glyph();
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("slug", slug);
        o.addProperty("name", name);
        o.addProperty("category", category);
        o.addProperty("codepoint", codepoint);
        o.addProperty("image", imageUrl);
        o.addProperty("height", height);
        o.addProperty("ascent", ascent);
        o.addProperty("advance", advance);
        if (permission != null) o.addProperty("permission", permission);
        return o;
    }

    public static Tag fromJson(JsonObject o, String baseUrl) {
        return new Tag(
                str(o, "slug", ""),
                str(o, "name", "?"),
                str(o, "category", "other"),
                o.get("codepoint").getAsInt(),
                absolute(baseUrl, str(o, "image", "")),
                i(o, "height", 8),
                i(o, "ascent", 7),
                i(o, "advance", 0),
                o.has("permission") && !o.get("permission").isJsonNull() ? o.get("permission").getAsString() : null
        );
    }

    public static JsonArray listToJson(List<Tag> list) {
        JsonArray arr = new JsonArray();
        for (Tag t : list) arr.add(t.toJson());
        return arr;
    }

    public static List<Tag> listFromJson(JsonArray arr, String baseUrl) {
        List<Tag> out = new ArrayList<>();
        for (JsonElement el : arr) {
            if (!el.isJsonObject()) continue;
            // Each element is parsed on its own, so a broken tag is dropped while the rest of the
            // catalog is still loaded.
            try {
                out.add(fromJson(el.getAsJsonObject(), baseUrl));
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    private static String absolute(String baseUrl, String path) {
        if (path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) return path;
        return baseUrl + path;
    }

    private static String str(JsonObject o, String key, String def) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
    }

    private static int i(JsonObject o, String key, int def) {
        try {
            return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : def;
        } catch (Exception e) {
            return def;
        }
    }
}
