/*
 * Reacts to an entity leaving a CustomVehicle through Spigot's dismount event. It restores a saved
 * inventory, and for players clears the no-fall flag and checks one tick later whether the vehicle
 * is now empty. An empty vehicle with an owner is offered to GarageManager.store first. If the
 * garage does not take it, the destroy_on_exit setting can remove the vehicle after a delay.
 */
package net.telvatec.vehicles.listeners;

import net.telvatec.vehicles.AddonManager;
import net.telvatec.vehicles.GarageManager;
import net.telvatec.vehicles.Main;
import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitRunnable;
import org.spigotmc.event.entity.EntityDismountEvent;

/**
 * Handles leaving a vehicle through the Spigot dismount event
 */

public class InteractCompatibility implements Listener {

    @EventHandler
    private void onVehicleExit(EntityDismountEvent event) {
        if (!(event.getDismounted() instanceof CustomVehicle)) {
            return;
        }

        // The saved inventory is put back whenever this metadata is present on the leaving entity.
        if (event.getEntity().hasMetadata("vehicleSavedInventory")) {
            // Restore player inventory
            InteractVehicle.restoreInventory((Player)event.getEntity());
        }

        if (event.getEntity() instanceof Player) {
            // Deactivate no-fall
            event.getEntity().removeMetadata("fallingDisabled", Main.instance);
            // Check the vehicle again one tick later
            final CustomVehicle vehicle = (CustomVehicle) event.getDismounted();
            new BukkitRunnable() {
                @Override
                public void run() {
                    // The vehicle may already be gone by the next tick.
                    if (vehicle == null || vehicle.getBukkit().isDead()) {
                        return;
                    }
                    // This runs one tick after the event because Spigot fires the dismount event
                    // before the rider is detached. Checked during the event, the seat and driver
                    // counts would still include the leaving rider.
                    if (vehicle.getOccupiedSeats() == 0 && vehicle.getDriver() == null) {
                        if (vehicle.getOwnerUUID() != null) {
                            // See if we should store or delete
                            if (GarageManager.store(vehicle.getOwnerUUID(), "exit", vehicle.getMainVehicle(),
                                    new GarageManager.GarageCallback() {
                                        @Override
                                        public void call() {
                                            vehicle.getMainVehicle().getBukkit().remove();
                                        }
                                    })) {
                                return;
                            }
                        }
                        // destroy_on_exit.enabled is read through AddonManager.combine with OR_C
                        // and defaults to false.
                        if (AddonManager.combine(vehicle, "destroy_on_exit.enabled", false, false,
                                AddonManager.OR_C)) {
                            // The delay is destroy_on_exit.delay combined with SUM_C and floored
                            // at 0 ticks.
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    // Emptiness is checked again because a player may have entered
                                    // during the delay.
                                    if (vehicle != null && !vehicle.getBukkit().isDead() &&
                                            vehicle.getOccupiedSeats() == 0 && vehicle.getDriver() == null) {
                                        vehicle.getMainVehicle().getBukkit().remove();
                                    }
                                }
                            }.runTaskLater(Main.instance, Math.max(0L, AddonManager.combine(vehicle,
                                    "destroy_on_exit.delay", 0, 0, AddonManager.SUM_C).longValue()));
                        }
                    }
                }
            }.runTaskLater(Main.instance, 1);
        }
    }
}
