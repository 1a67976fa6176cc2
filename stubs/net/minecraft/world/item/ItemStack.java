// Stand-in for the host (Minecraft): a stack of items.
package net.minecraft.world.item;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);
    private final Item item;
    private final int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() { return item; }
    public int getCount() { return count; }
    /**
     * A null item counts as empty here, where Minecraft uses air.
     */
    public boolean isEmpty() { return item == null || count <= 0; }
}
