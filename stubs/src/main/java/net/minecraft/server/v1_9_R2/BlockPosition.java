// Compile-only stand-in for net.minecraft.server.v1_9_R2.BlockPosition (v1_9_R2); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_9_R2;

/**
 * Null here; the server class returns the position above.
 */
public class BlockPosition {
    public BlockPosition(double x, double y, double z) {}
    public BlockPosition up() { return null; }
    public int getY() { return 0; }

    public static class PooledBlockPosition extends BlockPosition {
        private PooledBlockPosition() { super(0, 0, 0); }
        public static PooledBlockPosition s() { return null; }
        public PooledBlockPosition f(int x, int y, int z) { return this; }
        public void t() {}
    }
}
