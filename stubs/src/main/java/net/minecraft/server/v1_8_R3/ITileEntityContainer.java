// Compile-only stand-in for net.minecraft.server.v1_8_R3.ITileEntityContainer (v1_8_R3); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_8_R3;

public interface ITileEntityContainer {
    Container createContainer(PlayerInventory inventory, EntityHuman human);
}
