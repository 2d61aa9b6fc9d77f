// Stand-in for org.bukkit.craftbukkit.v1_9_R2.inventory.CraftItemStack (v1_9_R2); the stand-in server runs as v1_8_R2.
package org.bukkit.craftbukkit.v1_9_R2.inventory;

import net.minecraft.server.v1_9_R2.ItemStack;
import org.bukkit.Material;

/**
 * Copies by cloning a wrapped Bukkit stack; CraftBukkit copies type, amount, damage and meta.
 */
public class CraftItemStack {
    public static ItemStack asNMSCopy(org.bukkit.inventory.ItemStack original) {
        return original == null || original.getType() == Material.AIR ? null : new ItemStack(original.clone());
    }
    public static org.bukkit.inventory.ItemStack asBukkitCopy(ItemStack original) {
        return original == null ? new org.bukkit.inventory.ItemStack(Material.AIR) : original.stack.clone();
    }
}
