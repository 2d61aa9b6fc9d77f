// Compile-only stand-in for net.minecraft.server.v1_9_R1.BlockFluids (v1_9_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_9_R1;

public class BlockFluids extends Block {
    public static IBlockState<Integer> LEVEL;

    public static float e(int level) { return 0; }
}
