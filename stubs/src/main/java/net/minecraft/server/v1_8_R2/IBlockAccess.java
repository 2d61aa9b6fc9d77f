// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.IBlockAccess.
package net.minecraft.server.v1_8_R2;

public interface IBlockAccess {
    IBlockData getType(BlockPosition position);

    TileEntity getTileEntity(BlockPosition position);
}
