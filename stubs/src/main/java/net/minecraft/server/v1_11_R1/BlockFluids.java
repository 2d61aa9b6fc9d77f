// Compile-only stand-in for net.minecraft.server.v1_11_R1.BlockFluids (v1_11_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_11_R1;

public class BlockFluids extends Block {
    public static IBlockState<Integer> LEVEL;

    public static float f(IBlockData data, IBlockAccess access, BlockPosition pos) { return 0; }
    public static float g(IBlockData data, IBlockAccess access, BlockPosition pos) { return 0; }
}
