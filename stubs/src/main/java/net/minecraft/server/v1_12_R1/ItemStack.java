// Compile-only stand-in for net.minecraft.server.v1_12_R1.ItemStack (v1_12_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_12_R1;

public class ItemStack {
    public static final ItemStack a = null;
    public ItemStack(NBTTagCompound tag) {}
    public NBTTagCompound save(NBTTagCompound tag) { return tag; }
    public boolean isEmpty() { return true; }
    public ItemStack cloneItemStack() { return this; }
    public boolean hasName() { return false; }
    public String getName() { return null; }
    public ItemStack g(String name) { return this; }
    public void s() {}
    public int getRepairCost() { return 0; }
}
