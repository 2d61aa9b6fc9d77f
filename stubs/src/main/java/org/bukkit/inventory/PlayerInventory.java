// Stand-in for Bukkit's org.bukkit.inventory.PlayerInventory (called members only).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {
    ItemStack getItemInHand();

    void setItemInHand(ItemStack stack);

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    HumanEntity getHolder();
}
