// Stand-in for CraftBukkit's org.bukkit.craftbukkit.v1_8_R2.entity.CraftItem: a dropped item.
package org.bukkit.craftbukkit.v1_8_R2.entity;

import net.minecraft.server.v1_8_R2.EntityItem;

import org.bukkit.craftbukkit.v1_8_R2.CraftServer;
import org.bukkit.craftbukkit.v1_8_R2.inventory.CraftItemStack;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class CraftItem extends CraftEntity implements Item {
    public CraftItem(CraftServer server, EntityItem entity) { super(server, entity); }

    @Override
    public EntityItem getHandle() { return (EntityItem) entity; }

    /**
     * A copy here; CraftBukkit returns a mirror, so edits to it change the dropped item.
     */
    public ItemStack getItemStack() { return CraftItemStack.asBukkitCopy(getHandle().getItemStack()); }

    public void setItemStack(ItemStack stack) { getHandle().setItemStack(CraftItemStack.asNMSCopy(stack)); }

    public int getPickupDelay() { return getHandle().pickupDelay; }

    public void setPickupDelay(int delay) { getHandle().pickupDelay = Math.min(delay, Short.MAX_VALUE); }

    @Override
    public EntityType getType() { return EntityType.DROPPED_ITEM; }
}
