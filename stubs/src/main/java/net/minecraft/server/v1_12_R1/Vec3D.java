// Compile-only stand-in for net.minecraft.server.v1_12_R1.Vec3D (v1_12_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_12_R1;

public class Vec3D {
    public double x, y, z;

    public Vec3D(double x, double y, double z) {}
    public Vec3D b(float angle) { return null; }
}
