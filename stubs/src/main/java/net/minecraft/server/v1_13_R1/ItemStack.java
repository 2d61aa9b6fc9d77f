// Stand-in for net.minecraft.server.v1_13_R1.ItemStack (v1_13_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_13_R1;

import org.bukkit.Material;

public class ItemStack {
    public static final ItemStack a = new ItemStack((org.bukkit.inventory.ItemStack) null);
    // item, count, damage and meta, held as the Bukkit stack CraftItemStack copies in and out
    public final org.bukkit.inventory.ItemStack stack;

    public ItemStack(org.bukkit.inventory.ItemStack stack) { this.stack = stack; }
    public ItemStack(NBTTagCompound tag) { stack = null; }
    public static ItemStack a(NBTTagCompound tag) { return null; }
    public NBTTagCompound save(NBTTagCompound tag) { return tag; }
    public boolean isEmpty() { return stack == null || stack.getType() == Material.AIR || stack.getAmount() <= 0; }
    public ItemStack cloneItemStack() { return this; }
    public boolean hasName() { return false; }
    public IChatBaseComponent getName() { return null; }
    public ItemStack a(IChatBaseComponent name) { return this; }
    public void s() {}
    public int getRepairCost() { return 0; }
}
