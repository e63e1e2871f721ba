/*
 * Draws each decoration listed for the player in ClientFlairState on top of the player model. For
 * every id it looks up the Decoration. Capes go to renderCape, which reuses the parent model's
 * cloak with the decoration texture. For other slots it fetches geometry, texture and optional
 * animation from FlairAssets, attaches the pose to the head, body or an arm by slot, and applies
 * offset, rotation and scale around a pivot before handing off to GeoRenderer. Each decoration has
 * its own push and pop, so transforms never carry over.
 */
package pl.cydaro.playerflair.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Items;

import pl.cydaro.playerflair.client.ClientFlairState;
import pl.cydaro.playerflair.client.FlairAssets;
import pl.cydaro.playerflair.client.model.FlairAnimation;
import pl.cydaro.playerflair.client.model.GeoModel;
import pl.cydaro.playerflair.client.model.GeoRenderer;
import pl.cydaro.playerflair.data.Decoration;
import pl.cydaro.playerflair.data.DecorationSlot;

/**
 * Renders every equipped decoration, attached to the matching part of the
 * player model; capes are drawn with the player model's cloak.
 */
public class FlairLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public FlairLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // Invisible or spectating players get no decorations at all, capes included.
        if (player.isInvisible() || player.isSpectator()) return;

        List<Integer> active = ClientFlairState.getRenderStyle(player.getUUID());
        if (active.isEmpty()) return;
        // Animation time in seconds at 20 ticks per second; ageInTicks 50 gives 2.5.
        float timeSec = ageInTicks / 20.0f;

        for (int id : active) {
            Decoration deco = ClientFlairState.getDecoration(id);
            // Ids with no known decoration are skipped rather than stopping the remaining
            // decorations.
            if (deco == null) continue;

            if (deco.slot() == DecorationSlot.CAPE) {
                renderCape(pose, bufferSource, packedLight, player, partialTick, deco);
                continue;
            }

            GeoModel model = FlairAssets.getModel(deco.geometryUrl());
            ResourceLocation texture = FlairAssets.getTexture(deco.textureUrl());
            // Missing assets skip only this decoration; the check comes before pushPose, so no
            // pose entry is left unpopped.
            if (model == null || texture == null) continue;
            FlairAnimation anim = deco.animationUrl() != null
                    ? FlairAssets.getAnimation(deco.animationUrl()) : null;

            pose.pushPose();
            // Pivot in model pixels; only the shoulder slots move it, to (5, 2) or (-5, 2), so
            // every other slot pivots at (0, 0).
            float pivotX = 0.0f, pivotY = 0.0f;

            // Attach to the player part matching the slot.
            switch (deco.slot()) {
                case HEAD -> getParentModel().head.translateAndRotate(pose);
                case BACK, WAIST -> getParentModel().body.translateAndRotate(pose);
                case SHOULDER_LEFT -> { getParentModel().leftArm.translateAndRotate(pose); pivotX = 5; pivotY = 2; }
                case SHOULDER_RIGHT -> { getParentModel().rightArm.translateAndRotate(pose); pivotX = -5; pivotY = 2; }
                case WINGS -> { getParentModel().body.translateAndRotate(pose); applyWingsGlide(pose, player, partialTick); }
                // Any other slot draws relative to the layer's root pose without attaching to a
                // body part.
                default -> {}
            }

            // Model space -> part space: move to the attachment point (x negated)
            // and flip the Y axis.
            pose.translate(-pivotX / 16.0f, (24.0f - pivotY) / 16.0f, 0.0f);
            pose.scale(1.0f, -1.0f, 1.0f);

            // Move to the pivot plus the decoration offset, in pixels.
            float pxX = pivotX, pxY = 24.0f - pivotY, pxZ = 0.0f;
            // Together with the earlier translate and Y flip, this places model point (pivotX, 24
            // - pivotY) at the part origin when offsets are zero. For SHOULDER_LEFT, model point
            // (5, 22) lands on the arm's origin, and offX shifts it by offX/16 blocks.
            pose.translate((pxX + deco.offX()) / 16.0f,
                    (pxY + deco.offY()) / 16.0f,
                    (pxZ + deco.offZ()) / 16.0f);

            // Rotation around the pivot.
            if (deco.rotZ() != 0) pose.mulPose(Axis.ZP.rotationDegrees(deco.rotZ()));
            // Rotations are applied Z, then Y, then X, all about the pivot, with Y and X negated;
            // reordering them changes the result when more than one angle is set.
            if (deco.rotY() != 0) pose.mulPose(Axis.YP.rotationDegrees(-deco.rotY()));
            if (deco.rotX() != 0) pose.mulPose(Axis.XP.rotationDegrees(-deco.rotX()));

            // Scale around the pivot.
            if (deco.scale() != 1.0f) pose.scale(deco.scale(), deco.scale(), deco.scale());

            // Undo pivot translation.
            pose.translate(-pxX / 16.0f, -pxY / 16.0f, -pxZ / 16.0f);

            // One cutout entity buffer per texture, since each decoration can use a different
            // texture.
            VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutout(texture));
            // GeoRenderer receives the animation sampled at timeSec, plus the texture height and
            // the decoration's frame time.
            GeoRenderer.render(model, anim, timeSec, pose, consumer, packedLight,
                    OverlayTexture.NO_OVERLAY, FlairAssets.getTextureHeight(deco.textureUrl()),
                    deco.textureFrametime());
            // Restores the pose so the next decoration starts from the layer's base transform.
            pose.popPose();
        }
    }

    /**
     * Draws a decoration cape on the parent model's cloak part, tilting it from the gap between
     * the player's cloak position and body position.
     */
    private void renderCape(PoseStack pose, MultiBufferSource bufferSource, int packedLight,
                            AbstractClientPlayer player, float partialTick, Decoration deco) {
        // Elytra wearers don't get a cape.
        if (player.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA)) return;
        ResourceLocation texture = FlairAssets.getTexture(deco.textureUrl());
        // Returns before pushPose when the texture is not loaded, keeping the pose stack balanced.
        if (texture == null) return;
        pose.pushPose();
        // Shifts the cloak 0.125 blocks, two pixels, along Z before any rotation.
        pose.translate(0.0f, 0.0f, 0.125f);
        // dx, dy and dz form the frame-interpolated gap between the cloak position and the
        // player's position.
        double dx = Mth.lerp(partialTick, player.xCloakO, player.xCloak)
                - Mth.lerp(partialTick, player.xo, player.getX());
        double dy = Mth.lerp(partialTick, player.yCloakO, player.yCloak)
                - Mth.lerp(partialTick, player.yo, player.getY());
        double dz = Mth.lerp(partialTick, player.zCloakO, player.zCloak)
                - Mth.lerp(partialTick, player.zo, player.getZ());
        float bodyYaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
        double sinYaw = Mth.sin(bodyYaw * ((float) Math.PI / 180));
        // sinYaw and the negated cosYaw project that gap onto body-relative axes: power takes the
        // component along the facing direction and sway the sideways one.
        double cosYaw = -Mth.cos(bodyYaw * ((float) Math.PI / 180));
        // Vertical gap times 10, clamped to [-6, 32] degrees; dy 0.5 gives 5.
        float pitch = Mth.clamp((float) dy * 10, -6, 32);
        // Forward gap times 100, clamped to [0, 150]; a gap of 0.4 gives 40, which adds 20 degrees
        // to the X tilt below.
        float power = Mth.clamp((float) (dx * sinYaw + dz * cosYaw) * 100, 0, 150);
        // Sideways gap times 100, clamped to [-20, 20]; half of it turns about Z and half is
        // subtracted about Y.
        float sway = Mth.clamp((float) (dx * cosYaw - dz * sinYaw) * 100, -20, 20);
        float bob = Mth.lerp(partialTick, player.oBob, player.bob);
        // Walking adds an oscillation of up to 32 × bob degrees, driven by the distance walked.
        pitch += Mth.sin(Mth.lerp(partialTick, player.walkDistO, player.walkDist) * 6) * 32 * bob;
        // Crouching tilts the cape a further 25 degrees.
        if (player.isCrouching()) pitch += 25;
        // Cape swing and sway from the cloak motion, then the decoration's
        // scale and offset (offset in pixels, Y inverted).
        pose.mulPose(Axis.XP.rotationDegrees(6 + power / 2 + pitch));
        pose.mulPose(Axis.ZP.rotationDegrees(sway / 2));
        pose.mulPose(Axis.YP.rotationDegrees(180 - sway / 2));
        if (deco.scale() != 1) pose.scale(deco.scale(), deco.scale(), deco.scale());
        if (deco.offX() != 0 || deco.offY() != 0 || deco.offZ() != 0) {
            pose.translate(deco.offX() / 16, -deco.offY() / 16, deco.offZ() / 16);
        }

        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutout(texture));
        // Only the texture is the decoration's; the cloak geometry comes from the parent model.
        getParentModel().renderCloak(pose, consumer, packedLight, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    /** Wings tilt back while the player glides with an elytra. */
    private static void applyWingsGlide(PoseStack pose, AbstractClientPlayer player, float partialTick) {
        // Ramps from 0 to 1 over 20 ticks of fall-flying; 10 ticks with partialTick 0 gives 0.5, a
        // tilt of -12.5 degrees.
        float glideAmount = Mth.clamp((player.getFallFlyingTicks() + partialTick) / 20.0f, 0.0f, 1.0f);
        // Without this line, partialTick alone would give a small positive amount while the player
        // is not gliding.
        if (player.getFallFlyingTicks() <= 0) glideAmount = 0.0f;
        if (glideAmount > 0.0f) {
            pose.mulPose(Axis.XP.rotationDegrees(-25.0f * glideAmount));
        }
    }
}
