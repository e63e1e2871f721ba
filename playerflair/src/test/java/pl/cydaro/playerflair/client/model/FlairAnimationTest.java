package pl.cydaro.playerflair.client.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class FlairAnimationTest {

    private static final float PI = (float) Math.PI;

    /** One clip ("flap"; the second is ignored) with the given extra keys before its bones. */
    private static FlairAnimation clip(String extra) {
        return FlairAnimation.parse(("{'animations':{'flap':{" + extra + "'bones':{'Wing':{"
                + "'rotation':{'0':[0,0,0],'1':[90,0,-90]},"
                + "'position':{'0.5':[16,0,0],'1.5':{'pre':[0,16,0],'post':[0,32,0]},'1.9':{'pre':[0,0,16]}},"
                + "'scale':2}}},'other':{'loop':false}}}").replace('\'', '"'));
    }

    private static void assertVec(float x, float y, float z, Vector3f v) {
        assertArrayEquals(new float[] {x, y, z}, new float[] {v.x, v.y, v.z}, 1e-5f);
    }

    @Test
    void samplesInterpolateAndHoldOutsideTheKeys() {
        FlairAnimation a = clip("'animation_length':2,");
        // Halfway between 0 and 1: 45, 0, -45 degrees, X and Z negated.
        FlairAnimation.Pose half = a.sample("wing", 0.5f);
        assertVec(-PI / 4, 0, PI / 4, half.rotation);
        assertVec(2, 2, 2, half.scale);
        // Before the first position key the first value holds (pixels to blocks, X negated).
        assertVec(-1, 0, 0, a.sample("wing", 0.25f).position);
        // At a pre/post key the post value applies; after the last rotation key that one holds.
        FlairAnimation.Pose key = a.sample("wing", 1.5f);
        assertVec(0, 2, 0, key.position);
        assertVec(-PI / 2, 0, PI / 2, key.rotation);
        // From the post value to a key that has only pre.
        assertVec(0, 1, 0.5f, a.sample("wing", 1.7f).position);
        // Bone names are stored lowercase and looked up exactly.
        assertNull(a.sample("Wing", 0));
        assertNull(a.sample("tail", 0));
    }

    @Test
    void loopingWrapsAndNonLoopingHoldsTheLastFrame() {
        FlairAnimation looping = clip("'animation_length':2,");
        assertVec(-PI / 4, 0, PI / 4, looping.sample("wing", 2.5f).rotation);
        assertVec(0, 2, 0, looping.sample("wing", 5.5f).position);
        FlairAnimation once = clip("'animation_length':2,'loop':false,");
        FlairAnimation.Pose end = once.sample("wing", 10f);
        assertVec(-PI / 2, 0, PI / 2, end.rotation);
        assertVec(0, 0, 1, end.position);
        // Without animation_length the clip ends at its last key (1.9 s).
        assertVec(-PI / 4, 0, PI / 4, clip("").sample("wing", 2.4f).rotation);
        assertThrows(IllegalArgumentException.class, () -> FlairAnimation.parse("{\"animations\":{}}"));
    }
}
