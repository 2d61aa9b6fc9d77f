// Compile-only stand-in for net.minecraft.server.v1_8_R1.World (v1_8_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_8_R1;

import java.util.List;
import org.bukkit.craftbukkit.v1_8_R1.CraftServer;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;

public class World implements IBlockAccess {
    public boolean isStatic;
    public MethodProfiler methodProfiler;

    public CraftServer getServer() { return null; }
    /**
     * getType gives null here, where the real World returns the block data at that position.
     */
    public IBlockData getType(BlockPosition pos) { return null; }
    public int getLightLevel(BlockPosition pos) { return 0; }
    public List getEntities(Entity except, AxisAlignedBB box) { return null; }
    public boolean addEntity(Entity entity, SpawnReason reason) { return false; }
    public void broadcastEntityEffect(Entity entity, byte effect) {}
    public void makeSound(Entity entity, String sound, float volume, float pitch) {}
    public boolean setAir(BlockPosition pos) { return false; }
    public boolean setTypeAndData(BlockPosition pos, IBlockData data, int flags) { return false; }
    public void triggerEffect(int effect, BlockPosition pos, int data) {}
    public TileEntity getTileEntity(BlockPosition pos) { return null; }
}
