// Compile-only stand-in for org.bukkit.craftbukkit.v1_11_R1.event.CraftEventFactory (v1_11_R1); the stand-in server runs as v1_8_R2.
package org.bukkit.craftbukkit.v1_11_R1.event;

import java.util.List;
import net.minecraft.server.v1_11_R1.EntityLiving;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;

public class CraftEventFactory {
    public static EntityDeathEvent callEntityDeathEvent(EntityLiving victim, List<ItemStack> drops) { return null; }
}
