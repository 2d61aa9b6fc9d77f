// Compile-only stand-in for net.minecraft.server.v1_13_R1.Fluid (v1_13_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_13_R1;

public class Fluid {
    public boolean a(Tag<FluidType> tag) { return false; }
    public float f() { return 0; }
    public boolean d() { return false; }
}
