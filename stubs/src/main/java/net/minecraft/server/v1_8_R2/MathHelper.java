// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.MathHelper (called members only).
package net.minecraft.server.v1_8_R2;

public class MathHelper {
    public static float sin(float f) { return (float) Math.sin(f); }

    public static float cos(float f) { return (float) Math.cos(f); }

    public static int floor(double d) { return (int) Math.floor(d); }

    // ceil
    public static int f(double d) { return (int) Math.ceil(d); }

    // wraps an angle to [-180, 180)
    public static float g(float f) {
        f %= 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }
}
