// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.Vec3D (called members only).
package net.minecraft.server.v1_8_R2;

public class Vec3D {
    public final double a, b, c;

    public Vec3D(double x, double y, double z) {
        a = x;
        b = y;
        c = z;
    }

    // rotated around the Y axis
    public Vec3D b(float f) {
        float cos = MathHelper.cos(f), sin = MathHelper.sin(f);
        return new Vec3D(a * cos + c * sin, b, c * cos - a * sin);
    }
}
