/*
 * Cancellable player event that names a vehicle and one action from a fixed set. The nested enum
 * maps lowercase text labels onto those actions, so commands or other text input can be turned
 * into an action.
 */
package net.telvatec.vehicles.api.events;

import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Cancellable event for an action a player takes
 * on a vehicle. To see what kind of action was
 * taken, check {@link #getAction}.
 *
 */
public class PlayerUseVehicleActionEvent extends PlayerEvent implements Cancellable{
	
	/**
	 * Static, so all instances share one handler list. Bukkit reaches it through getHandlerList
	 * when listeners register.
	 */
	private static final HandlerList handlers = new HandlerList();

	  private final CustomVehicle vehicle;
	  private final EnumVehicleAction action;
	  private boolean cancelled;

	  public PlayerUseVehicleActionEvent(Player who, CustomVehicle vehicle, EnumVehicleAction action) {
	      super(who);
	      this.vehicle = vehicle;
	      this.action = action;
	  }
	  
	  public CustomVehicle getVehicle() {
		 return vehicle;
	  }
	  
	  public EnumVehicleAction getAction() {
		  return action;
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

	  public static enum EnumVehicleAction {
		  HORN("horn"), 
		  DATA("data"), 
		  INVENTORY("inventory"), 
		  FLY("fly"), 
		  SHOOT("shoot"), 
		  SINK("sink"), 
		  VTOL("vtol"), 
		  BOOST("boost"), 
		  DOCK("dock"), 
		  UNDOCK("undock"), 
		  TOGGLE_DOCK("toggle_dock");

		  /**
		   * Lowercase text form of the action, which only fromString reads. There is no getter for
		   * it.
		   */
		  private final String label;
		  
		  private EnumVehicleAction(String label) {
			  this.label = label;
		  }
		  
		  /**
		   * Scans every constant in declaration order and compares labels without regard to case,
		   * so "Horn" and "HORN" both give HORN. A label that matches nothing, including null,
		   * gives null rather than throwing.
		   */
		  public static EnumVehicleAction fromString(String label) {
			  for(EnumVehicleAction eva : EnumVehicleAction.values())
				  if(eva.label.equalsIgnoreCase(label))
					  return eva;
			  return null;
		  }
	  }
}
