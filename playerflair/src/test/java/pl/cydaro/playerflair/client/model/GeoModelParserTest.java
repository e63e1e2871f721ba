package pl.cydaro.playerflair.client.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class GeoModelParserTest {

    private static GeoModel parse(String geometry) {
        return GeoModelParser.parse(("{'format_version':'1.12.0','minecraft:geometry':[" + geometry + "]}")
                .replace('\'', '"'));
    }

    /** The quad's UVs in texels, corner by corner. */
    private static float[] uv(GeoModel.GeoQuad q, float w, float h) {
        float[] out = new float[8];
        for (int i = 0; i < 4; i++) {
            out[2 * i] = q.u[i] * w;
            out[2 * i + 1] = q.v[i] * h;
        }
        return out;
    }

    private static float[] bounds(GeoModel m) {
        return new float[] {m.minX * 16, m.minY * 16, m.minZ * 16, m.maxX * 16, m.maxY * 16, m.maxZ * 16};
    }

    private static List<String> names(List<GeoModel.GeoBone> bones) {
        return bones.stream().map(b -> b.name).toList();
    }

    private static final String BOX = "{'bones':[{'name':'b','cubes':[{'origin':[0,0,0],'size':[4.5,8,2.5],'uv':[16,32]%s}]}]}";

    @Test
    void boxUvUnfoldsLikeVanillaAndMirrorFlipsU() {
        List<GeoModel.GeoQuad> q = parse(BOX.formatted("")).bonesByName.get("b").quads;
        // Faces west, north, east, south, up, down. Side corners: (top,z1) (top,z2) (bottom,z2) (bottom,z1);
        // north/south: (x1,top) (x2,top) (x2,bottom) (x1,bottom); up: (x1,z2) (x2,z2) (x2,z1) (x1,z1);
        // down: (x1,z1) (x2,z1) (x2,z2) (x1,z2). Whole-pixel sizes 4x8x2 lay out the texture.
        float[][] plain = {
                {18, 34, 16, 34, 16, 42, 18, 42}, {18, 34, 22, 34, 22, 42, 18, 42},
                {22, 34, 24, 34, 24, 42, 22, 42}, {28, 34, 24, 34, 24, 42, 28, 42},
                {18, 32, 22, 32, 22, 34, 18, 34}, {22, 34, 26, 34, 26, 32, 22, 32}};
        for (int i = 0; i < 6; i++) {
            assertArrayEquals(plain[i], uv(q.get(i), 64, 64), 1e-4f, "face " + i);
        }
        // The geometry keeps the fractional size.
        assertEquals(2.5f / 16, q.get(3).z[0], 1e-6f);
        assertEquals(4.5f / 16, q.get(2).x[0], 1e-6f);
        assertArrayEquals(new float[] {-1, -1, 1, 1, 1, -1}, new float[] {q.get(0).nx, q.get(1).nz,
                q.get(2).nx, q.get(3).nz, q.get(4).ny, q.get(5).ny});

        List<GeoModel.GeoQuad> m = parse(BOX.formatted(",'mirror':true")).bonesByName.get("b").quads;
        // As the plain cube seen in a mirror: west and east also swap their regions.
        float[][] mirrored = {
                plain[2], {22, 34, 18, 34, 18, 42, 22, 42}, plain[0], {24, 34, 28, 34, 28, 42, 24, 42},
                {22, 32, 18, 32, 18, 34, 22, 34}, {26, 34, 22, 34, 22, 32, 26, 32}};
        for (int i = 0; i < 6; i++) {
            assertArrayEquals(mirrored[i], uv(m.get(i), 64, 64), 1e-4f, "mirrored face " + i);
        }
    }

    @Test
    void perFaceUvReadsEachFaceAndIgnoresMirror() {
        GeoModel m = parse("{'description':{'texture_width':32,'texture_height':64},'bones':[{'name':'b','cubes':[{"
                + "'origin':[0,0,0],'size':[4,8,2],'mirror':true,'uv':{'north':{'uv':[10,20],'uv_size':[4,8]},"
                + "'south':{'uv':[16,0],'uv_size':[-8,8]},'west':5,'up':{'uv':[0,0],'uv_size':[4,2]}}}]}]}");
        List<GeoModel.GeoQuad> q = m.bonesByName.get("b").quads;
        assertEquals(3, q.size());
        assertArrayEquals(new float[] {10, 20, 14, 20, 14, 28, 10, 28}, uv(q.get(0), 32, 64), 1e-4f);
        // A negative size runs U backwards: south has x2 at U 16, x1 at U 8.
        assertArrayEquals(new float[] {8, 0, 16, 0, 16, 8, 8, 8}, uv(q.get(1), 32, 64), 1e-4f);
        assertArrayEquals(new float[] {0, 0, 4, 0, 4, 2, 0, 2}, uv(q.get(2), 32, 64), 1e-4f);
        assertEquals(64f, m.frameHeight);
    }

    @Test
    void cubeRotationTurnsXThenYThenZAboutThePivot() {
        // [90, 90, 0] is -90 deg about X, then +90 deg about Y: (x, y, z) -> (-y, z, -x) around the pivot.
        GeoModel m = parse("{'bones':[{'name':'b','cubes':[{'origin':[2,0,0],'size':[2,4,6],'pivot':[2,0,0],"
                + "'rotation':[90,90,0]}]}]}");
        assertArrayEquals(new float[] {-2, 0, -2, 2, 6, 0}, bounds(m), 1e-4f);
        GeoModel.GeoQuad north = m.bonesByName.get("b").quads.get(1);
        assertArrayEquals(new float[] {0, -1, 0}, new float[] {north.nx, north.ny, north.nz}, 1e-6f);
        // Without a pivot the cube turns about its origin; Z is negated: (x, y) -> (y, -x).
        GeoModel z = parse("{'bones':[{'cubes':[{'origin':[5,5,5],'size':[1,2,1],'rotation':[0,0,90]}]}]}");
        assertArrayEquals(new float[] {5, 4, 5, 7, 5, 6}, bounds(z), 1e-4f);
    }

    @Test
    void bonesFormATreeAndBoundsCoverEveryCube() {
        GeoModel m = parse("{'bones':["
                + "{'name':'Body','pivot':[8,16,0],'rotation':[90,30,45],'cubes':[{'origin':[0,0,0],'size':[4,4,4],'inflate':0.5}]},"
                + "{'name':'Arm','parent':'Body','pivot':[7,9,0],'rotation':[0,0,90],'cubes':[{'origin':[6,9,1],'size':[2,2,2]}]},"
                + "{'parent':'Arm'},{'name':'Loose','parent':'Nowhere'}]}");
        assertEquals(List.of("body", "loose"), names(m.roots));
        GeoModel.GeoBone body = m.roots.get(0);
        assertEquals(List.of("arm"), names(body.children));
        assertEquals(List.of("bone2"), names(body.children.get(0).children));
        assertEquals(List.of("bone2", "arm", "body", "loose"), List.copyOf(m.bonesByName.keySet()));
        // Pivot in blocks; rotation in radians with X and Z negated.
        assertArrayEquals(new float[] {0.5f, 1, 0, (float) -Math.PI / 2, (float) Math.PI / 6, (float) -Math.PI / 4},
                new float[] {body.pivotX, body.pivotY, body.pivotZ, body.rotX, body.rotY, body.rotZ}, 1e-6f);
        // Bounds: the inflated body cube (-0.5..4.5) and the arm cube; bone transforms do not move quads.
        assertArrayEquals(new float[] {-0.5f, -0.5f, -0.5f, 8, 11, 4.5f}, bounds(m), 1e-4f);
        assertEquals(11.5f / 16, m.maxDimension(), 1e-6f);

        assertArrayEquals(new float[] {0, 0, 0, 16, 16, 16}, bounds(parse("{'bones':[]}")));
        assertThrows(IllegalArgumentException.class, () -> GeoModelParser.parse("{\"minecraft:geometry\":[]}"));
    }
}
