// Stand-in for net.minecraft.server.v1_8_R3.InventoryCraftResult (v1_8_R3); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_8_R3;

public class InventoryCraftResult implements IInventory {
    private ItemStack item = null;

    public int getSize() { return 0; }
    public ItemStack getItem(int index) { return item; }
    public void setItem(int index, ItemStack stack) { item = stack; }
    public ItemStack splitWithoutUpdate(int index) { return null; }
    public void update() {}
}
