// Compile-only stand-in for net.minecraft.server.v1_8_R1.AxisAlignedBB (v1_8_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_8_R1;

public class AxisAlignedBB {
    public double a, b, c, d, e, f;

    public AxisAlignedBB grow(double x, double y, double z) { return null; }
}
