/*
 * Watches player moves at MONITOR priority, skipping cancelled ones, and when a sneaking player
 * outside any vehicle still carries the vehicleSavedInventory metadata, hands them to
 * InteractVehicle.restoreInventory.
 */
package net.telvatec.vehicles.listeners;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class InteractPreCompatibility implements Listener
{

  @SuppressWarnings("unused")
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  private void onMove(PlayerMoveEvent playerMoveEvent)
  {
    if(playerMoveEvent.getPlayer().isSneaking() && playerMoveEvent.getPlayer().getVehicle() == null && playerMoveEvent.getPlayer().hasMetadata("vehicleSavedInventory"))
    {
      InteractVehicle.restoreInventory(playerMoveEvent.getPlayer());
    }
  }

}
