// Stand-in for Bukkit's org.bukkit.block.Block (called members only).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.metadata.Metadatable;

public interface Block extends Metadatable {
    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    void setType(Material type);

    byte getData();

    Block getRelative(BlockFace face);

    Block getRelative(BlockFace face, int distance);

    BlockState getState();
}
