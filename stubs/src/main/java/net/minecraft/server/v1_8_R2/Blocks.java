// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.Blocks (called members only).
package net.minecraft.server.v1_8_R2;

/**
 * Block constants, each fetched by Bukkit material.
 */
public class Blocks {
    public static final Block AIR = Block.byMaterial(org.bukkit.Material.AIR);
    public static final Block STONE = Block.byMaterial(org.bukkit.Material.STONE);
    public static final Block ANVIL = Block.byMaterial(org.bukkit.Material.ANVIL);
    public static final Block MOB_SPAWNER = Block.byMaterial(org.bukkit.Material.MOB_SPAWNER);
}
