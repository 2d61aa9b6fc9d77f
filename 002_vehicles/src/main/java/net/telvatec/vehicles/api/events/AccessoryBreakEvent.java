package net.telvatec.vehicles.api.events;

import net.telvatec.vehicles.EnumCarPart;
import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.event.HandlerList;

/**
 * Called when an add-on's shield health runs out and the add-on breaks off.
 */
public class AccessoryBreakEvent extends VehicleEvent {

	private static final HandlerList handlers = new HandlerList();

	private final EnumCarPart part;

	public AccessoryBreakEvent(CustomVehicle vehicle, EnumCarPart part) {
		super(vehicle);

		this.part = part;
	}

	public EnumCarPart getPart() {
		return part;
	}

	@Override
	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}

}
