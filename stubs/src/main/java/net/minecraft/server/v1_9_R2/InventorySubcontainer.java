// Stand-in for net.minecraft.server.v1_9_R2.InventorySubcontainer (v1_9_R2); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_9_R2;

import standin.inert.Stacks;

public class InventorySubcontainer extends Stacks<ItemStack> implements IInventory {
    public InventorySubcontainer(String name, boolean custom, int size) { super(size, null); }
}
