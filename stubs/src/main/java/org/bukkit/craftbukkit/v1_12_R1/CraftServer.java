// Compile-only stand-in for org.bukkit.craftbukkit.v1_12_R1.CraftServer (v1_12_R1); the stand-in server runs as v1_8_R2.
package org.bukkit.craftbukkit.v1_12_R1;

import org.bukkit.Server;
import standin.inert.InertServer;

public class CraftServer extends InertServer implements Server {
    public int reloadCount;
}
