// Stand-in for Bukkit's org.bukkit.inventory.InventoryView (called members; raw slots as Bukkit counts them).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public abstract class InventoryView {
    public static final int OUTSIDE = -999;

    public abstract Inventory getTopInventory();

    public abstract Inventory getBottomInventory();

    public abstract HumanEntity getPlayer();

    public abstract InventoryType getType();

    public String getTitle() { return getTopInventory().getTitle(); }

    public int countSlots() {
        Inventory bottom = getBottomInventory();
        return getTopInventory().getSize() + (bottom instanceof PlayerInventory ? 36 : bottom.getSize());
    }

    // The inventory a raw slot belongs to: the top one first, then the bottom one; null outside both.
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < getTopInventory().getSize() ? getTopInventory() : getBottomInventory();
    }

    /**
     * No special case for the player's own crafting view: Bukkit maps the four raw slots after the
     * crafting grid to armour slots, which this stub treats as ordinary storage.
     */
    public int convertSlot(int rawSlot) {
        int top = getTopInventory().getSize();
        if (rawSlot < top) return rawSlot;
        int slot = rawSlot - top;
        if (getBottomInventory() instanceof PlayerInventory) return slot < 27 ? slot + 9 : slot < 36 ? slot - 27 : slot;
        return slot;
    }

    public ItemStack getItem(int slot) {
        Inventory inv = getInventory(slot);
        return inv == null ? null : inv.getItem(convertSlot(slot));
    }

    public void setItem(int slot, ItemStack item) {
        Inventory inv = getInventory(slot);
        if (inv != null) inv.setItem(convertSlot(slot), item);
    }

    public final void close() { getPlayer().closeInventory(); }
}
