/*
 * Wraps the standard cape layer and forwards each render call to it unless ClientFlairState
 * reports a decoration in the CAPE slot for that player's UUID. In that case FlairLayer's
 * renderCape draws the decoration cape instead, so the two capes are never drawn over each other.
 */
package pl.cydaro.playerflair.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import pl.cydaro.playerflair.client.ClientFlairState;
import pl.cydaro.playerflair.data.DecorationSlot;

/**
 * Wraps the vanilla {@link CapeLayer} and skips it while the player has a
 * PlayerFlair cape equipped.
 */
public class ConditionalCapeLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * Wrapped layer that does the actual drawing; it receives the same arguments unchanged
     * whenever no decoration cape is equipped.
     */
    private final CapeLayer vanilla;

    public ConditionalCapeLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
                                CapeLayer vanilla) {
        super(parent);
        this.vanilla = vanilla;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // Checked on every render call, so equipping or removing a decoration cape takes effect on
        // the next frame.
        if (ClientFlairState.hasEquippedInSlot(player.getUUID(), DecorationSlot.CAPE)) {
            return; // our cape renders in FlairLayer
        }
        vanilla.render(pose, bufferSource, packedLight, player,
                limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
    }
}
