// Compile-only stand-in for net.minecraft.server.v1_11_R1.PlayerInventory (v1_11_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_11_R1;

import standin.inert.Stacks;

public class PlayerInventory extends Stacks<ItemStack> implements IInventory {
    public EntityHuman player;

    public PlayerInventory(EntityHuman player) {
        super(36, ItemStack.a);
        this.player = player;
    }
}
