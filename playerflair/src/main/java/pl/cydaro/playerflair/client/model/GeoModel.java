/*
 * Holds a model as a tree of bones carrying textured quads, reachable from the root list and by
 * name. Its constructor computes an axis-aligned box around every quad vertex. The box comes from
 * the bones in bonesByName, not from walking roots, so a bone missing from the map does not widen
 * it. maxDimension and the center methods read only the box fields.
 */
package pl.cydaro.playerflair.client.model;

import java.util.List;
import java.util.Map;

/**
 * Model złożony z drzewa kości z quadami, wraz z prostopadłościanem
 * obejmującym wszystkie wierzchołki.
 */
public final class GeoModel {

    /**
     * One four-corner face stored as parallel per-axis arrays indexed by corner 0 to 3, plus a
     * face normal.
     */
    public static final class GeoQuad {
        public final float[] x = new float[4];
        public final float[] y = new float[4];
        public final float[] z = new float[4];
        public final float[] u = new float[4];
        public final float[] v = new float[4];
        public float nx, ny, nz;

        /**
         * vertices needs four rows of at least three values (x, y, z), and uvs needs four rows of
         * at least two (u, v). The values are copied into this quad's own arrays.
         */
        public GeoQuad(float[][] vertices, float[][] uvs, float nx, float ny, float nz) {
            for (int i = 0; i < 4; i++) {
                x[i] = vertices[i][0];
                y[i] = vertices[i][1];
                z[i] = vertices[i][2];
                u[i] = uvs[i][0];
                v[i] = uvs[i][1];
            }
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
        }
    }

    public static final class GeoBone {
        public final String name;
        public final float pivotX, pivotY, pivotZ;
        public final float rotX, rotY, rotZ;
        public final List<GeoQuad> quads;
        public final List<GeoBone> children;

        public GeoBone(String name, float pivotX, float pivotY, float pivotZ,
                       float rotX, float rotY, float rotZ,
                       List<GeoQuad> quads, List<GeoBone> children) {
            this.name = name;
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            this.pivotZ = pivotZ;
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
            this.quads = quads;
            this.children = children;
        }
    }

    public final List<GeoBone> roots;
    public final Map<String, GeoBone> bonesByName;
    /**
     * Stored as given; nothing in this class reads it.
     */
    public final float frameHeight;

    // AABB wszystkich wierzchołków quadów; gdy model nie ma żadnych quadów — (0,0,0)..(1,1,1).
    public final float minX, minY, minZ, maxX, maxY, maxZ;

    public GeoModel(List<GeoBone> roots, Map<String, GeoBone> bonesByName, float frameHeight) {
        this.roots = roots;
        this.bonesByName = bonesByName;
        this.frameHeight = frameHeight;

        // The bounds start at opposite extremes so that the first vertex seen replaces them. any
        // records whether at least one vertex was found.
        float miX = Float.MAX_VALUE, miY = Float.MAX_VALUE, miZ = Float.MAX_VALUE;
        float maX = -Float.MAX_VALUE, maY = -Float.MAX_VALUE, maZ = -Float.MAX_VALUE;
        boolean any = false;
        for (GeoBone bone : bonesByName.values()) {
            for (GeoQuad q : bone.quads) {
                for (int c = 0; c < 4; c++) {
                    any = true;
                    miX = Math.min(miX, q.x[c]); miY = Math.min(miY, q.y[c]); miZ = Math.min(miZ, q.z[c]);
                    maX = Math.max(maX, q.x[c]); maY = Math.max(maY, q.y[c]); maZ = Math.max(maZ, q.z[c]);
                }
            }
        }
        if (!any) { miX = miY = miZ = 0f; maX = maY = maZ = 1f; }
        this.minX = miX; this.minY = miY; this.minZ = miZ;
        this.maxX = maX; this.maxY = maY; this.maxZ = maZ;
    }

    /** Największy rozmiar po dowolnej osi. */
    public float maxDimension() {
        // Example: a box from (0, -1, 0) to (2, 3, 1) has sizes 2, 4 and 1, so this returns 4.
        return Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ));
    }

    /** Geometryczny środek AABB po każdej osi. */
    public float centerX() { return (minX + maxX) / 2f; }
    /**
     * For that same box the center is (1, 1, 0.5).
     */
    public float centerY() { return (minY + maxY) / 2f; }
    public float centerZ() { return (minZ + maxZ) / 2f; }
}
