// Compile-only stand-in for net.minecraft.server.v1_8_R3.AxisAlignedBB (v1_8_R3); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_8_R3;

public class AxisAlignedBB {
    public double a, b, c, d, e, f;

    /**
     * The arguments are ignored and the fields stay 0 here; Minecraft stores the sorted corners.
     */
    public AxisAlignedBB(double x1, double y1, double z1, double x2, double y2, double z2) {}
    public AxisAlignedBB grow(double x, double y, double z) { return null; }
    public boolean b(AxisAlignedBB o) { return false; }
}
