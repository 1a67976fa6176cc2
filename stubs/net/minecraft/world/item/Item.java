// Stand-in for the host (Minecraft): an item, registered in BuiltInRegistries.ITEM.
package net.minecraft.world.item;

public class Item {
}
