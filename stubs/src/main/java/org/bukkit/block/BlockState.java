// Stand-in for Bukkit's org.bukkit.block.BlockState (called members only).
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.material.MaterialData;

public interface BlockState {
    Block getBlock();

    Material getType();

    MaterialData getData();
}
