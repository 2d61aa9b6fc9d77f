// Compile-only stand-in for net.minecraft.server.v1_12_R1.Slot (v1_12_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_12_R1;

public class Slot {
    public Slot(IInventory inventory, int index, int x, int y) {}
    public boolean isAllowed(ItemStack stack) { return false; }
    public boolean isAllowed(EntityHuman human) { return false; }
    public ItemStack a(EntityHuman human, ItemStack stack) { return stack; }
    public boolean hasItem() { return false; }
}
