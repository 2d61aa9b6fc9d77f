/*
 * Wraps an EntityVehicle handle as a Bukkit armor stand that acts either as a vehicle's main stand
 * or as one of its seat stands. The main stand is the one whose handle's main field points at its
 * own handle. It keeps the seat stands in its handle's passengers list and holds the state they
 * share: the car file, custom parts, part health and owner. Because of that, most getters go
 * through getMain() first. On the main stand, reload spawns any missing seat stands before
 * ArmorCommon reloads the parts, and the add-on property set is cached until a part changes.
 */
package net.telvatec.vehicles.nms.v1_8_R1;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.telvatec.vehicles.AddonManager;
import net.telvatec.vehicles.EnumCarPart;
import net.telvatec.vehicles.Main;
import net.telvatec.vehicles.VehicleManager;
import net.telvatec.vehicles.nms.CustomVehicle;
import net.telvatec.vehicles.nms.reflect.ArmorCommon;
import net.telvatec.vehicles.nms.reflect.EntityCommon;
import net.minecraft.server.v1_8_R1.NBTTagCompound;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.craftbukkit.v1_8_R1.CraftServer;
import org.bukkit.craftbukkit.v1_8_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_8_R1.entity.CraftArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * This class represents the bukkit version
 * of the entity. This class holds useful methods
 * for API support for developers.
 */
public class CustomArmorStand extends CraftArmorStand implements CustomVehicle {
	/**
	 * Default constructor
	 * @param server Server that this is running on
	 * @param entity Vehicle entity handle
	 */
	public CustomArmorStand(final CraftServer server, final EntityVehicle entity) {
		super(server, entity);
		// Each new stand starts as its own main, so isMain() holds until the handle's main field
		// is pointed at another stand.
		this.getHandle().main = (EntityVehicle) this.getHandle();
		ArmorCommon.initialize(this);
	}
	/**
	 * Whether or not a cache recomputation should
	 * be performed.
	 */
	private boolean shouldRecomputeCache;
	/**
	 * Cached properties for speedy access.
	 */
	private AddonManager.PropertySet cache;
	/**
	 * Instance initializer
	 */
	{
		// Instance initializers run after the super constructor and before the constructor body,
		// so the first cacheEntry() call always loads the property set.
		shouldRecomputeCache = true;
	}
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#cacheEntry()
	 */
	@Override
	public AddonManager.PropertySet cacheEntry() {
		// The set is loaded lazily and then reused; within this class only setCustomPart raises
		// the flag again, so a part change makes the next call reload it.
		if (shouldRecomputeCache) {
			cache = AddonManager.PropertySet.load(this);
			shouldRecomputeCache = false;
		}
		
		return cache;
	}
	/**
	 * Display of a given player.
	 * (Hide car)
	 * @param player Player to hide it of
	 */
	@Override
	public void setDisplayOf(final org.bukkit.entity.Player player) {
		ArmorCommon.setDisplayOf(this, player);
	}
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#getInventory()
	 */
	@Override
	public Inventory getInventory() {
		// The inventory lives on this stand's own handle, not on the main stand's, so each seat
		// stand returns its own.
		return ((EntityVehicle) this.getHandle()).inventory;
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "Craftmoto";
	}
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#despawn()
	 */
	@Override
	public void despawn() {
		((CustomArmorStand) this.getMain()).getHandle().despawning = true;
		((CustomArmorStand) this.getMain()).getHandle().die();
	}
	/**
	 * @return The Minecraft handle
	 * Explicit cast
	 */
	@Override
	public EntityVehicle getHandle() {
		return (EntityVehicle) super.getHandle();
	}
	/**
	 * Spigot stuff
	 */
	private final Spigot spigot = new Spigot();
	/**
	 * SPIGOT
	 * @return Spigot instance
	 */
	public Entity.Spigot spigot() {
		return this.spigot;
	}
	/**
	 * Load a vehicle into here.
	 * @param vehicle Other vehicle
	 * @param seat Seat to go into
	 */
	@Override
	public void load(final CustomVehicle vehicle, final int seat) {
		ArmorCommon.load(this, vehicle, seat);
	}
	/**
	 * Load a vehicle file into here and reload all parts.
	 * @param file Vehicle file
	 */
	@Override
	public void load(final String file) {
		this.getHandle().file = file;
		// Setting the file alone changes nothing visible; reloading every EnumCarPart value
		// applies it to all parts. Note that getCarConfig reads the file field of the main stand's
		// handle.
		this.reload(EnumCarPart.values());
	}
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#getMainVehicle()
	 */
	@Override
	public CustomVehicle getMainVehicle() { return this.getHandle().main.getCustom(); }
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#hasMainVehicle()
	 */
	@Override
	public boolean hasMainVehicle() { return this.getHandle().main != null; }
	/**
	 * Gets the main vehicle
	 * @return Main vehicle
	 */
	public CustomArmorStand getMain() {
		return (CustomArmorStand) this.getMainVehicle();
	}
	/**
	 * Bukkit method
	 * @return Bukkit entity of the handle
	 */
	@Override
	public Entity getBukkit() {
		return this.getHandle().getBukkitEntity();
	}
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#setCustomPart(net.telvatec.vehicles.EnumCarPart, java.lang.String)
	 */
	@Override
	public void setCustomPart(final EnumCarPart part, final String customPart) {
		ArmorCommon.setCustomPart(this, part, customPart);
		// Custom parts change which add-on properties apply, so the cached set is marked stale for
		// the next cacheEntry() call.
		this.shouldRecomputeCache = true;
	}
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#hasControlOfSteering(int)
	 */
	@Override
	public boolean hasControlOfSteering(final int seat) {
		// The key names the seat, so seat 2 reads "seats.steers.seat2"; it is combined with
		// AddonManager.OR_C and defaults to false.
		return AddonManager.combine(this, "seats.steers.seat" + seat, false, false, AddonManager.OR_C);
	}
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#isDummy()
	 */
	@Override
	public boolean isDummy() {
		// A stand whose handle has display set is a dummy regardless of add-ons; otherwise the
		// dummy key for this stand's own seat number decides.
		return this.getHandle().display || AddonManager.combine(this, "seats.dummy.seat" + this.getSeat(), false, false, AddonManager.OR_C);
	}
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#hasCustomPart(net.telvatec.vehicles.EnumCarPart, java.lang.String)
	 */
	@Override
	public boolean hasCustomPart(final EnumCarPart part, final String customPart) {
		// A part matches when the main stand has that exact custom part set. It also matches when
		// no custom part is set and the name equals the car config's "stock.<slug>" entry. With no
		// car config the comparison is against null, which String.equals rejects.
		final String current = this.getMain().getHandle().customParts[part.ordinal()];
		return customPart.equals(current) || (current == null && customPart.equals(this.getCarConfig() == null ? null : this.getCarConfig().getString("stock." + ArmorCommon.getSlug(part))));
	}
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#getHealthOf(net.telvatec.vehicles.EnumCarPart)
	 */
	@Override
	public float getHealthOf(final EnumCarPart carPart) {
		// Part health is kept per EnumCarPart ordinal on the main stand's handle, so every seat
		// stand reports the same values.
		return this.getMain().getHandle().customPartHealths[carPart.ordinal()];
	}
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#reload(net.telvatec.vehicles.EnumCarPart[])
	 */
	@Override
	public void reload(final EnumCarPart... types) {
		if (this.isMain()) {
			// An unvalidated handle only records waitForValidation and returns before
			// ArmorCommon.reload, so no requested part is reloaded on this call.
			if (!this.getHandle().valid) {
				this.getHandle().waitForValidation = true;
				return;
			}
			
			// hide_stands defaults to true, which makes the stand invisible.
			this.setVisible(!Main.instance.getConfig().getBoolean("hide_stands", true));
			
			// Missing seat stands are counted against the summed seats.amount. If the existing
			// list is already as long or longer, needed is zero or negative and no stand is
			// spawned or removed here.
			final int seats = AddonManager.combine(this.getMain(), "seats.amount", 0, 0, AddonManager.SUM_C).intValue();
			int needed = seats - this.getHandle().passengers.size();
			int passengerNum = this.getHandle().passengers.size();
			
			// Example: seats.amount sums to 3 and one seat stand exists, so needed is 2 and the
			// loop spawns stands for passengerNum 1 and 2, loaded into seats 2 and 3.
			while (needed > 0) {
				final double[] loc = this.getHandle().getLocationOf(0, this, passengerNum);
				
				final EntityVehicle handle = new EntityVehicle(this.getHandle().world, loc[0], loc[1], loc[2]);
				((CraftWorld) this.getWorld()).getHandle().addEntity(handle, CreatureSpawnEvent.SpawnReason.CUSTOM);
				final CustomArmorStand stand = (CustomArmorStand) handle.getBukkitEntity();
				this.getHandle().passengers.add(stand);
				// Seat numbers are the list index plus one.
				stand.load(this, passengerNum + 1);
				needed--;
				passengerNum++;
			}
		}
		
		// Seat stands, and main stands that passed the validation check, all reach
		// ArmorCommon.reload.
		ArmorCommon.reload(this, types);
	}
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#getCarConfig()
	 */
	@Override
	public FileConfiguration getCarConfig() {
		// Returns null when the main stand has no car file; otherwise the file name is looked up
		// in VehicleManager.
		return this.getMain().getHandle().file == null ? null : VehicleManager.get(this.getMain().getHandle().file);
	}
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#getConfig(net.telvatec.vehicles.EnumCarPart)
	 */
	@Override
	public FileConfiguration getConfig(final EnumCarPart carPart) {
		final FileConfiguration carConfig = this.getCarConfig();
		final String customPart = this.getMain().getHandle().customParts[carPart.ordinal()];
		// The custom part name wins; without one, the stock name from the car config is used.
		final FileConfiguration fc = AddonManager.get(carPart, customPart != null ? customPart : (carConfig == null ? null : carConfig.getString("stock." + ArmorCommon.getSlug(carPart))));
		// A lookup that returns null falls back to EMPTY_FILE, so this method never returns null.
		return fc == null ? EMPTY_FILE : fc;
	}
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#getExtraData()
	 */
	@Override
	public int getExtraData() {
		// Unlike most getters here, this reads this stand's own handle rather than the main
		// stand's.
		return this.getHandle().data;
	}
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#getOwnerUUID()
	 */
	@Override
	public UUID getOwnerUUID() {
		return this.getMain().getHandle().owner;
	}
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#setOwnerUUID(java.util.UUID)
	 */
	@Override
	public void setOwnerUUID(final UUID id) {
		this.getMain().getHandle().owner = id;
	}
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#isLocked(org.bukkit.entity.Entity)
	 */
	@Override
	public boolean isLocked(final Entity ent) {
		// Each stand has its own locked flag; isTotallyLocked and isTotallyUnlocked check the main
		// and seat stands together.
		return ArmorCommon.isLocked(this, ent, this.getHandle().locked);
	}
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#isTotallyLocked(org.bukkit.entity.Entity)
	 */
	@Override
	public boolean isTotallyLocked(final Entity ent) {
		// Totally locked means the main stand and every seat stand refuse the entity; one stand
		// that does not is enough to return false.
		if (!this.getMain().isLocked(ent))
			return false;
		for (final CustomArmorStand stand : ((CustomArmorStand) this.getMainVehicle()).getHandle().passengers)
			if (!stand.isLocked(ent))
				return false;
		
		return true;
	}
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#isTotallyUnlocked(org.bukkit.entity.Entity)
	 */
	@Override
	public boolean isTotallyUnlocked(final Entity ent) {
		// Operators always pass. When an owner is set, a non-null entity passes exactly when it is
		// the owner, and per-stand locks are then ignored.
		if (ent != null && ent.isOp())
			return true;
		
		if (this.getOwnerUUID() != null && ent != null)
			return ent.getUniqueId().equals(this.getOwnerUUID());
		
		// With no owner, or a null entity, the vehicle counts as unlocked only if neither the main
		// stand nor any seat stand is locked.
		if (this.getMain().isLocked(ent))
			return false;
		for (final CustomArmorStand stand : ((CustomArmorStand) this.getMainVehicle()).getHandle().passengers)
			if (stand.isLocked(ent))
				return false;
		
		return true;
	}
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#toggleLock(org.bukkit.entity.Player)
	 */
	@Override
	public void toggleLock(final Player player) {
		// Only this stand's flag flips. The sound key and effect name are built from the new
		// state, for example "sound.lock.toggle.to_locked" after locking.
		this.getHandle().locked = !this.getHandle().locked;
		EntityCommon.playSound(this, AddonManager.combine(this, "sound.lock.toggle.to_" + (this.getHandle().locked ? "locked" : "unlocked"), "", "", AddonManager.STR_C));
		this.getHandle().playEffect("lock.toggle.to_" + (this.getHandle().locked ? "locked" : "unlocked"));
	}
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#seats()
	 */
	@Override
	public Set<CustomVehicle> seats() {
		// Returns a new set built from the main stand's seat stands. The main stand is not
		// included, and changing the set does not touch the list.
		return new HashSet<CustomVehicle>(((CustomArmorStand) this.getMainVehicle()).getHandle().passengers);
	}
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#playSound(java.lang.String)
	 */
	@Override
	public void playSound(final String sound) {
		EntityCommon.playSound(this, AddonManager.combine(this, sound, "", "", AddonManager.STR_C));
	}
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#heal(net.telvatec.vehicles.EnumCarPart, float)
	 */
	@Override
	public boolean heal(final EnumCarPart part, final float health) {
		return EntityCommon.heal(this.getMain(), part, health);
	}
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#refuel(org.bukkit.inventory.ItemStack)
	 */
	@Override
	public boolean refuel(final ItemStack item) {
		return EntityCommon.refuel(this.getMain(), item);
	}
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#getSaveData()
	 */
	@Override
	public String getSaveData() {
		final NBTTagCompound tag = new NBTTagCompound();
		// The handle writes into the fresh tag; when c reports false, no save string is produced
		// and null is returned.
		if (this.getHandle().c(tag))
			return tag.toString();
		else
			return null;
	}
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#getDriver()
	 */
	@Override
	public Entity getDriver() {
		// The driver is whatever rides this stand's own handle.
		return this.getHandle().passenger == null ? null : ((Entity) this.getHandle().passenger.getBukkitEntity());
	}
	/**
	 * Gets the seat stands of the main vehicle.
	 * @return Seat stands
	 */
	public List<Entity> getPassengers() {
		return new ArrayList<Entity>(((CustomArmorStand) this.getMainVehicle()).getHandle().passengers);
	}
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#getOccupiedSeats()
	 */
	@Override
	public int getOccupiedSeats() {
		int count = 0;
		// Only seat stands are counted, so a rider on the main stand does not add to the total.
		for (final CustomArmorStand stand : ((CustomArmorStand) this.getMainVehicle()).getHandle().passengers)
			if (stand != null && stand.getPassenger() != null)
				count++;
		return count;
	}
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#isMain()
	 */
	@Override
	public boolean isMain() {
		// This is a reference comparison: a stand is main only when its handle's main field is its
		// own handle, as set in the constructor.
		return this.getHandle().main == this.getHandle();
	}
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#getSeat()
	 */
	@Override
	public int getSeat() {
		return this.getHandle().seatNumber;
	}
	/* (non-Javadoc)
	 * @see net.telvatec.vehicles.nms.CustomVehicle#hasSeatFor(org.bukkit.entity.Entity)
	 */
	@Override
	public boolean hasSeatFor(final Entity ent) {
		// True while the main stand has no rider. Otherwise, occupied seat stands are compared
		// with the summed seats.amount, so 2 occupied of 3 gives true.
		return this.getMain().getHandle().passenger == null || this.getOccupiedSeats() < AddonManager.combine(this, "seats.amount", 0d, 0d, AddonManager.SUM_C).intValue();
	}
}
