package net.telvatec.vehicles.api.events;

import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Cancellable vehicle event that records which player upgraded a vehicle and names the part as a
 * plain string. The vehicle itself is held by the VehicleEvent base.
 */
public class VehicleUpgradeEvent extends VehicleEvent implements Cancellable {

	/**
	 * Shared across instances. Both getHandlers and the static getHandlerList return it, since
	 * Bukkit needs one list per concrete event class.
	 */
	private static final HandlerList handlers = new HandlerList();
	
	private boolean cancelled;
	private final Player player;
	/**
	 * The part name as the caller gives it. Nothing here checks it against a list of parts.
	 */
	private final String part;
	
	public VehicleUpgradeEvent(CustomVehicle vehicle, Player player, String part) {
		super(vehicle);
		
		this.player = player;
		this.part = part;
	}
	
	/**
	 * **Note** this is not necessarily the owner of the vehicle.
	 * @return the player who upgraded the vehicle
	 */
	public Player getWhoUpgraded() {
		return player;
	}
	
	public String getPart() {
		return part;
	}
	
	@Override
	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() { return handlers; }

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void setCancelled(boolean cancel) {
		this.cancelled = cancel;
	}

}
