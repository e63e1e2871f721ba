// Stand-in for Minecraft's PlayerModel (the game can't be had here): the player's boxes on a 64x64 skin, the cloak on a 64x32 cape.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/**
 * Builds six single-box parts at fixed skin coordinates; unlike the game's PlayerModel, it has no
 * outer layers (hat, jacket, sleeves, trouser legs), and setupAnim swings no limbs.
 */
public class PlayerModel<T extends LivingEntity> {
    public final ModelPart head, body, rightArm, leftArm, rightLeg, leftLeg;
    private final ModelPart cloak = part(0, 0, 0, -5, 0, -1, 10, 16, 1, 0, 0, 32);

    public PlayerModel(boolean slim) {
        int arm = slim ? 3 : 4;
        head = part(0, 0, 0, -4, -8, -4, 8, 8, 8, 0, 0, 64);
        body = part(0, 0, 0, -4, 0, -2, 8, 12, 4, 16, 16, 64);
        rightArm = part(-5, 2, 0, 1 - arm, -2, -2, arm, 12, 4, 40, 16, 64);
        leftArm = part(5, 2, 0, -1, -2, -2, arm, 12, 4, 32, 48, 64);
        rightLeg = part(-1.9f, 12, 0, -2, 0, -2, 4, 12, 4, 0, 16, 64);
        leftLeg = part(1.9f, 12, 0, -2, 0, -2, 4, 12, 4, 16, 48, 64);
    }

    private static ModelPart part(float x, float y, float z, float minX, float minY, float minZ,
                                  float dx, float dy, float dz, int u, int v, int texH) {
        return new ModelPart(x, y, z, new float[] {minX, minY, minZ}, new float[] {dx, dy, dz}, u, v, 64, texH);
    }

    /** Head turn and crouch, as HumanoidModel.setupAnim sets them. */
    public void setupAnim(T entity, float netHeadYaw, float headPitch) {
        head.yRot = netHeadYaw * ((float) Math.PI / 180f);
        head.xRot = headPitch * ((float) Math.PI / 180f);
        boolean crouch = entity.isCrouching();
        body.xRot = crouch ? 0.5f : 0f;
        rightArm.xRot = leftArm.xRot = crouch ? 0.4f : 0f;
        head.y = crouch ? 4.2f : 0f;
        body.y = crouch ? 3.2f : 0f;
        rightArm.y = leftArm.y = crouch ? 5.2f : 2f;
        rightLeg.y = leftLeg.y = crouch ? 12.2f : 12f;
        rightLeg.z = leftLeg.z = crouch ? 4f : 0f;
    }

    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        for (ModelPart p : new ModelPart[] {head, body, rightArm, leftArm, rightLeg, leftLeg}) {
            p.render(pose, buffer, light, overlay);
        }
    }

    public void renderCloak(PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        cloak.render(pose, buffer, light, overlay);
    }
}
