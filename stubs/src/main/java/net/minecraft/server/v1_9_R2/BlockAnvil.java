// Compile-only stand-in for net.minecraft.server.v1_9_R2.BlockAnvil (v1_9_R2); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_9_R2;

public class BlockAnvil extends Block {
    public static class TileEntityContainerAnvil implements ITileEntityContainer {
        public TileEntityContainerAnvil(World world, BlockPosition pos) {}
        public Container createContainer(PlayerInventory inventory, EntityHuman human) { return null; }
    }
}
