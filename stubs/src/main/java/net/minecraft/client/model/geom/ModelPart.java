// Stand-in for Minecraft's ModelPart (the game can't be had here): one box with the game's box UV layout.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Quaternionf;

public class ModelPart {
    // Corners 0-7 of the box (bit 0: max x, bit 1: max y, bit 2: max z) per face, and each face's
    // UV rectangle as indices into the u and v steps below; then its normal.
    private static final int[][] FACES = {
            {5, 4, 0, 1, 1, 0, 2, 1, 0, -1, 0}, {3, 2, 6, 7, 2, 1, 3, 0, 0, 1, 0},
            {0, 4, 6, 2, 0, 1, 1, 2, -1, 0, 0}, {1, 0, 2, 3, 1, 1, 2, 2, 0, 0, -1},
            {5, 1, 3, 7, 2, 1, 4, 2, 1, 0, 0}, {4, 5, 7, 6, 4, 1, 5, 2, 0, 0, 1}};
    public float x, y, z, xRot, yRot, zRot;
    public boolean visible = true;
    private final float[] min, size;
    private final float texU, texV, texW, texH;

    public ModelPart(float x, float y, float z, float[] min, float[] size, int texU, int texV, int texW, int texH) {
        this.x = x; this.y = y; this.z = z;
        this.min = min; this.size = size;
        this.texU = texU; this.texV = texV; this.texW = texW; this.texH = texH;
    }

    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16f, y / 16f, z / 16f);
        if (xRot != 0f || yRot != 0f || zRot != 0f) {
            pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
    }

    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        if (!visible) return;
        pose.pushPose();
        translateAndRotate(pose);
        PoseStack.Pose last = pose.last();
        float dx = size[0], dy = size[1], dz = size[2];
        float[] us = {texU, texU + dz, texU + dz + dx, texU + dz + dx + dx, texU + dz + dx + dz, texU + 2 * (dz + dx)};
        float[] vs = {texV, texV + dz, texV + dz + dy};
        for (int[] f : FACES) {
            // The game's corner order: (u2, v1), (u1, v1), (u1, v2), (u2, v2).
            float[][] uv = {{us[f[6]], vs[f[5]]}, {us[f[4]], vs[f[5]]}, {us[f[4]], vs[f[7]]}, {us[f[6]], vs[f[7]]}};
            for (int i = 0; i < 4; i++) {
                int c = f[i];
                buffer.addVertex(last, (min[0] + ((c & 1) != 0 ? dx : 0)) / 16f,
                                (min[1] + ((c & 2) != 0 ? dy : 0)) / 16f, (min[2] + ((c & 4) != 0 ? dz : 0)) / 16f)
                        .setColor(255, 255, 255, 255).setUv(uv[i][0] / texW, uv[i][1] / texH)
                        .setOverlay(overlay).setLight(light).setNormal(last, f[8], f[9], f[10]);
            }
        }
        pose.popPose();
    }
}
