// Stand-in for net.minecraft.server.v1_12_R1.InventorySubcontainer (v1_12_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_12_R1;

import java.util.Arrays;

public class InventorySubcontainer implements IInventory {
    private final ItemStack[] items;

    public InventorySubcontainer(String name, boolean custom, int size) {
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.a);
    }
    public int getSize() { return items.length; }
    public ItemStack getItem(int index) { return items[index]; }
    public void setItem(int index, ItemStack stack) {
        items[index] = stack;
        update();
    }
    public ItemStack splitWithoutUpdate(int index) { return null; }
    public void update() {}
}
