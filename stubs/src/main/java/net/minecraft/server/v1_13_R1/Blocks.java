// Compile-only stand-in for net.minecraft.server.v1_13_R1.Blocks (v1_13_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_13_R1;

public class Blocks {
    public static Block ANVIL;
}
