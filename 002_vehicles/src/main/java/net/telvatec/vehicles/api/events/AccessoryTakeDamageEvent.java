package net.telvatec.vehicles.api.events;

import net.telvatec.vehicles.EnumCarPart;
import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Called when an add-on's shield takes its share of the damage dealt to a vehicle.
 * The deflected damage is what the add-on's shield health loses.
 */
public class AccessoryTakeDamageEvent extends VehicleEvent implements Cancellable {

	private static final HandlerList handlers = new HandlerList();

	private boolean cancelled;
	private final EnumCarPart part;
	private final int sharingParts;
	private float deflectedDamage;
	private final float incomingDamage;

	public AccessoryTakeDamageEvent(CustomVehicle vehicle, EnumCarPart part, int sharingParts, float deflectedDamage, float incomingDamage) {
		super(vehicle);

		this.part = part;
		this.sharingParts = sharingParts;
		this.deflectedDamage = deflectedDamage;
		this.incomingDamage = incomingDamage;
	}

	public EnumCarPart getPart() {
		return part;
	}

	/**
	 * @return how many add-ons share the damage
	 */
	public int getSharingParts() {
		return sharingParts;
	}

	/**
	 * @return the whole damage dealt to the vehicle
	 */
	public float getIncomingDamage() {
		return incomingDamage;
	}

	public float getDeflectedDamage() {
		return deflectedDamage;
	}

	public void setDeflectedDamage(float deflectedDamage) {
		this.deflectedDamage = deflectedDamage;
	}

	@Override
	public HandlerList getHandlers() {
		return handlers;
	}

	public static HandlerList getHandlerList() {
		return handlers;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void setCancelled(boolean cancel) {
		this.cancelled = cancel;
	}

}
