// Stand-in for Minecraft's player Inventory (the game can't be had here): the 36 main slots.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    /** Tops up stacks of the same item, then fills empty slots; false when some did not fit. */
    public boolean add(ItemStack stack) {
        int left = stack.getCount();
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (int i = 0; i < items.size() && left > 0; i++) {
                ItemStack slot = items.get(i);
                if (pass == 0 ? !slot.is(stack.getItem()) : !slot.isEmpty()) continue;
                if (slot.isEmpty()) items.set(i, slot = new ItemStack(stack.getItem(), 0));
                int move = Math.min(left, stack.getMaxStackSize() - slot.getCount());
                slot.grow(move);
                left -= move;
            }
        }
        stack.setCount(left);
        setChanged();
        return left == 0;
    }

    public void setChanged() { timesChanged++; }
}
