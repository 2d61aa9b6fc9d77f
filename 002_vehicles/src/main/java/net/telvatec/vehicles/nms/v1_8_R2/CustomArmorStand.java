/*
 * Bukkit wrapper for an EntityVehicle armor stand that is either a vehicle's main stand or one of
 * its seat stands. Each stand starts as its own main; seats reach the main one through the
 * handle's main field. Owner, part choices, part health, file and passenger list are read from the
 * main handle, so a seat answers for the whole vehicle. On the main stand, reload spawns missing
 * seat stands before handing part setup to ArmorCommon. Addon properties are cached per stand and
 * rebuilt after a custom part changes.
 */
package net.telvatec.vehicles.nms.v1_8_R2;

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
import net.minecraft.server.v1_8_R2.NBTTagCompound;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.craftbukkit.v1_8_R2.CraftServer;
import org.bukkit.craftbukkit.v1_8_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_8_R2.entity.CraftArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class CustomArmorStand extends CraftArmorStand implements CustomVehicle {
	public CustomArmorStand(CraftServer server, EntityVehicle entity) {
		super(server, entity);
		getHandle().main = getHandle();
		ArmorCommon.initialize(this);
	}

	/**
	 * Built lazily on the first call and reused until setCustomPart marks it stale.
	 */
	@Override
	public AddonManager.PropertySet cacheEntry() {
		if (shouldRecomputeCache) {
			cache = AddonManager.PropertySet.load(this);
			shouldRecomputeCache = false;
		}
		return cache;
	}

	@Override
	public void setDisplayOf(Player player) {
		ArmorCommon.setDisplayOf(this, player);
	}

	@Override
	public Inventory getInventory() {
		return getHandle().inventory;
	}

	@Override
	public String toString() {
		return "Craftmoto";
	}

	private boolean shouldRecomputeCache = true;
	private AddonManager.PropertySet cache;

	/**
	 * Always acts on the main stand, whichever stand it is called on; despawning is set before
	 * die().
	 */
	@Override
	public void despawn() {
		getMain().getHandle().despawning = true;
		getMain().getHandle().die();
	}

	@Override
	public EntityVehicle getHandle() {
		return (EntityVehicle) super.getHandle();
	}

	private final Entity.Spigot spigot = new Entity.Spigot();

	public Entity.Spigot spigot() {
		return spigot;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void load(CustomVehicle vehicle, int seat) {
		ArmorCommon.load(this, vehicle, seat);
	}

	@Override
	public void load(String file) {
		getHandle().file = file;
		reload(EnumCarPart.values());
	}

	@Override
	public CustomVehicle getMainVehicle() {
		return getHandle().main.getCustom();
	}

	@Override
	public boolean hasMainVehicle() {
		return getHandle().main != null;
	}

	public CustomArmorStand getMain() {
		return (CustomArmorStand) getMainVehicle();
	}

	@Override
	public Entity getBukkit() {
		return getHandle().getBukkitEntity();
	}

	@Override
	public void setCustomPart(EnumCarPart part, String customPart) {
		ArmorCommon.setCustomPart(this, part, customPart);
		this.shouldRecomputeCache = true;
	}

	/**
	 * For i = 2 the key is "seats.steers.seat2", OR-combined across addons with false as default.
	 */
	@Override
	public boolean hasControlOfSteering(int i) {
		return AddonManager.combine(this, "seats" + ".steers." + "seat" + i,
				false, false, AddonManager.OR_C);
	}

	/**
	 * Display stands are always dummies; other stands check their own seat's "seats.dummy.seatN"
	 * key.
	 */
	@Override
	public boolean isDummy() {
		return getHandle().display
				|| AddonManager.combine(this, "seats" + ".dummy." + "seat"
						+ getSeat(), false, false, AddonManager.OR_C);
	}

	/**
	 * A part matches when it is the chosen custom part, or when no custom part is set and it
	 * equals the car file's "stock.<slug>" entry.
	 */
	@Override
	public boolean hasCustomPart(EnumCarPart part, String customPart) {
		String current = getMain().getHandle().customParts[part.ordinal()];
		return customPart.equals(current)
				|| (current == null && customPart.equals(getCarConfig() == null ? null
						: getCarConfig().getString(
								"stock." + ArmorCommon.getSlug(part))));
	}

	@Override
	public float getHealthOf(EnumCarPart part) {
		return getMain().getHandle().customPartHealths[part.ordinal()];
	}

	@SuppressWarnings("deprecation")
	@Override
	public void reload(EnumCarPart... parts) {
		// Only the main stand spawns seats; until its handle is valid the reload is deferred
		// through waitForValidation and nothing else runs, not even ArmorCommon.reload.
		if (isMain()) {
			if (!getHandle().valid) {
				getHandle().waitForValidation = true;
				return;
			}

			setVisible(!Main.instance.getConfig().getBoolean("hide_stands",
					true));

			// Example: seats.amount sums to 3 and 1 seat exists, so need is 2; the loop spawns
			// seats at index 1 and 2 and loads them as seat numbers 2 and 3.
			int need = AddonManager.combine(getMain(), "seats.amount", 0, 0,
					AddonManager.SUM_C).intValue() - getHandle().passengers.size();
			int i = getHandle().passengers.size();

			while (need > 0) {
				double[] loc = getHandle().getLocationOf(0, this, i);
				EntityVehicle entity = new EntityVehicle(
						getHandle().world, loc[0], loc[1], loc[2]);
				((CraftWorld) getWorld()).getHandle().addEntity(entity,
						CreatureSpawnEvent.SpawnReason.CUSTOM);
				CustomArmorStand seat = (CustomArmorStand) entity
						.getBukkitEntity();
				// The new seat joins the passenger list before load links it to this main stand.
				getHandle().passengers.add(seat);
				seat.load(this, i + 1);
				need--;
				i++;
			}
		}

		ArmorCommon.reload(this, parts);
	}

	/**
	 * Null when the main stand has no file set.
	 */
	@Override
	public FileConfiguration getCarConfig() {
		return getMain().getHandle().file == null ? null
				: VehicleManager.get(getMain().getHandle().file);
	}

	/**
	 * The path is the custom part if set, otherwise the car's stock entry; a missing config
	 * becomes EMPTY_FILE, so callers get EMPTY_FILE rather than null.
	 */
	@Override
	public FileConfiguration getConfig(EnumCarPart part) {
		FileConfiguration car_config = getCarConfig();
		String externalPath = getMain().getHandle().customParts[part
				.ordinal()];
		FileConfiguration config = AddonManager
				.get(part,
						externalPath != null ? externalPath
								: car_config == null ? null : car_config
										.getString("stock."
												+ ArmorCommon
														.getSlug(part)));
		if (config == null)
			config = EMPTY_FILE;

		return config;
	}

	@Override
	public int getExtraData() {
		return getHandle().data;
	}

	@Override
	public UUID getOwnerUUID() {
		return getMain().getHandle().owner;
	}

	@Override
	public void setOwnerUUID(UUID owner) {
		getMain().getHandle().owner = owner;
	}

	@Override
	public boolean isLocked(Entity entity) {
		return ArmorCommon.isLocked(this, entity, getHandle().locked);
	}

	/**
	 * True only when the main stand and every seat stand are locked for this entity.
	 */
	@Override
	public boolean isTotallyLocked(Entity entity) {
		if (!getMain().isLocked(entity))
			return false;
		for (CustomArmorStand item : getMain().getHandle().passengers)
			if (!item.isLocked(entity))
				return false;
		return true;
	}

	/**
	 * Operators are always let in; when an owner is set, ownership alone decides; otherwise no
	 * stand may be locked.
	 */
	@Override
	public boolean isTotallyUnlocked(Entity entity) {
		if (entity != null && entity.isOp())
			return true;
		if (getOwnerUUID() != null && entity != null)
			return entity.getUniqueId().equals(getOwnerUUID());
		if (getMain().isLocked(entity))
			return false;
		for (CustomArmorStand item : getMain().getHandle().passengers)
			if (item.isLocked(entity))
				return false;
		return true;
	}

	/**
	 * Flips this stand's own flag, not the main one's, then plays the sound and effect keyed
	 * "lock.toggle.to_locked" or "to_unlocked".
	 */
	@Override
	public void toggleLock(Player player) {
		getHandle().locked = !getHandle().locked;
		EntityCommon
				.playSound(
						this,
						AddonManager.combine(
								this,
								"sound"
										+ ".lock.toggle.to_"
										+ (getHandle().locked ? "locked"
												: "unlocked"),
								"", "", AddonManager.STR_C));
		getHandle().playEffect(
				"lock.toggle.to_" + (getHandle().locked ? "locked" : "unlocked"));
	}

	/**
	 * A new set, so callers cannot change the main stand's passenger list through it.
	 */
	@Override
	public Set<CustomVehicle> seats() {
		return new HashSet<CustomVehicle>(getMain().getHandle().passengers);
	}

	@Override
	public void playSound(String slug) {
		EntityCommon
				.playSound(
						this,
						AddonManager.combine(
								this,
								slug,
								"", "", AddonManager.STR_C));
	}

	@Override
	public boolean heal(EnumCarPart part, float amount) {
		return EntityCommon.heal(getMain(), part, amount);
	}

	@Override
	public boolean refuel(ItemStack item) {
		return EntityCommon.refuel(getMain(), item);
	}

	@Override
	public String getSaveData() {
		NBTTagCompound nbt = new NBTTagCompound();
		if (getHandle().c(nbt))
			return nbt.toString();
		return null;
	}

	@Override
	public Entity getDriver() {
		return getHandle().bt() == null ? null
				: getHandle().bt().getBukkitEntity();
	}

	public List<Entity> getPassengers() {
		return new ArrayList<Entity>(getMain().getHandle().passengers);
	}

	/**
	 * Counts seat stands that carry a passenger; the main stand's own rider is not included.
	 */
	private int getFullSeats() {
		int k = 0;
		for (CustomArmorStand item : getMain().getHandle().passengers)
			if (item != null && item.getPassenger() != null)
				k++;
		return k;
	}

	/**
	 * The main handle's bt() adds one when non-null, matching what getDriver reports.
	 */
	@Override
	public int getOccupiedSeats() {
		return (getMain().getHandle().bt() == null ? 0 : 1)
				+ getFullSeats();
	}

	@Override
	public boolean isMain() {
		return getHandle().main == getHandle();
	}

	@Override
	public int getSeat() {
		return getHandle().seatNumber;
	}

	/**
	 * Example: with seats.amount 2, a non-null bt() on the main handle and both seats taken, 2 < 2
	 * fails and the answer is false.
	 */
	@Override
	public boolean hasSeatFor(Entity entity) {
		return getMain().getHandle().bt() == null
				|| getFullSeats() < AddonManager.combine(this, "seats.amount", 0.0,
						0.0, AddonManager.SUM_C).intValue();
	}
}
