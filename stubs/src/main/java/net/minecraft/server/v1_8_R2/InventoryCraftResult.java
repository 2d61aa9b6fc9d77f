// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.InventoryCraftResult: the one result slot.
package net.minecraft.server.v1_8_R2;

public class InventoryCraftResult extends InventorySubcontainer {
    public InventoryCraftResult() { super("Result", false, 1); }

    @Override
    public ItemStack getItem(int i) { return super.getItem(0); }

    @Override
    public void setItem(int i, ItemStack item) { super.setItem(0, item); }
}
