// Compile-only stand-in for net.minecraft.server.v1_12_R1.PlayerInventory (v1_12_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_12_R1;

public class PlayerInventory implements IInventory {
    public EntityHuman player;
    public int getSize() { return 0; }
    public ItemStack getItem(int index) { return null; }
    public void setItem(int index, ItemStack stack) {}
    public ItemStack splitWithoutUpdate(int index) { return null; }
    public void update() {}
}
