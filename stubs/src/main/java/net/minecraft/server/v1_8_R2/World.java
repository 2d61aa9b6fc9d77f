// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.World: flat ground (stone from y 0 to 63), blocks, tile entities, entities.
package net.minecraft.server.v1_8_R2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.craftbukkit.v1_8_R2.CraftServer;
import org.bukkit.craftbukkit.v1_8_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_8_R2.event.CraftEventFactory;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;

public abstract class World implements IBlockAccess {
    public static final int GROUND = 63;
    public final boolean isClientSide = false;
    public final MethodProfiler methodProfiler = new MethodProfiler();
    public final List<Entity> entityList = new ArrayList<>();
    public final List<EntityHuman> players = new ArrayList<>();
    public final Random random = new Random();
    private final Map<BlockPosition, IBlockData> blocks = new HashMap<>();
    private final Map<BlockPosition, TileEntity> tileEntities = new HashMap<>();
    private final CraftServer server;
    protected CraftWorld world;

    protected World(CraftServer server) { this.server = server; }

    public CraftServer getServer() { return server; }

    public CraftWorld getWorld() { return world; }

    public IBlockData getType(BlockPosition pos) {
        IBlockData data = blocks.get(pos);
        if (data != null) return data;
        return (pos.getY() >= 0 && pos.getY() <= GROUND ? Blocks.STONE : Blocks.AIR).getBlockData();
    }

    /**
     * The flags argument is ignored: no neighbour update, physics or client notification follows,
     * which the real method drives from these flags.
     */
    public boolean setTypeAndData(BlockPosition pos, IBlockData data, int flags) {
        if (pos.getY() < 0 || pos.getY() >= 256) return false;
        Block old = getType(pos).getBlock();
        blocks.put(pos, data);
        if (old != data.getBlock()) {
            tileEntities.remove(pos);
            // Only a mob spawner gets a tile entity here; the real world creates one for any block
            // type that has one.
            if (data.getBlock() == Blocks.MOB_SPAWNER) setTileEntity(pos, new TileEntityMobSpawner());
        }
        return true;
    }

    public boolean setTypeUpdate(BlockPosition pos, IBlockData data) { return setTypeAndData(pos, data, 3); }

    public boolean setAir(BlockPosition pos) { return setTypeAndData(pos, Blocks.AIR.getBlockData(), 3); }

    public TileEntity getTileEntity(BlockPosition pos) { return tileEntities.get(pos); }

    public void setTileEntity(BlockPosition pos, TileEntity tile) {
        tile.a(this, pos);
        tileEntities.put(pos, tile);
    }

    // daylight: 15 under open sky, 0 below a solid block (no block light in the stand-in)
    public int getLightLevel(BlockPosition pos) {
        for (int y = pos.getY() + 1; y < 256; y++) if (getType(new BlockPosition(pos.getX(), y, pos.getZ())).getBlock().getMaterial().isSolid()) return 0;
        return 15;
    }

    // entity status and world effects go to clients as packets: there are none in the stand-in
    public void broadcastEntityEffect(Entity entity, byte status) {}

    public void triggerEffect(int effect, BlockPosition pos, int data) {}

    // a named sound at an entity reaches the players in range, as a Bukkit playSound does
    public void makeSound(Entity entity, String sound, float volume, float pitch) { world.playSound(entity.getBukkitEntity().getLocation(), sound, volume, pitch); }

    public List<Entity> getEntities(Entity except, AxisAlignedBB box) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : entityList) if (e != except && !e.dead && e.getBoundingBox().b(box)) found.add(e);
        return found;
    }

    // boxes of the solid blocks a box touches
    public List<AxisAlignedBB> getCubes(Entity entity, AxisAlignedBB box) {
        // Only block boxes are collected; the real getCubes also adds world-border boxes and the
        // collision boxes of nearby entities.
        List<AxisAlignedBB> cubes = new ArrayList<>();
        for (int x = MathHelper.floor(box.a); x < MathHelper.f(box.d); x++)
            for (int y = MathHelper.floor(box.b) - 1; y < MathHelper.f(box.e); y++)
                for (int z = MathHelper.floor(box.c); z < MathHelper.f(box.f); z++) {
                    BlockPosition pos = new BlockPosition(x, y, z);
                    IBlockData data = getType(pos);
                    AxisAlignedBB cube = data.getBlock().a(this, pos, data);
                    if (cube != null && cube.b(box)) cubes.add(cube);
                }
        return cubes;
    }

    public boolean addEntity(Entity entity) { return addEntity(entity, SpawnReason.DEFAULT); }

    public boolean addEntity(Entity entity, SpawnReason reason) {
        if (entity instanceof EntityLiving && !(entity instanceof EntityPlayer) && !CraftEventFactory.callCreatureSpawnEvent((EntityLiving) entity, reason)) return false;
        entity.world = this;
        entity.valid = true;
        entityList.add(entity);
        if (entity instanceof EntityHuman) players.add((EntityHuman) entity);
        return true;
    }

    // a player leaves the world
    public void kill(Entity entity) {
        if (entity.passenger != null) entity.passenger.mount(null);
        if (entity.vehicle != null) entity.mount(null);
        // Marks dead directly instead of calling die() as the real kill does.
        entity.dead = true;
    }

    // one tick: entities (riders through their vehicles), then tile entities
    public void tickEntities() {
        for (Entity entity : new ArrayList<>(entityList)) {
            if (entity.vehicle != null) {
                if (!entity.vehicle.dead && entity.vehicle.passenger == entity) continue;
                entity.vehicle.passenger = null;
                entity.vehicle = null;
            }
            if (!entity.dead) tick(entity);
        }
        for (Entity entity : new ArrayList<>(entityList)) {
            if (!entity.dead) continue;
            if (entity.passenger != null && entity.passenger.vehicle == entity) entity.passenger.vehicle = null;
            entity.valid = false;
            entityList.remove(entity);
            players.remove(entity);
        }
        // Every tile entity is ticked here; the real world ticks only those that implement its
        // tick interface.
        for (TileEntity tile : new ArrayList<>(tileEntities.values())) tile.c();
    }

    private void tick(Entity entity) {
        entity.ticksLived++;
        if (entity.vehicle != null) entity.ak();
        else entity.t_();
        Entity passenger = entity.passenger;
        if (passenger == null) return;
        if (passenger.dead || passenger.vehicle != entity) {
            passenger.vehicle = null;
            entity.passenger = null;
        } else tick(passenger);
    }
}
