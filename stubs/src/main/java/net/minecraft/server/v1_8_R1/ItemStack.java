// Compile-only stand-in for net.minecraft.server.v1_8_R1.ItemStack (v1_8_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_8_R1;

public class ItemStack {
    public int count;

    public static ItemStack createStack(NBTTagCompound tag) { return null; }
    public NBTTagCompound save(NBTTagCompound tag) { return tag; }
    /**
     * cloneItemStack gives null here; the real one returns a copy of the stack.
     */
    public ItemStack cloneItemStack() { return null; }
    public Item getItem() { return null; }
    public int getRepairCost() { return 0; }
    public void setRepairCost(int cost) {}
    public boolean e() { return false; }
    public int h() { return 0; }
    public int j() { return 0; }
    public int getData() { return 0; }
    public void setData(int data) {}
    public boolean hasName() { return false; }
    public String getName() { return null; }
    public ItemStack c(String name) { return this; }
    public void r() {}
}
