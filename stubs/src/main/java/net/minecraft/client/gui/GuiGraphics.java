// Stand-in for Minecraft's GuiGraphics (the game can't be had here): draws into an ARGB frame image.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public class GuiGraphics {
    private final BufferedImage frame;
    private final Graphics2D g;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final List<String> texts = new ArrayList<>();

    public GuiGraphics(BufferedImage frame) {
        this.frame = frame;
        this.g = frame.createGraphics();
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    }

    public PoseStack pose() { return pose; }

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }

    /** Each text drawn so far, as "x,y text" at its place on the frame (host side, for `shot`). */
    public List<String> texts() { return texts; }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        posed();
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) return 0;
        // As the game does: a colour without alpha bits is opaque.
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        posed();
        if (dropShadow) font.draw(g, text, x + 1, y + 1, (color & 0xFF000000) | (color & 0xFCFCFC) >> 2);
        font.draw(g, text, x, y, color);
        record(text, x, y, font.width(text));
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle r = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        if (!scissors.isEmpty()) r = r.intersection(scissors.peek());
        scissors.push(r);
        clip();
    }

    public void disableScissor() {
        // An unmatched call throws NoSuchElementException here, whereas the game throws
        // IllegalStateException.
        scissors.pop();
        clip();
    }

    /** Draws the (u, v, uWidth, vHeight) region of a textureWidth x textureHeight texture into (x, y, w, h). */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        if (width <= 0 || height <= 0) return;
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        BufferedImage region = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int dy = 0; dy < height; dy++) {
            for (int dx = 0; dx < width; dx++) {
                float su = (u + (dx + 0.5f) * uWidth / width) / textureWidth;
                float sv = (v + (dy + 0.5f) * vHeight / height) / textureHeight;
                region.setRGB(dx, dy, textures.sample(texture, su, sv));
            }
        }
        posed();
        g.drawImage(region, x, y, null);
    }

    /** Draws the quads collected in the buffer source flat, each in its texture's colour at its centre. */
    public void flush() {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        g.setTransform(new AffineTransform());
        for (MultiBufferSource.Quad q : bufferSource.drain()) {
            int argb = textures.sample(q.texture(), q.centerU(), q.centerV());
            // Cutout: transparent texels draw nothing.
            if ((argb >>> 24) < 26) continue;
            Path2D.Float path = new Path2D.Float();
            path.moveTo(q.x()[0], q.y()[0]);
            for (int i = 1; i < 4; i++) path.lineTo(q.x()[i], q.y()[i]);
            path.closePath();
            g.setColor(new Color(argb | 0xFF000000));
            g.fill(path);
        }
    }

    private void posed() {
        Matrix4f m = pose.last().pose();
        // Only the 2D part of the pose is used, so z and the depth and perspective terms are
        // dropped. The game applies the whole matrix.
        g.setTransform(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
    }

    private void clip() {
        g.setTransform(new AffineTransform());
        g.setClip(scissors.isEmpty() ? null : scissors.peek());
    }

    private void record(String text, int x, int y, int width) {
        Matrix4f m = pose.last().pose();
        int px = Math.round(m.m00() * x + m.m10() * y + m.m30());
        int py = Math.round(m.m01() * x + m.m11() * y + m.m31());
        Rectangle box = new Rectangle(px, py, Math.max(1, Math.round(width * Math.abs(m.m00()))),
                Math.max(1, Math.round(8 * Math.abs(m.m11()))));
        Rectangle visible = scissors.isEmpty() ? new Rectangle(0, 0, frame.getWidth(), frame.getHeight()) : scissors.peek();
        if (!text.isBlank() && box.intersects(visible)) texts.add(px + "," + py + " " + text);
    }
}
