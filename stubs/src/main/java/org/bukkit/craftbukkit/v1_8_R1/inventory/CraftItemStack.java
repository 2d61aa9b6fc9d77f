// Compile-only stand-in for org.bukkit.craftbukkit.v1_8_R1.inventory.CraftItemStack (v1_8_R1); the stand-in server runs as v1_8_R2.
package org.bukkit.craftbukkit.v1_8_R1.inventory;

import net.minecraft.server.v1_8_R1.ItemStack;

public class CraftItemStack {
    public static ItemStack asNMSCopy(org.bukkit.inventory.ItemStack original) { return null; }
    public static org.bukkit.inventory.ItemStack asBukkitCopy(ItemStack original) { return null; }
}
