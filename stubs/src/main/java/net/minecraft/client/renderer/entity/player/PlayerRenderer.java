// Stand-in for Minecraft's PlayerRenderer (the game can't be had here): the player model, then its layers, with the player's values.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

/**
 * Poses the model from interpolated body and head rotation and draws it with the skin texture
 * before each added layer; unlike the game's PlayerRenderer, it starts with no layers, passes a
 * zero limb swing amount and draws no name tag.
 */
public class PlayerRenderer extends EntityRenderer<AbstractClientPlayer>
        implements RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public final List<RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>> layers = new ArrayList<>();
    private final PlayerModel<AbstractClientPlayer> model;

    public PlayerRenderer(boolean slim) {
        model = new PlayerModel<>(slim);
    }

    public boolean addLayer(RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> layer) {
        return layers.add(layer);
    }

    @Override
    public PlayerModel<AbstractClientPlayer> getModel() {
        return model;
    }

    /** As LivingEntityRenderer.render: body yaw, flip into model space, the model, then every layer. */
    @Override
    public void render(AbstractClientPlayer player, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        pose.pushPose();
        float bodyRot = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
        float netHeadYaw = Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot) - bodyRot;
        float headPitch = player.getXRot();
        float ageInTicks = player.tickCount + partialTick;
        float limbSwing = Mth.lerp(partialTick, player.walkDistO, player.walkDist);
        float scale = player.getScale();
        pose.scale(scale, scale, scale);
        pose.mulPose(Axis.YP.rotationDegrees(180f - bodyRot));
        pose.scale(-1f, -1f, 1f);
        pose.scale(0.9375f, 0.9375f, 0.9375f);
        pose.translate(0f, -1.501f, 0f);
        model.setupAnim(player, netHeadYaw, headPitch);
        if (!player.isInvisible()) {
            model.renderToBuffer(pose, buffers.getBuffer(RenderType.entityCutout(player.getSkin().texture())),
                    light, OverlayTexture.NO_OVERLAY);
        }
        // The game draws no layers on spectators.
        if (!player.isSpectator()) {
            for (RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> layer : layers) {
                layer.render(pose, buffers, light, player, limbSwing, 0f, partialTick, ageInTicks, netHeadYaw, headPitch);
            }
        }
        pose.popPose();
    }
}
