// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.ITileEntityContainer: something that opens a container for a player.
package net.minecraft.server.v1_8_R2;

public interface ITileEntityContainer {
    Container createContainer(PlayerInventory playerinventory, EntityHuman entityhuman);

    String getContainerName();
}
