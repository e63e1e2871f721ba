// Stand-in for Minecraft's MultiBufferSource (the game can't be had here): buffers that collect posed quads.
//
// For the GUI (GuiGraphics.flush) and the `look` verb:
//   BufferSource.drain()   -> the quads collected since the last drain, far to near (mean z ascending), then cleared
//   BufferSource.quads()   -> the quads collected so far, in emission order (not cleared)
//   Quad: texture(), x()/y()/z() (4 posed corners each), u()/v() (4 corners each, 0..1), centerU()/centerV()
// Draw a quad flat at its posed x, y in TextureManager.sample(quad.texture(), quad.centerU(), quad.centerV()).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3f;

import net.minecraft.resources.ResourceLocation;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    record Quad(ResourceLocation texture, float[] x, float[] y, float[] z, float[] u, float[] v) {
        public float centerU() { return (u[0] + u[1] + u[2] + u[3]) / 4f; }
        public float centerV() { return (v[0] + v[1] + v[2] + v[3]) / 4f; }
        float meanZ() { return (z[0] + z[1] + z[2] + z[3]) / 4f; }
    }

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Buffer> buffers = new LinkedHashMap<>();
        private final List<Quad> quads = new ArrayList<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return buffers.computeIfAbsent(type, Buffer::new);
        }

        public List<Quad> quads() {
            buffers.values().forEach(Buffer::finish);
            return List.copyOf(quads);
        }

        public List<Quad> drain() {
            buffers.values().forEach(Buffer::finish);
            List<Quad> out = new ArrayList<>(quads);
            out.sort(Comparator.comparingDouble(Quad::meanZ));
            quads.clear();
            return out;
        }

        /** One buffer per render type: every four vertices make a quad. */
        private final class Buffer implements VertexConsumer {
            private final ResourceLocation texture;
            private final float[][] corners = new float[5][4];
            private int count = -1;

            Buffer(RenderType type) {
                texture = type.texture();
            }

            @Override
            public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
                finish();
                count++;
                Vector3f p = pose.pose().transformPosition(x, y, z, new Vector3f());
                corners[0][count] = p.x;
                corners[1][count] = p.y;
                corners[2][count] = p.z;
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                corners[3][count] = u;
                corners[4][count] = v;
                return this;
            }

            /** Keeps the quad once its fourth vertex is in. */
            void finish() {
                if (count < 3) return;
                quads.add(new Quad(texture, corners[0].clone(), corners[1].clone(), corners[2].clone(),
                        corners[3].clone(), corners[4].clone()));
                count = -1;
            }

            @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
            @Override public VertexConsumer setOverlay(int overlay) { return this; }
            @Override public VertexConsumer setLight(int light) { return this; }
            @Override public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) { return this; }
        }
    }
}
