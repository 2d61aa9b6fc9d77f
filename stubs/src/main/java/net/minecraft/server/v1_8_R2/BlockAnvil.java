// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.BlockAnvil (damage state; the nested container opener).
package net.minecraft.server.v1_8_R2;

/**
 * Holds the anvil's damage property and an opener that builds an anvil container at one position.
 */
public class BlockAnvil extends Block {
    public static final BlockStateInteger DAMAGE = new BlockStateInteger("damage", 2, 3);

    BlockAnvil() { super(org.bukkit.Material.ANVIL, Material.HEAVY); }

    public static class TileEntityContainerAnvil implements ITileEntityContainer {
        private final World world;
        private final BlockPosition position;

        public TileEntityContainerAnvil(World world, BlockPosition position) {
            this.world = world;
            this.position = position;
        }

        public Container createContainer(PlayerInventory playerinventory, EntityHuman entityhuman) {
            return new ContainerAnvil(playerinventory, world, position, entityhuman);
        }

        public String getContainerName() { return "minecraft:anvil"; }
    }
}
