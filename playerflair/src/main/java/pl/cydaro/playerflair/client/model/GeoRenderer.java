package pl.cydaro.playerflair.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

/**
 * Rendering modelu animowanego: przechodzi drzewo kości, nakłada transformacje kości i animacji
 * i emituje każdy quad do bufora obustronnie (przód i tył).
 */
public final class GeoRenderer {

    public static void render(GeoModel model, FlairAnimation animation, float timeSec,
                              PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        // A texture height of 0 fails the textureHeight > fh check, so the whole texture is used.
        render(model, animation, timeSec, pose, buffer, light, overlay, 0, 0);
    }

    /**
     * Gdy {@code textureHeight} jest wielokrotnością {@code frameHeight} modelu, tekstura jest
     * traktowana jako flipbook: V jest zmniejszony do jednej klatki i przesunięty o klatkę
     * wyliczoną z czasu i {@code frametime} (w tickach). {@code frameHeight<=0} = brak animacji.
     */
    public static void render(GeoModel model, FlairAnimation animation, float timeSec,
                              PoseStack pose, VertexConsumer buffer, int light, int overlay,
                              int textureHeight, int frametime) {
        float vScale = 1f;
        float vOffset = 0f;
        float fh = model.frameHeight;
        // With frame height 16 and texture height 64 there are 4 frames. With frametime 2 and
        // timeSec 1.0, 20 ticks / 2 = 10, and 10 % 4 gives frame 2, so vScale is 0.25 and vOffset
        // is 0.5.
        if (fh > 0 && textureHeight > fh && textureHeight % (int) fh == 0) {
            int frames = textureHeight / (int) fh;
            // Seconds become ticks at 20 per second. A frametime of 0 or below holds frame 0.
            int frame = frametime > 0 ? (int) (timeSec * 20f / frametime) % frames : 0;
            vScale = 1f / frames;
            vOffset = frame / (float) frames;
        }
        for (GeoModel.GeoBone root : model.roots) {
            renderBone(root, animation, timeSec, pose, buffer, light, overlay, vScale, vOffset);
        }
    }

    private static void renderBone(GeoModel.GeoBone bone, FlairAnimation animation, float timeSec,
                                   PoseStack pose, VertexConsumer buffer, int light, int overlay,
                                   float vScale, float vOffset) {
        pose.pushPose();
        // A null animation or a null sample leaves the bone in its rest pose.
        FlairAnimation.Pose anim = animation != null ? animation.sample(bone.name, timeSec) : null;

        // pivot bazowy -- przesunięcie animacji -- obrót (Z,Y,X) -- skala -- powrót z pivota
        pose.translate(bone.pivotX, bone.pivotY, bone.pivotZ);
        if (anim != null) {
            pose.translate(anim.position.x, anim.position.y, anim.position.z);
        }
        float rx = bone.rotX + (anim != null ? anim.rotation.x : 0f);
        float ry = bone.rotY + (anim != null ? anim.rotation.y : 0f);
        float rz = bone.rotZ + (anim != null ? anim.rotation.z : 0f);
        // Multiplying Z, Y, X in that order rotates vertices about X first, matching the parser's
        // cube rotation. Zero angles skip the multiply.
        if (rz != 0f) {
            pose.mulPose(Axis.ZP.rotation(rz));
        }
        if (ry != 0f) {
            pose.mulPose(Axis.YP.rotation(ry));
        }
        if (rx != 0f) {
            pose.mulPose(Axis.XP.rotation(rx));
        }
        // Scaling sits between the two pivot translations, so it happens about the pivot.
        if (anim != null && (anim.scale.x != 1f || anim.scale.y != 1f || anim.scale.z != 1f)) {
            pose.scale(anim.scale.x, anim.scale.y, anim.scale.z);
        }
        pose.translate(-bone.pivotX, -bone.pivotY, -bone.pivotZ);

        // Captured after this bone's transforms. Children push their own pose, so this one stays
        // valid for the quads.
        PoseStack.Pose last = pose.last();
        for (GeoModel.GeoQuad quad : bone.quads) {
            // przód i tył -- ta sama geometria i UV, tył z odwróconą kolejnością i normalną
            emitQuad(quad, last, buffer, light, overlay, false, vScale, vOffset);
            emitQuad(quad, last, buffer, light, overlay, true, vScale, vOffset);
        }
        // dzieci dziedziczą transformację tej kości
        for (GeoModel.GeoBone child : bone.children) {
            renderBone(child, animation, timeSec, pose, buffer, light, overlay, vScale, vOffset);
        }
        // Undoes the pushPose above so that sibling bones start from the parent's transform.
        pose.popPose();
    }

    private static void emitQuad(GeoModel.GeoQuad q, PoseStack.Pose pose, VertexConsumer buffer,
                                 int light, int overlay, boolean reversed, float vScale, float vOffset) {
        // The back copy gets the negated normal, so it is lit as facing the other way.
        float nx = reversed ? -q.nx : q.nx;
        float ny = reversed ? -q.ny : q.ny;
        float nz = reversed ? -q.nz : q.nz;
        // reversed: wierzchołki w kolejności 3,2,1,0, co odwraca nawinięcie ściany
        for (int j = 0; j < 4; j++) {
            // Reversed order flips the winding, so the two copies face opposite directions.
            int i = reversed ? (3 - j) : j;
            buffer.addVertex(pose, q.x[i], q.y[i], q.z[i])
                    .setColor(255, 255, 255, 255)
                    .setUv(q.u[i], q.v[i] * vScale + vOffset)
                    .setOverlay(overlay)
                    .setLight(light)
                    .setNormal(pose, nx, ny, nz);
        }
    }

    private GeoRenderer() {
    }
}
