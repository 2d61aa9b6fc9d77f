/*
 * Presents an anvil's input and result inventories as a Bukkit anvil inventory, and reads the
 * rename text and reads or writes the repair cost on the stored anvil container.
 */
package net.telvatec.vehicles.nms.v1_12_R1;

import net.minecraft.server.v1_12_R1.IInventory;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_12_R1.inventory.CraftInventoryAnvil;

public class CustomCraftInventoryAnvil extends CraftInventoryAnvil {

    private final CustomContainerAnvil container;

    public CustomCraftInventoryAnvil(Location location, IInventory inputs, IInventory results, CustomContainerAnvil container) {
        // The superclass receives null for its container, so the three accessors below use the
        // container field held here.
        super(location, inputs, results, null);
        this.container = container;
    }

    public String getRenameText() {
        return container.itemName;
    }

    public int getRepairCost() {
        return container.repairCharge;
    }

    public void setRepairCost(int cost) {
        container.repairCharge = cost;
    }

}
