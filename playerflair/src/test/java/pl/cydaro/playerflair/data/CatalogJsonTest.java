/*
 * Checks that Decoration and Tag lists read from Gson arrays fill in defaults for missing or
 * mistyped fields, drop entries that can't be used, and prefix paths that start with "/" with the
 * base passed to listFromJson. It also checks that listToJson output, read back as text under a
 * different base, gives equal records. The JSON is written inline with single quotes, and arr
 * turns it into real JSON first.
 */
package pl.cydaro.playerflair.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.Test;

class CatalogJsonTest {

    /**
     * Every single quote becomes a double quote before parsing, so a test value can't contain an
     * apostrophe.
     */
    private static JsonArray arr(String json) {
        return JsonParser.parseString(json.replace('\'', '"')).getAsJsonArray();
    }

    @Test
    void decorationDefaultsAndPanelRelativePaths() {
        List<Decoration> list = Decoration.listFromJson(arr("[{'id':7,'slot':'Head','texture':'/files/c.png',"
                + "'geometry':'https://cdn.example/c.geo.json','animation':'/files/c.anim.json',"
                + "'attachment':{'y':'abc','scale':2}}, 5, {'id':8,'attachment':3}]"), "http://panel");
        // A non-object entry is skipped; slot ids are exact ("Head" is unknown, so BACK).
        assertEquals(List.of(
                new Decoration(7, "", "?", "", DecorationSlot.BACK, "http://panel/files/c.png",
                        "https://cdn.example/c.geo.json", "http://panel/files/c.anim.json",
                        0, 0, 0, 0, 0, 0, 2, "admin", null, 0, null, 0, 0),
                // No paths stay empty (not the bare base), no animation stays null, scale defaults to 1.
                new Decoration(8, "", "?", "", DecorationSlot.BACK, "", "", null,
                        0, 0, 0, 0, 0, 0, 1, "admin", null, 0, null, 0, 0)), list);
    }

    @Test
    void decorationRoundTripKeepsEveryField() {
        // No field here keeps a default seen in the first test, so the equality at the end shows
        // each one survives listToJson and then listFromJson.
        Decoration full = new Decoration(3, "crown", "Crown", "Shiny", DecorationSlot.HEAD,
                "http://p/files/crown.png", "http://p/files/crown.geo.json", "http://p/files/crown.anim.json",
                1.5f, -2f, 0.25f, 10f, 20f, 30f, 0.5f, "item", "minecraft:diamond", 5, "vip.crown", 4, 12);
        Decoration sparse = new Decoration(4, "cape", "Cape", "", DecorationSlot.CAPE, "http://p/cape.png", "",
                null, 0, 0, 0, 0, 0, 0, 1, "free", null, 0, null, -3, -1);
        JsonArray json = Decoration.listToJson(List.of(full, sparse));
        // The sparse entry's -3 is not written at all, while the -1 after it is still written and
        // read back unchanged.
        assertFalse(json.get(1).getAsJsonObject().has("textureFrametime"));
        // Sent as text, read back with another base: absolute URLs are kept, a negative frametime reads as 0.
        List<Decoration> back = Decoration.listFromJson(arr(json.toString()), "http://other");
        assertEquals(List.of(full, new Decoration(4, "cape", "Cape", "", DecorationSlot.CAPE, "http://p/cape.png", "",
                null, 0, 0, 0, 0, 0, 0, 1, "free", null, 0, null, 0, -1)), back);
    }

    @Test
    void tagDefaultsInsertAndRoundTrip() {
        // A missing codepoint makes an entry unusable, but a missing slug only gives "" and a
        // missing permission gives null. The height "x" is not a number, so it takes its default.
        List<Tag> tags = Tag.listFromJson(arr("[{'slug':'smile','codepoint':57345,'image':'/files/smile.png',"
                + "'advance':9,'height':'x','permission':'vip'}, {'slug':'no-codepoint'}, 'text',"
                + "{'codepoint':57346,'image':'https://cdn.example/x.png'}]"), "http://panel");
        // A broken entry drops only itself.
        assertEquals(List.of(
                new Tag("smile", "?", "other", 0xE001, "http://panel/files/smile.png", 8, 7, 9, "vip"),
                new Tag("", "?", "other", 0xE002, "https://cdn.example/x.png", 8, 7, 0, null)), tags);
        // A non-zero advance appends the spacer codepoint (codepoint + 0xF0000, a surrogate pair).
        assertEquals("\uE001" + new String(Character.toChars(0xFE001)), tags.get(0).insert());
        assertEquals("\uE002", tags.get(1).insert());
        assertEquals(tags, Tag.listFromJson(arr(Tag.listToJson(tags).toString()), "http://other"));
    }
}
