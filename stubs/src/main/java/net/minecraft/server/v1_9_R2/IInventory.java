// Compile-only stand-in for net.minecraft.server.v1_9_R2.IInventory (v1_9_R2); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_9_R2;

public interface IInventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack stack);
    ItemStack splitWithoutUpdate(int index);
    void update();
}
