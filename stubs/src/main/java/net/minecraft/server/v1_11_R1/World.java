// Compile-only stand-in for net.minecraft.server.v1_11_R1.World (v1_11_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_11_R1;

import com.google.common.base.Predicate;
import java.util.List;
import org.bukkit.craftbukkit.v1_11_R1.CraftServer;
import org.bukkit.craftbukkit.v1_11_R1.CraftWorld;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;

public class World implements IBlockAccess {
    public boolean isClientSide;
    public MethodProfiler methodProfiler;

    public CraftServer getServer() { return null; }
    public CraftWorld getWorld() { return null; }
    /**
     * getType gives null here, where the real World returns the position's block data.
     */
    public IBlockData getType(BlockPosition pos) { return null; }
    public int getLightLevel(BlockPosition pos) { return 0; }
    public List<Entity> getEntities(Entity except, AxisAlignedBB box, Predicate<? super Entity> filter) { return null; }
    public boolean addEntity(Entity entity, SpawnReason reason) { return false; }
    public void broadcastEntityEffect(Entity entity, byte effect) {}
    public TileEntity getTileEntity(BlockPosition pos) { return null; }
}
