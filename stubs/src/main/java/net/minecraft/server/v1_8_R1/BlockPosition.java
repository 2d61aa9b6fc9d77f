// Compile-only stand-in for net.minecraft.server.v1_8_R1.BlockPosition (v1_8_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_8_R1;

public class BlockPosition {
    public BlockPosition(double x, double y, double z) {}
    public BlockPosition(int x, int y, int z) {}
    public BlockPosition up() { return null; }
    public int getY() { return 0; }
}
