// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.WorldServer: the server's world, wrapped by a CraftWorld.
package net.minecraft.server.v1_8_R2;

import org.bukkit.craftbukkit.v1_8_R2.CraftServer;
import org.bukkit.craftbukkit.v1_8_R2.CraftWorld;

public class WorldServer extends World {
    public WorldServer(CraftServer server, String name) {
        super(server);
        world = new CraftWorld(this, name);
    }
}
