/*
 * Cancellable Bukkit player event that carries the vehicle a player leaves and the vehicle they
 * move to. Listeners read both vehicles and may cancel the move through the shared flag.
 */
package net.telvatec.vehicles.api.events;

import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class PlayerChangeSeatEvent extends PlayerEvent implements Cancellable{
	
	/**
	 * A single handler list is shared by every instance. Both getHandlers and the static
	 * getHandlerList return it, which is how Bukkit's listener registration finds it.
	 */
	private static final HandlerList handlers = new HandlerList();

	  private final CustomVehicle from;
	  private final CustomVehicle to;
	  private boolean cancelled;

	  public PlayerChangeSeatEvent(Player who, CustomVehicle from, CustomVehicle to) {
	      super(who);
	      this.from = from;
	      this.to = to;
	  }
	  
	  public CustomVehicle getFrom() {
		 return from; 
	  }
	  
	  public CustomVehicle getTo() {
		  return to;
	  }

	  public HandlerList getHandlers() {
	      return handlers;
	  }

	  public static HandlerList getHandlerList() { return handlers; }

	  public boolean isCancelled() {
	      return cancelled;
	  }

	  public void setCancelled(boolean cancel) {
	      cancelled = cancel;
	  }

}
