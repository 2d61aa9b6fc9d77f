// Compile-only stand-in for net.minecraft.server.v1_13_R1.BlockPosition (v1_13_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_13_R1;

public class BlockPosition {
    /**
     * This stub drops the coordinates, so getX, getY and getZ give 0.
     */
    public BlockPosition(double x, double y, double z) {}
    public int getX() { return 0; }
    public int getY() { return 0; }
    public int getZ() { return 0; }

    public static class b extends BlockPosition implements AutoCloseable {
        private b() { super(0, 0, 0); }
        public static b r() { return null; }
        public b f(int x, int y, int z) { return this; }
        public void close() {}
    }
}
