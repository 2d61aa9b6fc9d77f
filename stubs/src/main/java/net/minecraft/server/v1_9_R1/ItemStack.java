// Stand-in for net.minecraft.server.v1_9_R1.ItemStack (v1_9_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_9_R1;

public class ItemStack {
    // item, count, damage and meta, held as the Bukkit stack CraftItemStack copies in and out
    public final org.bukkit.inventory.ItemStack stack;

    public ItemStack(org.bukkit.inventory.ItemStack stack) { this.stack = stack; }
    public static ItemStack createStack(NBTTagCompound tag) { return null; }
    public NBTTagCompound save(NBTTagCompound tag) { return tag; }
    public ItemStack cloneItemStack() { return this; }
    public boolean hasName() { return false; }
    public String getName() { return null; }
    public ItemStack c(String name) { return this; }
    public void r() {}
    public int getRepairCost() { return 0; }
}
