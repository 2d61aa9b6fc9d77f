// Compile-only stand-in for net.minecraft.server.v1_13_R1.IInventory (v1_13_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_13_R1;

public interface IInventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack stack);
    ItemStack splitWithoutUpdate(int index);
    void update();
}
