// Stand-in for CraftBukkit's org.bukkit.craftbukkit.v1_8_R2.entity.CraftEntity: the Bukkit view of an NMS entity.
package org.bukkit.craftbukkit.v1_8_R2.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.v1_8_R2.Entity;
import net.minecraft.server.v1_8_R2.EntityArmorStand;
import net.minecraft.server.v1_8_R2.EntityHuman;
import net.minecraft.server.v1_8_R2.EntityItem;
import net.minecraft.server.v1_8_R2.EntityLiving;
import net.minecraft.server.v1_8_R2.EntityPlayer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_8_R2.CraftServer;
import org.bukkit.craftbukkit.v1_8_R2.CraftWorld;
import org.bukkit.entity.EntityType;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.permissions.PermissionAttachment;

import standin.Metadata;
import standin.StandinPermissible;

public class CraftEntity implements org.bukkit.entity.Entity {
    private static final StandinPermissible perm = new StandinPermissible();
    protected final CraftServer server;
    protected Entity entity;
    private final Metadata metadata = new Metadata();
    private final Spigot spigot = new Spigot();

    public CraftEntity(CraftServer server, Entity entity) {
        this.server = server;
        this.entity = entity;
    }

    /**
     * Maps only players, other humans, armour stands, other living entities and dropped items. Any
     * other entity falls back to a plain CraftEntity. CraftBukkit maps each entity type to its own
     * class and throws an AssertionError for an entity it cannot map.
     */
    public static CraftEntity getEntity(CraftServer server, Entity entity) {
        if (entity instanceof EntityPlayer) return new CraftPlayer(server, (EntityPlayer) entity);
        if (entity instanceof EntityHuman) return new CraftHumanEntity(server, (EntityHuman) entity);
        if (entity instanceof EntityArmorStand) return new CraftArmorStand(server, (EntityArmorStand) entity);
        if (entity instanceof EntityLiving) return new CraftLivingEntity(server, (EntityLiving) entity);
        if (entity instanceof EntityItem) return new CraftItem(server, (EntityItem) entity);
        return new CraftEntity(server, entity);
    }

    public Entity getHandle() { return entity; }

    public Location getLocation() { return new Location(getWorld(), entity.locX, entity.locY, entity.locZ, entity.yaw, entity.pitch); }

    public World getWorld() { return entity.world.getWorld(); }

    public boolean teleport(Location location) { return teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN); }

    public boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause) {
        if (entity.passenger != null || entity.dead) return false;
        entity.mount(null);
        moveTo(location);
        return true;
    }

    protected void moveTo(Location location) {
        net.minecraft.server.v1_8_R2.World to = ((CraftWorld) location.getWorld()).getHandle();
        if (to != entity.world) {
            entity.world.entityList.remove(entity);
            entity.world.players.remove(entity);
            to.addEntity(entity);
        }
        entity.setPositionRotation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    public int getEntityId() { return entity.getId(); }

    public UUID getUniqueId() { return entity.getUniqueID(); }

    /**
     * Every entity that falls back to this base class reports UNKNOWN. In CraftBukkit, each entity
     * class reports its own type.
     */
    public EntityType getType() { return EntityType.UNKNOWN; }

    public void remove() { entity.dead = true; } // as 1.8.3: no die(), the entity is dropped on the next tick

    public boolean isDead() { return !entity.isAlive(); }

    public boolean isValid() { return entity.isAlive() && entity.valid; }

    public int getTicksLived() { return entity.ticksLived; }

    public org.bukkit.entity.Entity getPassenger() { return entity.passenger == null ? null : entity.passenger.getBukkitEntity(); }

    public boolean setPassenger(org.bukkit.entity.Entity passenger) {
        if (!(passenger instanceof CraftEntity)) return false;
        ((CraftEntity) passenger).getHandle().mount(entity);
        return true;
    }

    public List<org.bukkit.entity.Entity> getPassengers() {
        List<org.bukkit.entity.Entity> list = new ArrayList<>();
        if (entity.passenger != null) list.add(entity.passenger.getBukkitEntity());
        return list;
    }

    public boolean addPassenger(org.bukkit.entity.Entity passenger) { return entity.passenger == null && setPassenger(passenger); }

    public boolean eject() {
        if (entity.passenger == null) return false;
        entity.passenger.mount(null);
        return true;
    }

    public org.bukkit.entity.Entity getVehicle() { return entity.vehicle == null ? null : entity.vehicle.getBukkitEntity(); }

    public boolean leaveVehicle() {
        if (entity.vehicle == null) return false;
        entity.mount(null);
        return true;
    }

    public String getCustomName() { return entity.hasCustomName() ? entity.getCustomName() : null; }

    public void setCustomName(String name) { entity.setCustomName(name == null ? "" : name.length() > 64 ? name.substring(0, 64) : name); }

    public boolean isCustomNameVisible() { return entity.getCustomNameVisible(); }

    public void setCustomNameVisible(boolean flag) { entity.setCustomNameVisible(flag); }

    public Spigot spigot() { return spigot; }

    public void setMetadata(String key, MetadataValue value) { metadata.setMetadata(key, value); }

    public List<MetadataValue> getMetadata(String key) { return metadata.getMetadata(key); }

    public boolean hasMetadata(String key) { return metadata.hasMetadata(key); }

    public void removeMetadata(String key, Plugin plugin) { metadata.removeMetadata(key, plugin); }

    // entities other than players ignore messages
    public void sendMessage(String message) {}

    public void sendMessage(String[] messages) {
        for (String m : messages) sendMessage(m);
    }

    public Server getServer() { return server; }

    public String getName() { return entity.getName(); }

    public boolean isPermissionSet(String name) { return perm.isPermissionSet(name); }

    public boolean hasPermission(String name) { return perm.hasPermission(name); }

    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) { return perm.addAttachment(plugin, name, value); }

    public boolean isOp() { return perm.isOp(); }

    public void setOp(boolean value) { perm.setOp(value); }

    @Override
    public boolean equals(Object o) { return o instanceof CraftEntity && ((CraftEntity) o).getEntityId() == getEntityId(); }

    @Override
    public int hashCode() { return 7 * 29 + getEntityId(); }

    @Override
    public String toString() { return getClass().getSimpleName() + "{id=" + getEntityId() + "}"; }
}
