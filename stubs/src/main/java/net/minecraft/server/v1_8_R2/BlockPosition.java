// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.BlockPosition (called members only).
package net.minecraft.server.v1_8_R2;

/**
 * An immutable whole-number block position; the double constructor floors each coordinate.
 */
public class BlockPosition {
    private final int x, y, z;

    public BlockPosition(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPosition(double x, double y, double z) { this(MathHelper.floor(x), MathHelper.floor(y), MathHelper.floor(z)); }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    public BlockPosition up() { return new BlockPosition(x, y + 1, z); }

    public BlockPosition down() { return new BlockPosition(x, y - 1, z); }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPosition && ((BlockPosition) o).x == x && ((BlockPosition) o).y == y && ((BlockPosition) o).z == z;
    }

    @Override
    public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override
    public String toString() { return "BlockPosition{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
