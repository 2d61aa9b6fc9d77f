// Stand-in for Bukkit's org.bukkit.entity.Entity (called members only; Spigot's nested Spigot class too).
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.metadata.Metadatable;

public interface Entity extends Metadatable, CommandSender {
    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);

    int getEntityId();

    UUID getUniqueId();

    EntityType getType();

    void remove();

    boolean isDead();

    boolean isValid();

    int getTicksLived();

    Entity getPassenger();

    boolean setPassenger(Entity passenger);

    List<Entity> getPassengers();

    boolean addPassenger(Entity passenger);

    boolean eject();

    Entity getVehicle();

    boolean leaveVehicle();

    String getCustomName();

    void setCustomName(String name);

    boolean isCustomNameVisible();

    void setCustomNameVisible(boolean flag);

    Spigot spigot();

    /**
     * Empty in this stub, while Spigot's nested class declares methods of its own.
     */
    class Spigot {
    }
}
