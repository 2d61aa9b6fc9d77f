// Compile-only stand-in for net.minecraft.server.v1_11_R1.Vector3f (v1_11_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_11_R1;

public class Vector3f {
    public Vector3f(float x, float y, float z) {}
}
