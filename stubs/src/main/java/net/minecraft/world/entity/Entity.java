// Stand-in for Minecraft's Entity (the game can't be had here).
package net.minecraft.world.entity;

import java.util.UUID;

public abstract class Entity {
    private final UUID uuid;
    private double x, y, z;
    public double xo, yo, zo;
    private float yRot, xRot;
    public float walkDist, walkDistO;
    private boolean invisible, shiftKeyDown;

    protected Entity(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() { return uuid; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean isSpectator() { return false; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    /**
     * Always 1.8 here; the game's height follows the entity's type and pose, such as a crouching
     * player's 1.5.
     */
    public float getBbHeight() { return 1.8f; }
    public boolean isCrouching() { return shiftKeyDown; }
}
