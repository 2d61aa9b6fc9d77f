// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.Block: one per Bukkit block material (CraftMagicNumbers' mapping).
package net.minecraft.server.v1_8_R2;

import java.util.EnumMap;
import java.util.Map;

public class Block {
    private static final Map<org.bukkit.Material, Block> BY_MATERIAL = new EnumMap<>(org.bukkit.Material.class);
    public final org.bukkit.Material bukkit;
    public float frictionFactor = 0.6F;
    protected final Material material;

    protected Block(org.bukkit.Material bukkit, Material material) {
        this.bukkit = bukkit;
        this.material = material;
        if (bukkit == org.bukkit.Material.ICE || bukkit == org.bukkit.Material.PACKED_ICE) frictionFactor = 0.98F;
        if (bukkit == org.bukkit.Material.SLIME_BLOCK) frictionFactor = 0.8F;
    }

    public static synchronized Block byMaterial(org.bukkit.Material m) {
        Block block = BY_MATERIAL.get(m);
        if (block == null) {
            switch (m) {
            case WATER: case STATIONARY_WATER: block = new BlockFluids(m, Material.WATER); break;
            case LAVA: case STATIONARY_LAVA: block = new BlockFluids(m, Material.LAVA); break;
            case ANVIL: block = new BlockAnvil(); break;
            // Every solid material gets the stone Material and every other non-air one gets plant,
            // where real blocks each carry their own Material.
            default: block = new Block(m, m == org.bukkit.Material.AIR ? Material.AIR : m.isSolid() ? Material.STONE : Material.PLANT);
            }
            BY_MATERIAL.put(m, block);
        }
        return block;
    }

    public Material getMaterial() { return material; }

    public IBlockData getBlockData() { return fromLegacyData(0); }

    public IBlockData fromLegacyData(int data) { return new Data(this, data & 15); }

    public int toLegacyData(IBlockData data) { return ((Data) data).data; }

    // collision box at a position, null when entities pass through
    public AxisAlignedBB a(World world, BlockPosition pos, IBlockData data) {
        // A full cube for any solid block here; real blocks such as slabs use smaller bounds.
        return material.isSolid() ? new AxisAlignedBB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1) : null;
    }

    private static final class Data implements IBlockData {
        private final Block block;
        private final int data;

        Data(Block block, int data) {
            this.block = block;
            this.data = data;
        }

        public Block getBlock() { return block; }

        public <T extends Comparable<T>> T get(IBlockState<T> state) { return state.fromData(data); }

        public <T extends Comparable<T>, V extends T> IBlockData set(IBlockState<T> state, V value) { return new Data(block, state.toData(data, value)); }

        @Override
        public String toString() { return block.bukkit + "(" + data + ")"; }
    }
}
