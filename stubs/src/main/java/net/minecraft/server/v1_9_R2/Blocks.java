// Compile-only stand-in for net.minecraft.server.v1_9_R2.Blocks (v1_9_R2); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_9_R2;

public class Blocks {
    public static Block ANVIL;
}
