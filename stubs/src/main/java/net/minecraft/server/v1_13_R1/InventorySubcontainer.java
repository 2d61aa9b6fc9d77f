// Stand-in for net.minecraft.server.v1_13_R1.InventorySubcontainer (v1_13_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_13_R1;

import standin.inert.Stacks;

public class InventorySubcontainer extends Stacks<ItemStack> implements IInventory {
    public InventorySubcontainer(IChatBaseComponent name, int size) { super(size, ItemStack.a); }
}
