// Stand-in for CraftBukkit's org.bukkit.craftbukkit.v1_8_R2.inventory.CraftInventoryAnvil: the two input slots and the result slot.
package org.bukkit.craftbukkit.v1_8_R2.inventory;

import net.minecraft.server.v1_8_R2.IInventory;

import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;

import standin.StandinInventory;

public class CraftInventoryAnvil extends StandinInventory implements AnvilInventory {
    private final IInventory inventory, resultInventory;
    private final Location location;

    public CraftInventoryAnvil(IInventory inventory, IInventory resultInventory) { this(inventory, resultInventory, null); }

    // a vanilla anvil's inventory knows its block
    public CraftInventoryAnvil(IInventory inventory, IInventory resultInventory, Location location) {
        super(null, InventoryType.ANVIL, inventory.getSize() + resultInventory.getSize(), null);
        this.inventory = inventory;
        this.resultInventory = resultInventory;
        this.location = location;
    }

    @Override
    public Location getLocation() { return location; }

    private IInventory part(int index) { return index < inventory.getSize() ? inventory : resultInventory; }

    private int local(int index) { return index < inventory.getSize() ? index : index - inventory.getSize(); }

    @Override
    public ItemStack getItem(int index) {
        net.minecraft.server.v1_8_R2.ItemStack item = part(index).getItem(local(index));
        // Returns a copy; CraftBukkit returns a mirror, so edits to it change the slot.
        return item == null ? null : CraftItemStack.asBukkitCopy(item);
    }

    @Override
    public void setItem(int index, ItemStack item) { part(index).setItem(local(index), CraftItemStack.asNMSCopy(item)); }

    @Override
    public void clear(int index) { setItem(index, null); }

    @Override
    public void clear() {
        for (int i = 0; i < getSize(); i++) clear(i);
    }
}
