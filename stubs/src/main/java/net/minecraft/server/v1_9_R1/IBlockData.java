// Compile-only stand-in for net.minecraft.server.v1_9_R1.IBlockData (v1_9_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_9_R1;

import java.util.List;

public interface IBlockData {
    Block getBlock();
    Material getMaterial();
    <T extends Comparable<T>> T get(IBlockState<T> state);
    void a(World world, BlockPosition pos, AxisAlignedBB box, List<AxisAlignedBB> boxes, Entity entity);
}
