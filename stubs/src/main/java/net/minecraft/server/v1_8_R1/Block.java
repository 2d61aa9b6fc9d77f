// Compile-only stand-in for net.minecraft.server.v1_8_R1.Block (v1_8_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_8_R1;

public class Block {
    public float frictionFactor;

    public Material getMaterial() { return null; }
    public AxisAlignedBB a(World world, BlockPosition pos, IBlockData data) { return null; }
}
