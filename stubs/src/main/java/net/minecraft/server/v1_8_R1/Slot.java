// Compile-only stand-in for net.minecraft.server.v1_8_R1.Slot (v1_8_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_8_R1;

public class Slot {
    public Slot(IInventory inventory, int index, int x, int y) {}
    public boolean isAllowed(ItemStack stack) { return false; }
    public boolean isAllowed(EntityHuman human) { return false; }
    public void a(EntityHuman human, ItemStack stack) {}
    public void a(ItemStack taken, ItemStack original) {}
    /**
     * Always false here; the real hasItem checks getItem for null.
     */
    public boolean hasItem() { return false; }
    public ItemStack getItem() { return null; }
    public void set(ItemStack stack) {}
    public void f() {}
}
