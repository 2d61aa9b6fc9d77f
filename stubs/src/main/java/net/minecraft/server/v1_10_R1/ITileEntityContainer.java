// Compile-only stand-in for net.minecraft.server.v1_10_R1.ITileEntityContainer (v1_10_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_10_R1;

public interface ITileEntityContainer {
    Container createContainer(PlayerInventory inventory, EntityHuman human);
}
