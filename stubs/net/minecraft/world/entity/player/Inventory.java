// Stand-in for the host (Minecraft): a player's inventory (36 slots, 4 armour slots, offhand).
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

import java.util.Arrays;

public class Inventory {
    public final ItemStack[] items = new ItemStack[36];
    public final ItemStack[] armor = new ItemStack[4];
    public ItemStack offhand = ItemStack.EMPTY;
    public int selected = 0;

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
        Arrays.fill(armor, ItemStack.EMPTY);
    }

    public int getContainerSize() { return items.length + armor.length + 1; }

    /** Slots 0-35 are the items, 36-39 the armour (feet to head), 40 the offhand. */
    public ItemStack getItem(int slot) {
        if (slot < items.length) return items[slot];
        if (slot < items.length + armor.length) return armor[slot - items.length];
        // Slots past 40 give the offhand, not Minecraft's empty stack.
        return offhand;
    }

    public ItemStack getArmor(int slot) { return armor[slot]; }
    public ItemStack getSelected() { return items[selected]; }
}
