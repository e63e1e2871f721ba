// Stand-in for Minecraft's PlayerSkin (the game can't be had here): skin texture, vanilla cape texture, arm model.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture, ResourceLocation capeTexture, Model model) {
    public static final ResourceLocation WIDE_SKIN = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png");
    public static final ResourceLocation SLIM_SKIN = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/slim/alex.png");
    public static final ResourceLocation VANILLA_CAPE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/cape/vanilla.png");

    /** As the game's default skins: the UUID picks the model; every player here wears the vanilla cape. */
    public static PlayerSkin byDefault(UUID id) {
        boolean slim = (id.hashCode() & 1) != 0;
        return new PlayerSkin(slim ? SLIM_SKIN : WIDE_SKIN, VANILLA_CAPE, slim ? Model.SLIM : Model.WIDE);
    }

    public enum Model { SLIM, WIDE }
}
