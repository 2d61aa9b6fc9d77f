// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.MobSpawnerAbstract: a spawner's settings and spawning (type from "EntityId").
package net.minecraft.server.v1_8_R2;

import org.bukkit.event.entity.CreatureSpawnEvent;

public class MobSpawnerAbstract {
    private final TileEntity tile;
    private String mobName = "Pig";
    private NBTTagCompound spawnData;
    private int spawnDelay = 20, minSpawnDelay = 200, maxSpawnDelay = 800, spawnCount = 4, maxNearbyEntities = 6, requiredPlayerRange = 16, spawnRange = 4;

    MobSpawnerAbstract(TileEntity tile) { this.tile = tile; }

    public String getMobName() { return mobName; }

    // reads the settings
    public void a(NBTTagCompound nbt) {
        mobName = nbt.getString("EntityId");
        spawnDelay = nbt.getShort("Delay");
        // SpawnPotentials is never read in this stub, so every spawn uses EntityId's type, while
        // Minecraft draws the type from those weighted entries.
        spawnData = nbt.hasKeyOfType("SpawnData", 10) ? (NBTTagCompound) nbt.getCompound("SpawnData").clone() : null;
        if (nbt.hasKeyOfType("MinSpawnDelay", 99)) {
            minSpawnDelay = nbt.getShort("MinSpawnDelay");
            maxSpawnDelay = nbt.getShort("MaxSpawnDelay");
            spawnCount = nbt.getShort("SpawnCount");
        }
        if (nbt.hasKeyOfType("MaxNearbyEntities", 99)) {
            maxNearbyEntities = nbt.getShort("MaxNearbyEntities");
            requiredPlayerRange = nbt.getShort("RequiredPlayerRange");
        }
        if (nbt.hasKeyOfType("SpawnRange", 99)) spawnRange = nbt.getShort("SpawnRange");
    }

    public void b(NBTTagCompound nbt) {
        nbt.setString("EntityId", mobName);
        nbt.setShort("Delay", (short) spawnDelay);
        nbt.setShort("MinSpawnDelay", (short) minSpawnDelay);
        nbt.setShort("MaxSpawnDelay", (short) maxSpawnDelay);
        nbt.setShort("SpawnCount", (short) spawnCount);
        nbt.setShort("MaxNearbyEntities", (short) maxNearbyEntities);
        nbt.setShort("RequiredPlayerRange", (short) requiredPlayerRange);
        nbt.setShort("SpawnRange", (short) spawnRange);
        if (spawnData != null) nbt.set("SpawnData", spawnData.clone());
    }

    // tick: spawns when a player is near and the delay ran out
    public void c() {
        World world = tile.getWorld();
        BlockPosition pos = tile.getPosition();
        boolean near = false;
        for (EntityHuman human : world.players) near |= human.valid && Math.pow(human.locX - pos.getX() - 0.5D, 2) + Math.pow(human.locY - pos.getY() - 0.5D, 2) + Math.pow(human.locZ - pos.getZ() - 0.5D, 2) < requiredPlayerRange * requiredPlayerRange;
        if (!near) return;
        if (spawnDelay == -1) resetDelay();
        if (spawnDelay > 0) {
            spawnDelay--;
            return;
        }
        for (int i = 0; i < spawnCount; i++) {
            Entity entity = EntityTypes.createEntityByName(getMobName(), world);
            if (entity == null) return;
            AxisAlignedBB area = new AxisAlignedBB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1).grow(spawnRange, 4.0D, spawnRange);
            int nearby = 0;
            for (Entity e : world.getEntities(null, area)) if (e.getClass() == entity.getClass()) nearby++;
            if (nearby >= maxNearbyEntities) {
                resetDelay();
                return;
            }
            double x = pos.getX() + (world.random.nextDouble() - world.random.nextDouble()) * spawnRange + 0.5D;
            double y = pos.getY() + world.random.nextInt(3) - 1;
            double z = pos.getZ() + (world.random.nextDouble() - world.random.nextDouble()) * spawnRange + 0.5D;
            // Each entity is placed without Minecraft's check that the mob can spawn and fits at
            // the spot, so every one of spawnCount is added unless the nearby cap stops the loop.
            entity.setPositionRotation(x, y, z, world.random.nextFloat() * 360.0F, 0.0F);
            if (spawnData != null) {
                NBTTagCompound nbt = new NBTTagCompound();
                entity.d(nbt);
                // Only top-level SpawnData keys are merged, and a "Riding" entry does not spawn a
                // mount as it does in Minecraft.
                for (String key : spawnData.c()) nbt.set(key, spawnData.get(key).clone());
                entity.f(nbt);
            }
            world.addEntity(entity, CreatureSpawnEvent.SpawnReason.SPAWNER);
        }
        resetDelay();
    }

    private void resetDelay() {
        spawnDelay = maxSpawnDelay <= minSpawnDelay ? minSpawnDelay : minSpawnDelay + tile.getWorld().random.nextInt(maxSpawnDelay - minSpawnDelay);
    }
}
