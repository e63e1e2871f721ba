/*
 * Parses a Bedrock geometry JSON string into a GeoModel of bones and textured quads. A first pass
 * reads each bone: its pivot is divided by 16 into blocks, and its rotation is turned into radians
 * with X and Z negated. Each of its cubes becomes up to six quads. A second pass links bones to
 * parents by name and builds the tree recursively from the roots, filling a name map as it goes.
 * Cube quads come either from per-face UV objects or from a box-unwrap offset, and are then
 * rotated around the cube pivot. U and V are divided by the texture width and height.
 */
package pl.cydaro.playerflair.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * Parser formatu <b>Bedrock Geometry</b> ({@code minecraft:geometry}) eksportowanego z Blockbench.
 * Obsługuje UV zarówno w formacie per-ściana, jak i box-UV.
 * Rzuca {@link IllegalArgumentException} przy niezgodnym formacie.
 */
public final class GeoModelParser {

    /**
     * Bone data held before the hierarchy is linked: pivot is already in blocks, rotation in
     * radians, and quads are final, so building only needs the parent name.
     */
    private record RawBone(String name, String parent, float[] pivot, float[] rot, List<GeoModel.GeoQuad> quads) {}

    /** Sparsuj JSON modelu. Rzuca {@link IllegalArgumentException} przy niezgodnym formacie. */
    public static GeoModel parse(String json) {
        // Malformed JSON, or a root that is not an object, fails here with Gson's own exceptions
        // rather than IllegalArgumentException.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonArray geometries = root.getAsJsonArray("minecraft:geometry");
        if (geometries == null || geometries.isEmpty()) {
            throw new IllegalArgumentException(
                    "Brak minecraft:geometry — wyeksportuj z Blockbench jako Bedrock Geometry (format 1.12+)");
        }
        // Only the first geometry entry is read; any further entries in the array are ignored.
        JsonObject geo = geometries.get(0).getAsJsonObject();

        JsonObject desc = geo.getAsJsonObject("description");
        // Width and height fall back to 64 when the description or the key is absent; they are the
        // divisors that normalise every U and V below.
        float texW = (desc != null && desc.has("texture_width")) ? desc.get("texture_width").getAsFloat() : 64f;
        float texH = (desc != null && desc.has("texture_height")) ? desc.get("texture_height").getAsFloat() : 64f;

        // Pass 1: surowe kości (pivoty i kostki przeskalowane do bloków)
        List<RawBone> rawBones = new ArrayList<>();
        JsonArray bones = geo.getAsJsonArray("bones");
        if (bones != null) {
            for (JsonElement el : bones) {
                JsonObject b = el.getAsJsonObject();
                // An unnamed bone is named after its index in the array, e.g. the third bone
                // without a name becomes "bone2".
                String name = b.has("name") ? b.get("name").getAsString() : "bone" + rawBones.size();
                String parent = b.has("parent") ? b.get("parent").getAsString() : null;
                float[] bsPivot = vec3(b, "pivot", 0f);
                // Pixels to blocks: a pivot of [8, 24, 0] becomes [0.5, 1.5, 0].
                float[] pivot = {bsPivot[0] / 16f, bsPivot[1] / 16f, bsPivot[2] / 16f};
                float[] bsRot = vec3(b, "rotation", 0f);
                // X and Z are negated before conversion, so a rotation of [90, 0, 0] gives rotX =
                // -π/2; cube rotation below uses the same sign rule.
                float[] rot = {
                        (float) Math.toRadians(-bsRot[0]),
                        (float) Math.toRadians(bsRot[1]),
                        (float) Math.toRadians(-bsRot[2])
                };

                List<GeoModel.GeoQuad> quads = new ArrayList<>();
                if (b.has("cubes")) {
                    for (JsonElement cubeEl : b.getAsJsonArray("cubes")) {
                        // Quads from every cube of the bone go into one list; texture size is
                        // passed so the UVs are normalised during generation.
                        parseCube(cubeEl.getAsJsonObject(), texW, texH, quads);
                    }
                }
                rawBones.add(new RawBone(name, parent, pivot, rot, quads));
            }
        }

        // Pass 2: indeks dzieci, by zbudować hierarchię kości; kości z nieznanym rodzicem stają się korzeniami
        Map<String, List<RawBone>> childrenOf = new HashMap<>();
        // With duplicate names the later bone replaces the earlier one in this map, but both stay
        // in rawBones.
        Map<String, RawBone> rawByName = new HashMap<>();
        for (RawBone rb : rawBones) {
            rawByName.put(rb.name(), rb);
        }
        for (RawBone rb : rawBones) {
            // A child is indexed only when its parent name exists, compared with the original
            // letter case; within each list, children keep the order of the bones array.
            if (rb.parent() != null && rawByName.containsKey(rb.parent())) {
                childrenOf.computeIfAbsent(rb.parent(), k -> new ArrayList<>()).add(rb);
            }
        }

        Map<String, GeoModel.GeoBone> byName = new LinkedHashMap<>();
        List<GeoModel.GeoBone> roots = new ArrayList<>();
        for (RawBone rb : rawBones) {
            // A bone with no parent, or with a parent name not found, becomes a root, so a
            // misspelled parent detaches the bone rather than failing.
            if (rb.parent() == null || !rawByName.containsKey(rb.parent())) {
                roots.add(buildBone(rb, childrenOf, byName));
            }
        }

        // Receives the roots for traversal, the name map for lookup, and the texture height read
        // above (64 when absent).
        return new GeoModel(roots, byName, texH);
    }

    /**
     * Builds depth-first: children are built before their parent, so byName receives entries in
     * post-order, e.g. a leg before its body.
     */
    private static GeoModel.GeoBone buildBone(RawBone rb,
            Map<String, List<RawBone>> childrenOf, Map<String, GeoModel.GeoBone> byName) {
        List<GeoModel.GeoBone> children = new ArrayList<>();
        for (RawBone child : childrenOf.getOrDefault(rb.name(), List.of())) {
            children.add(buildBone(child, childrenOf, byName));
        }
        // The stored name is lowercased with Locale.ROOT, so "Head" and "head" end up under one
        // key in byName, the later build winning.
        GeoModel.GeoBone bone = new GeoModel.GeoBone(rb.name().toLowerCase(Locale.ROOT),
                rb.pivot()[0], rb.pivot()[1], rb.pivot()[2],
                rb.rot()[0], rb.rot()[1], rb.rot()[2], rb.quads(), children);
        byName.put(bone.name, bone);
        return bone;
    }

    // ---------------------------------------------------------------- geometria

    private static void parseCube(JsonObject cube, float texW, float texH, List<GeoModel.GeoQuad> out) {
        // Origin and size stay in pixels here; the face builders divide coordinates by 16.
        float[] origin = vec3(cube, "origin", 0f);
        float[] size = vec3(cube, "size", 0f);
        // Inflate grows the box on every side: origin x 0, size 4, inflate 0.5 gives x1 = -0.5 and
        // x2 = 4.5.
        float inflate = cube.has("inflate") ? cube.get("inflate").getAsFloat() : 0f;
        // Mirror is read here but only the box-unwrap branch uses it.
        boolean mirror = cube.has("mirror") && cube.get("mirror").getAsBoolean();

        float ox = origin[0];
        float oy = origin[1];
        float oz = origin[2];
        float sx = size[0];
        float sy = size[1];
        float sz = size[2];

        float x1 = ox - inflate;
        float x2 = ox + sx + inflate;
        float y1 = oy - inflate;
        float y2 = oy + sy + inflate;
        float z1 = oz - inflate;
        float z2 = oz + sz + inflate;

        List<GeoModel.GeoQuad> quads = new ArrayList<>(6);
        JsonElement uvEl = cube.get("uv");

        // An object-valued uv selects per-face mapping; an array or a missing uv falls through to
        // box unwrap with offset [0, 0].
        if (uvEl != null && uvEl.isJsonObject()) {
            // --- UV per-ściana (obrót kostki stosowany niżej). Ujemny rozmiar UV odwraca
            // kierunek mapowania na ścianie. Brakujące ściany są pomijane.
            JsonObject uv = uvEl.getAsJsonObject();
            addFaceIfPresent(quads, uv, "north", x1, x2, y1, y2, z1, z2, texW, texH);
            addFaceIfPresent(quads, uv, "south", x1, x2, y1, y2, z1, z2, texW, texH);
            addFaceIfPresent(quads, uv, "east", x1, x2, y1, y2, z1, z2, texW, texH);
            addFaceIfPresent(quads, uv, "west", x1, x2, y1, y2, z1, z2, texW, texH);
            addFaceIfPresent(quads, uv, "up", x1, x2, y1, y2, z1, z2, texW, texH);
            addFaceIfPresent(quads, uv, "down", x1, x2, y1, y2, z1, z2, texW, texH);
        } else {
            // --- UV box-unwrap: `uv` to offset [u,v] rozwinięcia kostki; mirror odwraca kierunek U ścian
            // i zamienia regiony zachodu i wschodu.
            float[] uvOff = uvEl != null ? vec2(uvEl) : new float[] {0f, 0f};
            float u0 = uvOff[0];
            float v0 = uvOff[1];
            // Texture extents use the floored size, so a cube 4.5 wide takes 4 texture pixels even
            // though its geometry stays 4.5 wide.
            float d = (float) Math.floor(sz);
            float w = (float) Math.floor(sx);
            float h = (float) Math.floor(sy);
            // xa is the X that receives the lower U. Mirror swaps the ends, so the texture runs
            // right to left, and gives the west face the east region and the east face the west one.
            float xa = mirror ? x2 : x1;
            float xb = mirror ? x1 : x2;
            // Box layout for offset [0, 0] and size 8×8×8: top U 8–16 and bottom U 16–24 at V 0–8;
            // west U 0–8, north 8–16, east 16–24, south 24–32 at V 8–16. With mirror, west takes U
            // 16 and east U 0.
            float westU = mirror ? u0 + d + w : u0;
            float eastU = mirror ? u0 : u0 + d + w;

            // west (x=x1)
            quads.add(faceSide(true, mirror, x1, x2, y1, y2, z1, z2,
                    westU, westU + d, v0 + d, v0 + d + h, texW, texH));
            // north (z=z1, nz=−1)
            quads.add(faceXY(x1, x2, y1, y2, z1, -1f, u0 + d, u0 + d + w, v0 + d, v0 + d + h, texW, texH, xa, xb));
            // east (x=x2)
            quads.add(faceSide(false, mirror, x1, x2, y1, y2, z1, z2,
                    eastU, eastU + d, v0 + d, v0 + d + h, texW, texH));
            // south (z=z2, nz=+1)
            quads.add(faceXY(x1, x2, y1, y2, z2, 1f, u0 + d + w + d, u0 + d + w + d + w, v0 + d, v0 + d + h, texW, texH, xb, xa));
            // top (y=y2)
            quads.add(faceUp(x1, x2, y2, z1, z2, u0 + d, u0 + d + w, v0, v0 + d, texW, texH, xa, xb));
            // bottom (y=y1), V odwrócone
            quads.add(faceDown(x1, x2, y1, z1, z2, u0 + d + w, u0 + d + w + w, v0 + d, v0, texW, texH, xa, xb));
        }

        // rotacja kostki wokół jej pivota (domyślnie origin)
        float[] bsRot = vec3(cube, "rotation", 0f);
        // Rotation is applied only when some axis is non-zero, and it uses the same
        // negated-X-and-Z convention as bones.
        if (bsRot[0] != 0f || bsRot[1] != 0f || bsRot[2] != 0f) {
            // The pivot defaults to the raw origin, i.e. the corner before inflate, in pixels; it
            // is divided by 16 at the call below because quads are already in blocks.
            float[] bsPivot = cube.has("pivot") ? vec3(cube, "pivot", 0f) : origin;
            Matrix3f rot = new Matrix3f().rotationZYX(
                    (float) Math.toRadians(-bsRot[2]),
                    (float) Math.toRadians(bsRot[1]),
                    (float) Math.toRadians(-bsRot[0]));
            for (GeoModel.GeoQuad q : quads) {
                rotateQuad(q, rot, bsPivot[0] / 16f, bsPivot[1] / 16f, bsPivot[2] / 16f);
            }
        }
        // Quads are added only after rotation, because rotateQuad changes their arrays in place.
        out.addAll(quads);
    }

    /** Obróć czworokąt + normalną macierzą wokół (px,py,pz). */
    private static void rotateQuad(GeoModel.GeoQuad q, Matrix3f m, float px, float py, float pz) {
        // One scratch vector serves every corner: each corner is moved to the pivot, rotated, then
        // moved back.
        Vector3f v = new Vector3f();
        for (int i = 0; i < 4; i++) {
            v.set(q.x[i] - px, q.y[i] - py, q.z[i] - pz);
            m.transform(v);
            q.x[i] = v.x + px;
            q.y[i] = v.y + py;
            q.z[i] = v.z + pz;
        }
        // The normal is a direction, so it is rotated without the pivot shift.
        v.set(q.nx, q.ny, q.nz);
        m.transform(v);
        q.nx = v.x;
        q.ny = v.y;
        q.nz = v.z;
    }

    // ---------------------------------------------------------------- ściany

    /**
     * Ściana w płaszczyźnie Z=z (północ/południe). {@code nz} to składowa Z normalnej.
     * xa/xb to współrzędne X odpowiadające U ua/ub (zamienione dla mirrora/południa).
     */
    private static GeoModel.GeoQuad faceXY(float x1, float x2, float y1, float y2, float z, float nz,
            float ua, float ub, float va, float vb, float tw, float th, float xa, float xb) {
        // For north, xa = x1, so x1 gets ua; south passes x2 as xa, which gives x1 the value ub
        // and reverses U across the face. Corners run top-left, top-right, bottom-right,
        // bottom-left, with va on the top edge.
        float uAtX1 = remap(x1, xa, xb, ua, ub);
        float uAtX2 = remap(x2, xa, xb, ua, ub);
        return new GeoModel.GeoQuad(
                new float[][] {
                        {x1 / 16f, y2 / 16f, z / 16f},
                        {x2 / 16f, y2 / 16f, z / 16f},
                        {x2 / 16f, y1 / 16f, z / 16f},
                        {x1 / 16f, y1 / 16f, z / 16f}
                },
                new float[][] {
                        {uAtX1 / tw, va / th},
                        {uAtX2 / tw, va / th},
                        {uAtX2 / tw, vb / th},
                        {uAtX1 / tw, vb / th}
                },
                0f, 0f, nz);
    }

    /**
     * Ściana boczna w płaszczyźnie X=x (wschód/zachód), X wybrany przez {@code west}.
     * {@code flip} odwraca, który Z mapuje na U ua, a który na ub.
     */
    private static GeoModel.GeoQuad faceSide(boolean west, boolean flip, float x1, float x2, float y1, float y2,
            float z1, float z2, float ua, float ub, float va, float vb, float tw, float th) {
        float x = west ? x1 : x2;
        float nx = west ? -1f : 1f;
        // West without flip maps z2 to ua, while east maps z1 to ua; a flip swaps both, e.g.
        // mirrored west maps z1 to ua.
        boolean uFromZ2 = west != flip; // XOR
        float za = uFromZ2 ? z2 : z1;
        float zb = uFromZ2 ? z1 : z2;
        float uAtZ1 = remap(z1, za, zb, ua, ub);
        float uAtZ2 = remap(z2, za, zb, ua, ub);
        return new GeoModel.GeoQuad(
                new float[][] {
                        {x / 16f, y2 / 16f, z1 / 16f},
                        {x / 16f, y2 / 16f, z2 / 16f},
                        {x / 16f, y1 / 16f, z2 / 16f},
                        {x / 16f, y1 / 16f, z1 / 16f}
                },
                new float[][] {
                        {uAtZ1 / tw, va / th},
                        {uAtZ2 / tw, va / th},
                        {uAtZ2 / tw, vb / th},
                        {uAtZ1 / tw, vb / th}
                },
                nx, 0f, 0f);
    }

    /** Ściana w górę (y=y, normalna +Y), X=xA→U ua, X=xB→U ub, Z=z2→V va, Z=z1→V vb. */
    private static GeoModel.GeoQuad faceUp(float x1, float x2, float y, float z1, float z2, float ua, float ub,
            float va, float vb, float tw, float th, float xa, float xb) {
        float uAtX1 = remap(x1, xa, xb, ua, ub);
        float uAtX2 = remap(x2, xa, xb, ua, ub);
        return new GeoModel.GeoQuad(
                new float[][] {
                        {x1 / 16f, y / 16f, z2 / 16f},
                        {x2 / 16f, y / 16f, z2 / 16f},
                        {x2 / 16f, y / 16f, z1 / 16f},
                        {x1 / 16f, y / 16f, z1 / 16f}
                },
                new float[][] {
                        {uAtX1 / tw, va / th},
                        {uAtX2 / tw, va / th},
                        {uAtX2 / tw, vb / th},
                        {uAtX1 / tw, vb / th}
                },
                0f, 1f, 0f);
    }

    /** Ściana w dół (y=y, normalna −Y), X=xA@U ua … X=xB@U ub; Z=z1@V va, Z=z2@V vb. */
    private static GeoModel.GeoQuad faceDown(float x1, float x2, float y, float z1, float z2, float ua, float ub,
            float va, float vb, float tw, float th, float xa, float xb) {
        float uAtX1 = remap(x1, xa, xb, ua, ub);
        float uAtX2 = remap(x2, xa, xb, ua, ub);
        return new GeoModel.GeoQuad(
                new float[][] {
                        {x1 / 16f, y / 16f, z1 / 16f},
                        {x2 / 16f, y / 16f, z1 / 16f},
                        {x2 / 16f, y / 16f, z2 / 16f},
                        {x1 / 16f, y / 16f, z2 / 16f}
                },
                new float[][] {
                        {uAtX1 / tw, va / th},
                        {uAtX2 / tw, va / th},
                        {uAtX2 / tw, vb / th},
                        {uAtX1 / tw, vb / th}
                },
                0f, -1f, 0f);
    }

    /**
     * Parsuj ścianę {@code north/east/south/west/up/down} z {@code cube.uv} i dodaj quad.
     * UV ściany czytane jest jako zakres od {@code uv} do {@code uv + uv_size}.
     */
    private static void addFaceIfPresent(List<GeoModel.GeoQuad> quads, JsonObject uv, String face,
            float x1, float x2, float y1, float y2, float z1, float z2, float tw, float th) {
        // A face that is missing, or not an object, yields no quad, so a cube may end up with
        // fewer than six.
        if (!uv.has(face) || !uv.get(face).isJsonObject()) {
            return; // brak ściany => ściana pomijana
        }
        JsonObject f = uv.getAsJsonObject(face);
        // A missing uv_size gives ub = ua and vb = va, so the whole face samples one texel; a
        // negative size, e.g. uv [16, 0] with uv_size [-8, 8], gives ua 16 and ub 8, mirroring the
        // face.
        float[] off = f.has("uv") ? vec2(f.get("uv")) : new float[] {0f, 0f};
        float[] size = f.has("uv_size") ? vec2(f.get("uv_size")) : new float[] {0f, 0f};
        float ua = off[0];
        float va = off[1];
        float ub = off[0] + size[0];
        float vb = off[1] + size[1];
        // Per-face mode passes no flip, so mirror has no effect here; south alone swaps xa and xb,
        // as in the box branch.
        switch (face) {
            case "north" -> quads.add(faceXY(x1, x2, y1, y2, z1, -1f, ua, ub, va, vb, tw, th, x1, x2));
            case "south" -> quads.add(faceXY(x1, x2, y1, y2, z2, 1f, ua, ub, va, vb, tw, th, x2, x1));
            case "west" -> quads.add(faceSide(true, false, x1, x2, y1, y2, z1, z2, ua, ub, va, vb, tw, th));
            case "east" -> quads.add(faceSide(false, false, x1, x2, y1, y2, z1, z2, ua, ub, va, vb, tw, th));
            case "up" -> quads.add(faceUp(x1, x2, y2, z1, z2, ua, ub, va, vb, tw, th, x1, x2));
            case "down" -> quads.add(faceDown(x1, x2, y1, z1, z2, ua, ub, va, vb, tw, th, x1, x2));
        }
    }

    /** Liniowe przemapowanie value z [from1, from2] na [to1, to2]; pusty zakres daje to1. */
    private static float remap(float value, float from1, float from2, float to1, float to2) {
        // A zero-length source range, e.g. a zero-size cube with no inflate, returns to1, so both
        // ends get ua rather than a division by zero. Example: remap(2, 0, 4, 10, 18) = 14.
        if (from1 == from2) {
            return to1;
        }
        return to1 + (value - from1) / (from2 - from1) * (to2 - to1);
    }

    // ---------------------------------------------------------------- helpery JSON

    private static float[] vec3(JsonObject o, String key, float def) {
        // A non-array value falls back to the default, but an array shorter than three elements
        // makes Gson throw on the missing index.
        if (o.has(key) && o.get(key).isJsonArray()) {
            JsonArray a = o.getAsJsonArray(key);
            return new float[] {a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()};
        }
        return new float[] {def, def, def};
    }

    /**
     * Gson throws when the element is not an array or has fewer than two entries.
     */
    private static float[] vec2(JsonElement el) {
        JsonArray a = el.getAsJsonArray();
        return new float[] {a.get(0).getAsFloat(), a.get(1).getAsFloat()};
    }

    /**
     * Only static methods are used, so the class is never instantiated.
     */
    private GeoModelParser() {
    }
}
