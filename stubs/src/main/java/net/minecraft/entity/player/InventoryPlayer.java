// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package net.minecraft.entity.player;

import net.minecraft.item.ItemStack;

/** 36 slots of at most 64 each. */
public class InventoryPlayer {
    public final ItemStack[] mainInventory = new ItemStack[36];

    /**
     * Adds to stacks of the same item first, then to empty slots. Returns false when not all of it
     * fits; the stack then holds what is left.
     */
    public boolean func_70441_a(ItemStack stack) {
        for (ItemStack slot : mainInventory) {
            if (slot != null && slot.getItem() == stack.getItem() && slot.stackSize < 64) {
                int moved = Math.min(stack.stackSize, 64 - slot.stackSize);
                slot.stackSize += moved;
                stack.stackSize -= moved;
            }
        }
        for (int i = 0; i < mainInventory.length && stack.stackSize > 0; i++) {
            if (mainInventory[i] == null) {
                int moved = Math.min(stack.stackSize, 64);
                mainInventory[i] = new ItemStack(stack.getItem(), moved);
                stack.stackSize -= moved;
            }
        }
        return stack.stackSize <= 0;
    }
}
