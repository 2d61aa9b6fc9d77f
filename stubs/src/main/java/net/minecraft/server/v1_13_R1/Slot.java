// Stand-in for net.minecraft.server.v1_13_R1.Slot (v1_13_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_13_R1;

public class Slot {
    private final IInventory inventory;
    private final int index;

    public Slot(IInventory inventory, int index, int x, int y) {
        this.inventory = inventory;
        this.index = index;
    }
    public ItemStack getItem() { return inventory.getItem(index); }
    public void set(ItemStack stack) {
        inventory.setItem(index, stack);
        inventory.update();
    }
    public boolean isAllowed(ItemStack stack) { return false; }
    public boolean isAllowed(EntityHuman human) { return false; }
    public ItemStack a(EntityHuman human, ItemStack stack) { return stack; }
    /**
     * Always false here, though the real hasItem tests getItem.
     */
    public boolean hasItem() { return false; }
}
