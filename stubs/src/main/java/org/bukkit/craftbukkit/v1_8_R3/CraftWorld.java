// Compile-only stand-in for org.bukkit.craftbukkit.v1_8_R3.CraftWorld (v1_8_R3); the stand-in server runs as v1_8_R2.
package org.bukkit.craftbukkit.v1_8_R3;

import net.minecraft.server.v1_8_R3.WorldServer;
import org.bukkit.World;
import standin.inert.InertWorld;

public class CraftWorld extends InertWorld implements World {
    public WorldServer getHandle() { return null; }
}
