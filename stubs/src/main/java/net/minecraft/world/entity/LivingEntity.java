// Stand-in for Minecraft's LivingEntity (the game can't be had here).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

public abstract class LivingEntity extends Entity {
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private int fallFlyingTicks;

    protected LivingEntity(UUID uuid) {
        super(uuid);
    }

    public float getScale() { return 1f; }
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public int getFallFlyingTicks() { return fallFlyingTicks; }

    /** Stand-in setter: how long the entity has been gliding. */
}
