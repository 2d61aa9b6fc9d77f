package net.telvatec.vehicles.api.events;

import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.event.Event;

/**
 * Abstract base that holds the vehicle an event concerns. Each concrete subclass supplies its own
 * handler list.
 */
public abstract class VehicleEvent extends Event {
	  private final CustomVehicle vehicle;

	  public VehicleEvent(CustomVehicle vehicle) {
	      this.vehicle = vehicle;
	  }
	  
	  public CustomVehicle getVehicle() {
		 return vehicle; 
	  }

}
