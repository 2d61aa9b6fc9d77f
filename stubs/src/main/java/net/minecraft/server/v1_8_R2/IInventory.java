// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.IInventory (called members only).
package net.minecraft.server.v1_8_R2;

public interface IInventory {
    int getSize();

    ItemStack getItem(int i);

    // takes up to n items out of slot i
    ItemStack splitStack(int i, int n);

    // takes slot i's whole stack
    ItemStack splitWithoutUpdate(int i);

    void setItem(int i, ItemStack item);

    int getMaxStackSize();

    void update();
}
