// Stand-in for net.minecraft.server.v1_11_R1.ItemStack (v1_11_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_11_R1;

import org.bukkit.Material;

public class ItemStack {
    public static final ItemStack a = new ItemStack((org.bukkit.inventory.ItemStack) null);
    // item, count, damage and meta, held as the Bukkit stack CraftItemStack copies in and out
    public final org.bukkit.inventory.ItemStack stack;

    public ItemStack(org.bukkit.inventory.ItemStack stack) { this.stack = stack; }
    public ItemStack(NBTTagCompound tag) { stack = null; }
    public NBTTagCompound save(NBTTagCompound tag) { return tag; }
    public boolean isEmpty() { return stack == null || stack.getType() == Material.AIR || stack.getAmount() <= 0; }
    public ItemStack cloneItemStack() { return this; }
    public boolean hasName() { return false; }
    public String getName() { return null; }
    public ItemStack g(String name) { return this; }
    public void s() {}
    public int getRepairCost() { return 0; }
}
