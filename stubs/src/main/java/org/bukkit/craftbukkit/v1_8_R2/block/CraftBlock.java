// Stand-in for CraftBukkit's org.bukkit.craftbukkit.v1_8_R2.block.CraftBlock: a block position of a world.
package org.bukkit.craftbukkit.v1_8_R2.block;

import java.util.List;

import net.minecraft.server.v1_8_R2.BlockPosition;
import net.minecraft.server.v1_8_R2.IBlockData;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.craftbukkit.v1_8_R2.CraftWorld;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

public class CraftBlock implements Block {
    private final CraftWorld world;
    private final int x, y, z;

    public CraftBlock(CraftWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPosition getPosition() { return new BlockPosition(x, y, z); }

    private IBlockData data() { return world.getHandle().getType(getPosition()); }

    public World getWorld() { return world; }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    public Location getLocation() { return new Location(world, x, y, z); }

    public Material getType() { return data().getBlock().bukkit; }

    public void setType(Material type) { setTypeAndData(type, (byte) 0); }

    public void setTypeAndData(Material type, byte data) {
        world.getHandle().setTypeUpdate(getPosition(), net.minecraft.server.v1_8_R2.Block.byMaterial(type).fromLegacyData(data));
    }

    public byte getData() {
        IBlockData data = data();
        return (byte) data.getBlock().toLegacyData(data);
    }

    public Block getRelative(BlockFace face) { return getRelative(face, 1); }

    public Block getRelative(BlockFace face, int distance) {
        return world.getBlockAt(x + face.getModX() * distance, y + face.getModY() * distance, z + face.getModZ() * distance);
    }

    /**
     * Always a plain CraftBlockState, whereas CraftBukkit returns a state subtype, such as a sign
     * or chest state, chosen by the block's material.
     */
    public BlockState getState() { return new CraftBlockState(this); }

    public void setMetadata(String key, MetadataValue value) { world.blockMetadata(getPosition()).setMetadata(key, value); }

    public List<MetadataValue> getMetadata(String key) { return world.blockMetadata(getPosition()).getMetadata(key); }

    public boolean hasMetadata(String key) { return world.blockMetadata(getPosition()).hasMetadata(key); }

    public void removeMetadata(String key, Plugin plugin) { world.blockMetadata(getPosition()).removeMetadata(key, plugin); }

    @Override
    public boolean equals(Object o) {
        return o instanceof CraftBlock && ((CraftBlock) o).world == world && ((CraftBlock) o).x == x && ((CraftBlock) o).y == y && ((CraftBlock) o).z == z;
    }

    @Override
    public int hashCode() { return (y << 24 ^ x ^ z) ^ world.hashCode(); }

    @Override
    public String toString() { return "CraftBlock{world=" + world.getName() + ",x=" + x + ",y=" + y + ",z=" + z + ",type=" + getType() + ",data=" + getData() + "}"; }
}
