// Stand-in for Minecraft's VertexConsumer (the game can't be had here).
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    /** Starts a vertex at the point (x, y, z) transformed by the pose. */
    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);
    VertexConsumer setColor(int r, int g, int b, int a);
    VertexConsumer setUv(float u, float v);
    VertexConsumer setOverlay(int overlay);
    VertexConsumer setLight(int light);
    VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z);
}
