// Compile-only stand-in for net.minecraft.server.v1_8_R3.BlockFluids (v1_8_R3); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_8_R3;

public class BlockFluids extends Block {
    public static IBlockState<Integer> LEVEL;

    public static float b(int level) { return 0; }
}
