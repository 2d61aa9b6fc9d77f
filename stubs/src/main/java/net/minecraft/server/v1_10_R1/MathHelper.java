// Compile-only stand-in for net.minecraft.server.v1_10_R1.MathHelper (v1_10_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_10_R1;

public class MathHelper {
    public static float sin(float f) { return 0; }
    public static float cos(float f) { return 0; }
    public static float g(float f) { return 0; }
    public static int floor(double d) { return 0; }
    public static int f(double d) { return 0; }
}
