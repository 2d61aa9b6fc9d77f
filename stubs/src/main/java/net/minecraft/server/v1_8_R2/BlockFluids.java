// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.BlockFluids (water and lava).
package net.minecraft.server.v1_8_R2;

public class BlockFluids extends Block {
    public static final BlockStateInteger LEVEL = new BlockStateInteger("level", 0, 15);

    BlockFluids(org.bukkit.Material bukkit, Material material) { super(bukkit, material); }

    // part of the block the fluid leaves empty at a level
    public static float b(int level) {
        if (level >= 8) level = 0;
        return (float) (level + 1) / 9.0F;
    }
}
