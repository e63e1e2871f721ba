// Stand-in for Minecraft's CapeLayer (the game can't be had here): the player's vanilla cape on the model's cloak.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Items;

/**
 * Tilts and sways the model's cloak from the gap between the trailing cloak point and the player,
 * then draws it with the cape texture; unlike the game's CapeLayer, it ignores the player's
 * cape-visibility setting.
 */
public class CapeLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public CapeLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer p,
                       float limbSwing, float limbSwingAmount, float pt, float ageInTicks, float netHeadYaw, float headPitch) {
        if (p.isInvisible() || p.getSkin().capeTexture() == null || p.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA)) return;
        pose.pushPose();
        pose.translate(0f, 0f, 0.125f);
        // The game's cloak swing: the trailing cloak point against the player, turned into the body's frame.
        double dx = Mth.lerp(pt, p.xCloakO, p.xCloak) - Mth.lerp(pt, p.xo, p.getX());
        double dy = Mth.lerp(pt, p.yCloakO, p.yCloak) - Mth.lerp(pt, p.yo, p.getY());
        double dz = Mth.lerp(pt, p.zCloakO, p.zCloak) - Mth.lerp(pt, p.zo, p.getZ());
        float yaw = Mth.rotLerp(pt, p.yBodyRotO, p.yBodyRot) * ((float) Math.PI / 180f);
        double sin = Mth.sin(yaw), cos = -Mth.cos(yaw);
        float pitch = Mth.clamp((float) dy * 10f, -6f, 32f);
        float power = Mth.clamp((float) (dx * sin + dz * cos) * 100f, 0f, 150f);
        float sway = Mth.clamp((float) (dx * cos - dz * sin) * 100f, -20f, 20f);
        pitch += Mth.sin(Mth.lerp(pt, p.walkDistO, p.walkDist) * 6f) * 32f * Mth.lerp(pt, p.oBob, p.bob);
        if (p.isCrouching()) pitch += 25f;
        pose.mulPose(Axis.XP.rotationDegrees(6f + power / 2f + pitch));
        pose.mulPose(Axis.ZP.rotationDegrees(sway / 2f));
        pose.mulPose(Axis.YP.rotationDegrees(180f - sway / 2f));
        getParentModel().renderCloak(pose, buffers.getBuffer(RenderType.entityCutout(p.getSkin().capeTexture())),
                light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }
}
