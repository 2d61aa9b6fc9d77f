// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.TileEntity: data kept at a block.
package net.minecraft.server.v1_8_R2;

public class TileEntity {
    protected World world;
    protected BlockPosition position;

    public void a(World world, BlockPosition position) {
        this.world = world;
        this.position = position;
    }

    public World getWorld() { return world; }

    public BlockPosition getPosition() { return position; }

    // tick
    public void c() {}

    public void a(NBTTagCompound nbt) {}

    /**
     * No "id" key is written, unlike Minecraft, which also saves the tile's type.
     */
    public void b(NBTTagCompound nbt) {
        nbt.setInt("x", position.getX());
        nbt.setInt("y", position.getY());
        nbt.setInt("z", position.getZ());
    }
}
