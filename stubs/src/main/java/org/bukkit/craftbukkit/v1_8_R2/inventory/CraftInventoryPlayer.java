// Stand-in for CraftBukkit's org.bukkit.craftbukkit.v1_8_R2.inventory.CraftInventoryPlayer: 36 slots (0-8 the hotbar), the held slot and armour.
package org.bukkit.craftbukkit.v1_8_R2.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import standin.StandinInventory;

public class CraftInventoryPlayer extends StandinInventory implements PlayerInventory {
    // boots, leggings, chestplate, helmet
    final ItemStack[] armor = new ItemStack[4];
    private int held;

    public CraftInventoryPlayer(HumanEntity holder) { super(holder, InventoryType.PLAYER, 36, "Player"); }

    public ItemStack getArmor(int slot) { return armor[slot]; }

    public void setArmor(int slot, ItemStack item) { armor[slot] = item == null ? null : item.clone(); }

    public ItemStack getItemInHand() { return getItem(held); }

    public void setItemInHand(ItemStack stack) { setItem(held, stack); }

    public int getHeldItemSlot() { return held; }

    /**
     * Only the field changes here; CraftBukkit also sends the new held slot to the player's
     * client.
     */
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }

    @Override
    public HumanEntity getHolder() { return (HumanEntity) holder; }
}
