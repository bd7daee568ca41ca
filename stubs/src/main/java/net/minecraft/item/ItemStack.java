// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package net.minecraft.item;

public class ItemStack {
    private final Item item;
    public int stackSize;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.stackSize = count;
    }

    public Item getItem() {
        return item;
    }

    @Override
    public String toString() {
        return item.getId() + " x" + stackSize;
    }
}
