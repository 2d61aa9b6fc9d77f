// Compile-only stand-in for net.minecraft.server.v1_8_R3.Blocks (v1_8_R3); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_8_R3;

public class Blocks {
    public static Block ANVIL;
}
