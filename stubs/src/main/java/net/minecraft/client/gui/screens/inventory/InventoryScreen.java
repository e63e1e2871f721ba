// Stand-in for Minecraft's InventoryScreen (the game can't be had here): only its entity preview.
package net.minecraft.client.gui.screens.inventory;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;

import stubs.launcher.RenderHost;

public final class InventoryScreen {
    /** Runs the entity's renderer into the GUI's buffer at (x, y), scaled and turned, then draws it. */
    public static void renderEntityInInventory(GuiGraphics g, float x, float y, float scale, Vector3f translate,
                                               Quaternionf pose, Quaternionf camera, LivingEntity entity) {
        PoseStack ps = g.pose();
        ps.pushPose();
        ps.translate(x, y, 50f);
        ps.scale(scale, scale, -scale);
        ps.translate(translate.x, translate.y, translate.z);
        ps.mulPose(pose);
        Lighting.setupForEntityInInventory();
        if (entity instanceof AbstractClientPlayer player) {
            RenderHost.renderer(player.getSkin().model()).render(player, 0f, 1f, ps, g.bufferSource(), 15728880);
        }
        g.flush();
        ps.popPose();
        Lighting.setupFor3DItems();
    }

    private InventoryScreen() {}
}
