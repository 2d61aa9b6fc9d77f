// Stand-in for CraftBukkit's org.bukkit.craftbukkit.v1_8_R2.block.CraftBlockState: a block's type and data when taken.
package org.bukkit.craftbukkit.v1_8_R2.block;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.material.MaterialData;

public class CraftBlockState implements BlockState {
    private final Block block;
    private final Material type;
    private final byte data;

    public CraftBlockState(Block block) {
        this.block = block;
        type = block.getType();
        data = block.getData();
    }

    public Block getBlock() { return block; }

    public Material getType() { return type; }

    /**
     * Plain MaterialData here; CraftBukkit gives the type's own MaterialData subclass.
     */
    public MaterialData getData() { return new MaterialData(type, data); }
}
