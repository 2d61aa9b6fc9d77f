// Compile-only stand-in for net.minecraft.server.v1_9_R2.PlayerInventory (v1_9_R2); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_9_R2;

import standin.inert.Stacks;

public class PlayerInventory extends Stacks<ItemStack> implements IInventory {
    public EntityHuman player;

    public PlayerInventory(EntityHuman player) {
        super(36, null);
        this.player = player;
    }
}
