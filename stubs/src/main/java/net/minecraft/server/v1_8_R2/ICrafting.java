// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.ICrafting: a container's listener (a player's client).
package net.minecraft.server.v1_8_R2;

public interface ICrafting {
    void a(Container container, int slot, ItemStack item);

    void setContainerData(Container container, int key, int value);
}
