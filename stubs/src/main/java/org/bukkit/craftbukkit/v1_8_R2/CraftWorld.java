// Stand-in for CraftBukkit's org.bukkit.craftbukkit.v1_8_R2.CraftWorld: the Bukkit view of a WorldServer.
package org.bukkit.craftbukkit.v1_8_R2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.v1_8_R2.BlockPosition;
import net.minecraft.server.v1_8_R2.EntityItem;
import net.minecraft.server.v1_8_R2.EntityHuman;
import net.minecraft.server.v1_8_R2.WorldServer;

import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.v1_8_R2.block.CraftBlock;
import org.bukkit.craftbukkit.v1_8_R2.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

import standin.Metadata;

public class CraftWorld implements World {
    private final WorldServer world;
    private final String name;
    private final UUID uid;
    private final Metadata metadata = new Metadata();
    private final Map<BlockPosition, Metadata> blockMetadata = new HashMap<>();

    public CraftWorld(WorldServer world, String name) {
        this.world = world;
        this.name = name;
        // The UID is made from the name alone, so a world of the same name gets the same UID on
        // every run. CraftBukkit instead reads the UID stored with the world's save data.
        uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public WorldServer getHandle() { return world; }

    public String getName() { return name; }

    public UUID getUID() { return uid; }

    public Block getBlockAt(int x, int y, int z) { return new CraftBlock(this, x, y, z); }

    public Block getBlockAt(Location location) { return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ()); }

    public Metadata blockMetadata(BlockPosition pos) {
        Metadata m = blockMetadata.get(pos);
        if (m == null) blockMetadata.put(pos, m = new Metadata());
        return m;
    }

    public List<Entity> getEntities() {
        List<Entity> list = new ArrayList<>();
        for (net.minecraft.server.v1_8_R2.Entity e : world.entityList) if (!e.dead) list.add(e.getBukkitEntity());
        return list;
    }

    public List<Player> getPlayers() {
        List<Player> list = new ArrayList<>();
        for (EntityHuman e : world.players) if (e.getBukkitEntity() instanceof Player) list.add((Player) e.getBukkitEntity());
        return list;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        List<T> list = new ArrayList<>();
        for (Entity e : getEntities()) if (cls.isInstance(e)) list.add((T) e);
        return list;
    }

    public Item dropItem(Location location, ItemStack item) {
        EntityItem entity = new EntityItem(world, location.getX(), location.getY(), location.getZ(), CraftItemStack.asNMSCopy(item));
        entity.pickupDelay = 10;
        world.addEntity(entity);
        return (Item) entity.getBukkitEntity();
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        double x = location.getX() + world.random.nextFloat() * 0.7F + 0.15D, y = location.getY() + world.random.nextFloat() * 0.7F + 0.15D,
                z = location.getZ() + world.random.nextFloat() * 0.7F + 0.15D;
        return dropItem(new Location(this, x, y, z), item);
    }

    // effects and particles are packets for clients: there are none in the stand-in
    public <T> void playEffect(Location location, Effect effect, T data) {}

    public void playSound(Location location, Sound sound, float volume, float pitch) { playSound(location, sound.name(), volume, pitch); }

    // a sound is heard by the players within 16 blocks (more when louder), printed as "(sound NAME)"
    public void playSound(Location location, String sound, float volume, float pitch) {
        double range = 16.0D * Math.max(1.0F, volume);
        for (Player p : getPlayers()) if (p.getLocation().distanceSquared(location) < range * range) standin.Out.println(p.getName(), "(sound " + sound + ")");
    }

    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {}

    public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) {}

    public void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra) {}

    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {}

    public void setMetadata(String key, MetadataValue value) { metadata.setMetadata(key, value); }

    public List<MetadataValue> getMetadata(String key) { return metadata.getMetadata(key); }

    public boolean hasMetadata(String key) { return metadata.hasMetadata(key); }

    public void removeMetadata(String key, Plugin plugin) { metadata.removeMetadata(key, plugin); }

    @Override
    public String toString() { return "CraftWorld{name=" + name + "}"; }
}
