/*
 * Runs a vehicle entity on top of the armor stand: one main instance holds the shared state (fuel,
 * boost, movement status, docking, seat list and part healths), and seat instances reach it
 * through their main field. NBT is read in two stages: a() fills the fields and keeps the whole
 * compound in waitForLoad, then m() reloads the parts once the entity is valid and only afterwards
 * calls loadLater() to restore inventories and seat locks. Each tick m() sorts the surroundings
 * with getStatus(), applies gravity, friction and buoyancy in slowDown(), moves, rams or picks up
 * nearby entities, and turns rider input into configured actions. g() turns rider input into
 * motion on the main vehicle, and damageEntity() spreads each hit across the shielding parts
 * before the entity's own health, mirrored in the HELMET slot, takes what is left.
 */
package net.telvatec.vehicles.nms.v1_9_R1;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.telvatec.vehicles.AddonManager;
import net.telvatec.vehicles.CrackShot;
import net.telvatec.vehicles.EnumCarPart;
import net.telvatec.vehicles.GarageManager;
import net.telvatec.vehicles.Main;
import net.telvatec.vehicles.Tuple;
import net.telvatec.vehicles.Utils;
import net.telvatec.vehicles.api.events.AccessoryTakeDamageEvent;
import net.telvatec.vehicles.api.events.PlayerUseVehicleActionEvent;
import net.telvatec.vehicles.nms.CustomVehicle;
import net.telvatec.vehicles.nms.NMSu;
import net.telvatec.vehicles.nms.reflect.EntityCommon;
import net.minecraft.server.v1_9_R1.AxisAlignedBB;
import net.minecraft.server.v1_9_R1.BlockFluids;
import net.minecraft.server.v1_9_R1.BlockPosition;
import net.minecraft.server.v1_9_R1.DamageSource;
import net.minecraft.server.v1_9_R1.Entity;
import net.minecraft.server.v1_9_R1.EntityArmorStand;
import net.minecraft.server.v1_9_R1.EntityDamageSource;
import net.minecraft.server.v1_9_R1.EntityDamageSourceIndirect;
import net.minecraft.server.v1_9_R1.EntityHuman;
import net.minecraft.server.v1_9_R1.EntityLiving;
import net.minecraft.server.v1_9_R1.EntityPlayer;
import net.minecraft.server.v1_9_R1.IBlockAccess;
import net.minecraft.server.v1_9_R1.IBlockData;
import net.minecraft.server.v1_9_R1.IEntitySelector;
import net.minecraft.server.v1_9_R1.Material;
import net.minecraft.server.v1_9_R1.MathHelper;
import net.minecraft.server.v1_9_R1.NBTTagCompound;
import net.minecraft.server.v1_9_R1.NBTTagList;
import net.minecraft.server.v1_9_R1.SoundEffect;
import net.minecraft.server.v1_9_R1.SoundEffects;
import net.minecraft.server.v1_9_R1.Vec3D;
import net.minecraft.server.v1_9_R1.Vector3f;
import net.minecraft.server.v1_9_R1.World;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.craftbukkit.v1_9_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_9_R1.event.CraftEventFactory;
import org.bukkit.craftbukkit.v1_9_R1.inventory.CraftItemStack;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Each instance is either the main vehicle or one of its seats, and getCustom().isMain() picks the
 * branch in most methods; seat instances hand damage on to main and read shared state through
 * this.main.
 */
@SuppressWarnings("deprecation")
public class EntityVehicle extends EntityArmorStand {

	/*
	 * Uses {@see CustomArmorStand} for interface.
	 */

	public String file;
	/**
	 * Part names indexed by EnumCarPart ordinal, six slots, matching the fixed loop bound in b();
	 * a slot stays null until a part is set.
	 */
	public String[] customParts = new String[6];
	/**
	 * Shield health per part, same indexing as customParts; the HELMET slot is overwritten with
	 * the entity health after each hit and feeds it back during regeneration in m().
	 */
	public Float[] customPartHealths = new Float[6];
	protected Inventory inventory;
	protected CrackShot.Gun gun;
	/**
	 * Gun display name read from the GunDisplay key in a(); b() writes that key from gun, not from
	 * this field.
	 */
	private String cachedGun;
	/**
	 * Stored in NBT as two longs; both halves must be present for a load to set it.
	 */
	protected UUID owner;
	/**
	 * Written on the main instance by g() every call; drive and idle sounds and the regular
	 * particle effect only run while it is set.
	 */
	private boolean fuelled;
	/**
	 * When set on main, g() turns forward input into thrust along the pitch-tilted vertical axis
	 * instead of along the heading.
	 */
	private boolean vtol;
	/**
	 * Refreshed each tick from EntityCommon.updateDocking(); while false, g() returns before
	 * applying any rider input.
	 */
	private boolean ownControl = true;
	/**
	 * Main's own flag is saved as Custom0Locked; each seat's is saved under its seat number.
	 */
	protected boolean locked;
	
	@SuppressWarnings("unchecked")
	@Override
	public CraftEntity getBukkitEntity() {
		// Creates the wrapper on first use and returns the cached one afterwards, so every
		// getCustom() call sees the same CustomArmorStand.
		if (bukkitEntity == null) bukkitEntity = new CustomArmorStand(world.getServer(), this);
		return bukkitEntity;
	}
	
	/**
	 * The cast only holds because getBukkitEntity() installs a CustomArmorStand when none is
	 * cached.
	 */
	public CustomArmorStand getCustom() { return (CustomArmorStand) getBukkitEntity(); }
	
	public EntityVehicle(World world) {
		super(world);
		// Keeps block collision on for move() from the first tick.
		this.noclip = false;
	}
	
	public EntityVehicle(World world, double x, double y, double z) {
		super(world, x, y, z);
		this.noclip = false;
	}
	
	/**
	 * Only the main instance acts on these keys. A "vehicle" string loads that vehicle; with
	 * neither "vehicle" nor "CustomFile" present it loads null instead, and each named slot key
	 * then replaces one part. Example: a compound holding only Helmet loads the null vehicle, then
	 * sets its HELMET part. Any throwable logs the message and removes the entity through die().
	 */
	@Override
	public void f(NBTTagCompound nbt) {
		super.f(nbt);
		if (getCustom().isMain()) {
			try {
				if (nbt.hasKey("vehicle")) getCustom().load(nbt.getString("vehicle"));
				else if (!nbt.hasKey("CustomFile")) getCustom().load(null);
				if (nbt.hasKey("Helmet")) getCustom().setCustomPart(EnumCarPart.HELMET, nbt.getString("Helmet"));
				if (nbt.hasKey("Boots")) getCustom().setCustomPart(EnumCarPart.ACCESSORY_BOOTS, nbt.getString("Boots"));
				if (nbt.hasKey("Left arm")) getCustom().setCustomPart(EnumCarPart.ACCESSORY_LEFT_ARM, nbt.getString("Left arm"));
				if (nbt.hasKey("Right arm")) getCustom().setCustomPart(EnumCarPart.ACCESSORY_RIGHT_ARM, nbt.getString("Right arm"));
				if (nbt.hasKey("Chestplate")) getCustom().setCustomPart(EnumCarPart.ACCESSORY_CHEST, nbt.getString("Chestplate"));
				if (nbt.hasKey("Leggings")) getCustom().setCustomPart(EnumCarPart.ACCESSORY_LEGS, nbt.getString("Leggings"));
				// Both halves are required; a single half leaves owner unchanged.
				if (nbt.hasKey("CustomVehicleOwnerUUIDMost") && nbt.hasKey("CustomVehicleOwnerUUIDLeast")) this.owner = new UUID(nbt.getLong("CustomVehicleOwnerUUIDMost"), nbt.getLong("CustomVehicleOwnerUUIDLeast"));
			} catch (Throwable t) {Main.error("Unable to load a vehicle from NBT data: " + t); die();}
		}
		// Reset after loading so the stored compound cannot leave the vehicle passing through
		// blocks.
		this.noclip = false;
	}

	/**
	 * Seat instances write nothing, not even superclass data; main writes the CustomVehicleMain
	 * marker that a() tests before reading anything back.
	 */
	@Override
	public void b(NBTTagCompound nbt) {
		if (getCustom().isMain()) {
			super.b(nbt);
			nbt.setByte("CustomVehicleMain", (byte) 1);
			for (int i = 0; i < 6; i++) {
				if (this.customParts[i] != null) nbt.setString("Custom" + EnumCarPart.nameOf(i), this.customParts[i]);
				if (this.customPartHealths[i] != null) nbt.setFloat("Custom" + EnumCarPart.nameOf(i) + "Health", this.customPartHealths[i]);
			}
			if (this.file != null) nbt.setString("CustomFile", this.file);
			if (this.gun != null && this.gun.item != null && this.gun.item.hasItemMeta() && this.gun.item.getItemMeta().hasDisplayName()) nbt.setString("GunDisplay", this.gun.item.getItemMeta().getDisplayName());
			// Integer.MIN_VALUE marks "no data", so that value is never saved.
			if (this.data != Integer.MIN_VALUE) nbt.setInt("CustomData", this.data);
			if (this.owner != null) {
				nbt.setLong("CustomVehicleOwnerUUIDLeast", this.owner.getLeastSignificantBits());
				nbt.setLong("CustomVehicleOwnerUUIDMost", this.owner.getMostSignificantBits());
			}
			if (this.locked) nbt.setBoolean("Custom0Locked", true);
			// Null slots are skipped, so items are saved in order without their slot numbers;
			// loadLater() puts them back into slots 0, 1, 2 and so on. Example: contents [sword,
			// empty, apple] come back as sword in slot 0 and apple in slot 1.
			if (this.inventory != null) {
				NBTTagList items = new NBTTagList();
				for (ItemStack item : this.inventory.getContents()) {
					if (item != null) {
						NBTTagCompound s = new NBTTagCompound();
	            		CraftItemStack.asNMSCopy(item).save(s);
	            		items.add(s);
					}
				}
				nbt.set("Custom0Inventory", items);
			}
			// Seat keys use each passenger's seat number; a seat with no inventory, or an empty
			// one, writes no list at all.
			for (int j = 0; j < this.passengers.size(); j++) {
				CustomArmorStand p;
				if ((p = this.passengers.get(j)) == null) continue;
				if (p.getHandle().locked) nbt.setBoolean("Custom" + p.getSeat() + "Locked", true);
				Inventory inv;
				if ((inv = p.getInventory()) == null) continue;
				NBTTagList items = new NBTTagList();
				for (ItemStack item : inv.getContents()) {
					if (item != null) {
						NBTTagCompound s = new NBTTagCompound();
						CraftItemStack.asNMSCopy(item).save(s);
						items.add(s);
					}
				}
				if (!items.isEmpty()) nbt.set("Custom" + p.getSeat() + "Inventory", items);
			}
		}
	}
	
	/**
	 * Compound kept from a() until loadLater() has read inventories and locks from it; non-null
	 * means that step is still pending.
	 */
	private NBTTagCompound waitForLoad;
	
	/**
	 * Only a compound with the CustomVehicleMain marker restores state here; parts or a file read
	 * back set waitForValidation, so m() reloads them once the entity is valid rather than now.
	 */
	@Override
	public void a(NBTTagCompound nbt) {
		super.a(nbt);
		this.noclip = false;
		if (nbt.hasKey("CustomVehicleMain")) {
			for (EnumCarPart part : EnumCarPart.values()) {
				if (nbt.hasKey("Custom" + part.toString())) {
					this.customParts[part.ordinal()] = nbt.getString("Custom" + part.toString());
					this.waitForValidation = true;
				}
				if (nbt.hasKey("Custom" + part.toString() + "Health")) this.customPartHealths[part.ordinal()] = nbt.getFloat("Custom" + part.toString() + "Health");
			}
			if (nbt.hasKey("CustomFile")) {
				this.file = nbt.getString("CustomFile");
				this.waitForValidation = true;
			}
			if (nbt.hasKey("GunDisplay")) this.cachedGun = nbt.getString("GunDisplay");
			if (nbt.hasKey("CustomData")) this.data = nbt.getInt("CustomData");
			if (nbt.hasKey("CustomVehicleOwnerUUIDMost") && nbt.hasKey("CustomVehicleOwnerUUIDLeast")) this.owner = new UUID(nbt.getLong("CustomVehicleOwnerUUIDMost"), nbt.getLong("CustomVehicleOwnerUUIDLeast"));
			if (nbt.hasKey("Custom0Locked")) this.locked = true;
			// Kept whole because inventories and seat locks are read from it later, in
			// loadLater(), after the reload.
			this.waitForLoad = nbt;
		} else if (!nbt.hasKey("vehicle") && !nbt.hasKey("Helmet") && !nbt.hasKey("Boots") && !nbt.hasKey("Left arm") && !nbt.hasKey("Right arm") && !nbt.hasKey("Chestplate") && !nbt.hasKey("Leggings")) this.die();
	}
	
	/**
	 * Type 10 asks the list for compound tags. Seat keys are built from list position plus one, so
	 * passengers.get(0) reads Custom1Locked and Custom1Inventory. waitForLoad is cleared at the
	 * end, so this runs once.
	 */
	private void loadLater() {
		if (this.waitForLoad.hasKey("Custom0Inventory") && this.inventory != null) {
			NBTTagList items = this.waitForLoad.getList("Custom0Inventory", 10);
			for (int i = 0; i < items.size(); i++) this.inventory.setItem(i, CraftItemStack.asBukkitCopy(net.minecraft.server.v1_9_R1.ItemStack.createStack(items.get(i))));
		}
		for (int i = 0; i < this.passengers.size(); i++) {
			CustomArmorStand p = this.passengers.get(i);
			if (p == null) continue;
			if (this.waitForLoad.hasKey("Custom" + (i + 1) + "Locked")) p.getHandle().locked = true;
			Inventory inv = p.getInventory();
			if (this.waitForLoad.hasKey("Custom" + (i + 1) + "Inventory") && inv != null) {
				NBTTagList items = this.waitForLoad.getList("Custom" + (i + 1) + "Inventory", 10);
				for (int j = 0; j < items.size(); j++) inv.setItem(j, CraftItemStack.asBukkitCopy(net.minecraft.server.v1_9_R1.ItemStack.createStack(items.get(j))));
			}
		}
		this.waitForLoad = null;
	}
	
	@Nullable
	protected SoundEffect bR() { return SoundEffects.cY; }
	
	/**
	 * bS() is also the sound played here when a part breaks and on death.
	 */
	@Nullable
	protected SoundEffect bS() { return SoundEffects.cX; }
	
	/**
	 * Display and seat instances are always invulnerable. Main ignores entity damage whose source
	 * sits in this same vehicle; otherwise it is invulnerable if the superclass says so or if any
	 * add-on sets invulnerable.<source.p()> to true, combined with OR.
	 */
	@Override
	public boolean isInvulnerable(DamageSource source) {
		if (!this.display && getCustom().isMain()) {
			if ((source instanceof EntityDamageSourceIndirect || source instanceof EntityDamageSource) && source.getEntity() != null) {
				Tuple t = Main.nms.getVehicle(source.getEntity().getBukkitEntity());
				if (t != null && this.getBukkitEntity().equals(((CustomVehicle) t.b).getMainVehicle().getBukkit())) return true; // damage caused from within this vehicle
			}
			return super.isInvulnerable(source) || AddonManager.combine(getCustom(), "invulnerable." + source.p(), false, false, AddonManager.OR_C);
		} else return true;
	}
	
	/**
	 * Looks through main's seats, not this instance's, and compares each seat's rider from bt()
	 * with the given entity; main must be set.
	 */
	public boolean hasPassenger(org.bukkit.entity.Entity entity) {
		for (CustomArmorStand passenger : this.main.passengers) if (passenger != null && passenger.getHandle().bt() != null && passenger.getHandle().bt().getBukkitEntity().equals(entity)) return true;
		return false;
	}
	
	@Override
	public boolean damageEntity(DamageSource source, float damage) {
		// A STUCK hit on a seat is dropped without being passed on to main.
		if (source == DamageSource.STUCK && !getCustom().isMain()) return false;
		if (isInvulnerable(source)) {
			// Every seat is invulnerable, so each hit on a seat lands here and is passed on whole
			// to main.
			if (!getCustom().isMain() && this.main != null) this.main.damageEntity(source, damage);
			return false;
		} else if (this.world.isClientSide || this.dead) return true;
		// Indirect damage whose source entity rides this vehicle is ignored before any part is
		// touched.
		if (source instanceof EntityDamageSourceIndirect && source.getEntity() != null && (this.main.passengers.contains(source.getEntity()) || hasPassenger(source.getEntity().getBukkitEntity()))) return false;
		// A creative-mode attacker skips the split below and reaches the death branch at the end,
		// so one hit removes the vehicle.
		boolean creative = source.getEntity() instanceof EntityHuman && ((EntityHuman) source.getEntity()).abilities.canInstantlyBuild;
		// noDamageTicks blocks repeat hits; the cooldown is reset to maxNoDamageTicks after each
		// hit that gets through.
		if (!creative && this.noDamageTicks <= 0) {
			Set<EnumCarPart> deflect = new HashSet<EnumCarPart>();
			// Every part except HELMET shields, unless its config sets shield.from.<source.p()> to
			// false (the default is true), as long as its health is above zero.
			for (EnumCarPart part : EnumCarPart.values()) if (part != EnumCarPart.HELMET && getCustom().getConfig(part).getBoolean("shield." + "from." + source.p(), true)) if (this.customPartHealths[part.ordinal()] > 0) deflect.add(part);
			float divided = deflect.size();
			boolean hadDamage = false, brokeArmour = false;
			for (EnumCarPart part : deflect) {
				// The share is computed from the damage still left and the shields still counted.
				// Example: 12 damage on A(10), B(2), C(10) in that order: A takes 4 (8 left), B
				// takes min(2.67, 2) = 2 and breaks (6 left, 2 shields), C takes 3, and 3 reaches
				// the entity. Iteration order comes from the HashSet.
				float newDamage = Math.min(damage / divided, this.customPartHealths[part.ordinal()]);
				// Listeners see the shield count, this part's share and the full damage. They can
				// change the deflected amount, or cancel, in which case the part takes nothing.
				AccessoryTakeDamageEvent event = new AccessoryTakeDamageEvent(this.main.getCustom(), part, (int) divided, newDamage, damage);
				Bukkit.getPluginManager().callEvent(event);
				if (!event.isCancelled()) {
					newDamage = event.getDeflectedDamage();
					this.customPartHealths[part.ordinal()] -= newDamage;
					// Subtracts at most what is left, so damage never goes below zero even if a
					// listener raised the share.
					damage -= Math.min(newDamage, damage);
					if (this.customPartHealths[part.ordinal()] <= 0) {
						brokeArmour = true;
						this.a(bS(), this.cd(), this.ce());
						String broken;
						if ((broken = getCustom().getConfig(part).getString("broken")) != null) {
							for (org.bukkit.entity.Entity entity : getCustom().getPassengers()) {
								if (entity == null) continue;
								if (entity.getPassenger() instanceof Player) {
									// Replaces {name} with the part's configured name, turns &
									// colour codes into colours, and sends the message to each
									// player riding a seat entity.
									broken = broken.replaceAll("\\{name\\}", getCustom().getConfig(part).getString("name", "Craftmoto add-on"));
									entity.getPassenger().sendMessage(ChatColor.translateAlternateColorCodes('&', broken));
								}
							}
						}
						// An empty name removes the broken part from the vehicle.
						getCustom().setCustomPart(part, "");
						// Later parts then share the remaining damage between fewer shields.
						divided--;
					} else hadDamage = true;
				}
			}
			// Sent once per hit, not once per part.
			if (hadDamage) this.world.broadcastEntityEffect(this, (byte) 30);
			if (brokeArmour) this.world.broadcastEntityEffect(this, (byte) 29);
			// Whatever the shields did not absorb comes off the entity health, and the HELMET slot
			// copies the result.
			this.setHealth(this.getHealth() - damage);
			this.customPartHealths[EnumCarPart.HELMET.ordinal()] = this.getHealth();
			this.lastDamage = damage;
			this.noDamageTicks = this.maxNoDamageTicks;
		}
		// A surviving, non-creative hit sends the hurt status bytes; zero health or a creative
		// attacker plays the break sound and kills.
		if (!creative && !(this.getHealth() <= 0)) {
			this.world.broadcastEntityEffect(this, (byte) 32);
			this.world.broadcastEntityEffect(this, (byte) 2);
			this.c(source);
		} else {
			this.a(bS(), this.cd(), this.ce());
			this.die(source);
		}
		return true;
	}
	
	/**
	 * A main vehicle with an owner that is not already dead and has no despawnTest metadata first
	 * tries the garage; if store() returns true the method returns early, and the callback later
	 * marks the entity dead. Otherwise the death event fires with the vehicle's drops, every seat
	 * is zeroed and killed with the same source, the seat list is emptied, and main is cleared.
	 */
	@Override
	public void die(DamageSource source) {
		if (!(this.main == null || !getCustom().isMain() || this.owner == null || this.dead) && !this.getBukkitEntity().hasMetadata("despawnTest")) {
			if (GarageManager.store(this.owner, "death", getCustom(), new GarageManager.GarageCallback() {

				@Override
				public void call() { EntityVehicle.this.dead = true; }
				
			})) return;
		}
		CraftEventFactory.callEntityDeathEvent(this, EntityCommon.getDrops(getCustom()));
		for (CustomArmorStand p : this.passengers) {
			if (p == null) continue;
			p.getHandle().setHealth(0);
			if (source == null) p.getHandle().die();
			else p.getHandle().die(source);
		}
		this.passengers.clear();
		// With main null, any later m() or g() call on this instance marks it dead and returns at
		// once.
		this.main = null;
		if (source == null) super.die();
		else super.die(source);
	}
	
	/**
	 * A null source takes the superclass's no-argument die() at the end of die(DamageSource).
	 */
	@Override
	public void die() { die(null); }
	
	/**
	 * Field "as" of Entity, looked up once and passed to EntityCommon.p() for each living entity
	 * in water.
	 */
	private static final NMSu.RefField vehicleField = NMSu.getRefClass(Entity.class).getField("as");
	long lastOccupiedTick;
	
	/**
	 * For a living entity in water, a true result from EntityCommon.p() skips the superclass
	 * handling altogether.
	 */
	@Override
	public void p(Entity entity) {
		if (entity instanceof EntityLiving && entity.a(Material.WATER) && EntityCommon.p(getCustom(), (LivingEntity) entity.getBukkitEntity(), vehicleField)) return;
		super.p(entity);
	}
	
	/**
	 * A custom name comes first; without one the car config's name is used, defaulting to
	 * "Vehicle", and null is returned when there is no car config.
	 */
	public String getName() {
		if (this.hasCustomName()) return this.getCustomName();
		return getCustom().getCarConfig() == null ? null : getCustom().getCarConfig().getString("name", "Vehicle");
	}
	
	/**
	 * Set by a() when parts or a file came from NBT; m() clears it after the first reload made
	 * while main and valid.
	 */
	protected boolean waitForValidation;
	protected boolean despawning;
	/**
	 * Display instances are invulnerable, skip the nearby-entity sweep and fuel update, and never
	 * show health.
	 */
	protected boolean display;
	/**
	 * Integer.MIN_VALUE is the "unset" value that b() refuses to save.
	 */
	protected int data = Integer.MIN_VALUE;
	
	/**
	 * Main vehicle of this instance; g() and m() treat it being null or dead as the signal to mark
	 * this instance dead.
	 */
	protected EntityVehicle main;
	protected int seatNumber = 0;
	/**
	 * Its iterator goes to EntityCommon.updateDocking() each tick, and the result decides
	 * ownControl.
	 */
	private Map<Integer, CustomVehicle.DockingInfo> dockedPorts = new HashMap<>();
	/**
	 * Seat wrappers for the main vehicle; entries may be null, and every loop here skips them.
	 */
	protected List<CustomArmorStand> passengers = new ArrayList<>();
	/**
	 * lastStatus keeps the previous tick's value so slowDown() can tell when the vehicle drops
	 * from the air into water.
	 */
	private EntityCommon.EnumStatus generalStatus;
	private EntityCommon.EnumStatus lastStatus;
	/**
	 * Tick of main's ticksLived until which fuel lasts; solar charging in m() pushes it forward.
	 */
	private int fuelBurnout;
	/**
	 * Friction from the last getStatus() that returned ON_LAND; slowDown() uses it as the ground
	 * friction.
	 */
	private float feltFriction;
	/**
	 * Water surface height found by the scans and used by slowDown() for buoyancy.
	 */
	private double highestSourceY;
	/**
	 * Stretches the layer range that floatPos() scans; slowDown() zeroes it when the vehicle lands
	 * in water.
	 */
	private double yMotion;
	/**
	 * [speed multiplier, ticks left]; g() counts the ticks down and puts the multiplier back to 1
	 * once they run out.
	 */
	private double[] boost = new double[]{1, 0};
	
	@SuppressWarnings("deprecation")
	private boolean jumpPressed = false;
	
	/**
	 * Main tick at which the sprint action last fired; Integer.MIN_VALUE means it never has.
	 */
	private int sprintDelay = Integer.MIN_VALUE;
	
	/**
	 * While the rider sprints, runs this seat's control action once the summed cooldown has
	 * passed. Example: cooldown 20 and last firing at tick 100 means the next can fire from tick
	 * 120. A cancelled event puts back the old timestamp so the next tick can try again. An action
	 * string that fromString() does not know skips the event and goes straight to doActions().
	 */
	private void doSprintFunctions(EntityPlayer who) {
		if (!who.isSprinting()) return;
		int oldTime = this.sprintDelay;
		int fire;
		if ((fire = AddonManager.combine(getCustom(), "seats.control.seat" + getCustom().getSeat() + ".cooldown", 0, 0, AddonManager.SUM_C).intValue()) < 0 && this.sprintDelay != Integer.MIN_VALUE) return; // a negative cooldown fires only once
		if (this.sprintDelay == Integer.MIN_VALUE || this.main.ticksLived - this.sprintDelay >= fire) {
			this.sprintDelay = this.main.ticksLived;
			String action = AddonManager.combine(getCustom(), "seats.control.seat" + getCustom().getSeat() + ".action", "", "", AddonManager.STR_C);
			PlayerUseVehicleActionEvent.EnumVehicleAction cmd = PlayerUseVehicleActionEvent.EnumVehicleAction.fromString(action);
			if (cmd != null) {
				PlayerUseVehicleActionEvent event = new PlayerUseVehicleActionEvent(who.getBukkitEntity(), getCustom(), cmd);
				Bukkit.getPluginManager().callEvent(event);
				if (event.isCancelled()) {
					this.sprintDelay = oldTime;
					return;
				}
			}
			EntityCommon.doActions(getCustom(), who.getBukkitEntity(), action, "control");
		}
	}
	
	/**
	 * Last firing tick per side: index 0 is left, index 1 is right.
	 */
	private int[] ASDelay = new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE};
	
	/**
	 * Same timing and cancel rules as the sprint action, kept separately per side and also
	 * requiring the rider to sprint; m() passes type 0 when the rider's bd is positive and 1 when
	 * it is negative.
	 */
	private void doASFunctions(EntityPlayer who, int type) {
		if (!who.isSprinting()) return;
		int oldTime = this.ASDelay[type];
		int fire;
		if ((fire = AddonManager.combine(getCustom(), "seats." + (type == 0 ? "left" : "right") + ".seat" + getCustom().getSeat() + ".cooldown", 0, 0, AddonManager.SUM_C).intValue()) < 0 && this.ASDelay[type] != Integer.MIN_VALUE) return; // a negative cooldown fires only once
		if (this.ASDelay[type] == Integer.MIN_VALUE || this.main.ticksLived - this.ASDelay[type] >= fire) {
			this.ASDelay[type] = this.main.ticksLived;
			String action = AddonManager.combine(getCustom(), "seats." + (type == 0 ? "left" : "right") + ".seat" + getCustom().getSeat() + ".action", "", "", AddonManager.STR_C);
			PlayerUseVehicleActionEvent.EnumVehicleAction cmd = PlayerUseVehicleActionEvent.EnumVehicleAction.fromString(action);
			if (cmd != null) {
				PlayerUseVehicleActionEvent event = new PlayerUseVehicleActionEvent(who.getBukkitEntity(), getCustom(), cmd);
				Bukkit.getPluginManager().callEvent(event);
				if (event.isCancelled()) {
					this.ASDelay[type] = oldTime;
					return;
				}
			}
			EntityCommon.doActions(getCustom(), who.getBukkitEntity(), action, type == 0 ? "left" : "right");
		}
	}
	
	/**
	 * Main tick of the last spacebar firing; Integer.MIN_VALUE means none yet.
	 */
	private int jumpDelay = Integer.MIN_VALUE;
	
	/**
	 * Reads the rider's jump flag through Main.nms.jump(); any exception skips the tick. Letting
	 * go clears jumpPressed. With cooldown -1: press at tick 50 fires, holding at 51 returns
	 * early, release at 52 clears the flag, press at 53 fires again. With cooldown 10, holding
	 * from tick 50 fires at 50, 60, 70. A cancelled event restores both the flag and the
	 * timestamp.
	 */
	private void doJumpFunctions(EntityPlayer who) {
		boolean oldBool = this.jumpPressed;
		int oldTime = this.jumpDelay;
		try {
			if (!Main.nms.jump().getBoolean(who)) {
				if (this.jumpPressed) this.jumpPressed = false;
				return;
			}
		} catch (Exception e) { return; }
		int fire;
		if ((fire = AddonManager.combine(getCustom(), "seats.spacebar.seat" + getCustom().getSeat() + ".cooldown", 0, 0, AddonManager.SUM_C).intValue()) < 0 && this.jumpDelay != Integer.MIN_VALUE && this.jumpPressed) return; // a negative cooldown does not repeat while held
		if (this.jumpDelay == Integer.MIN_VALUE || this.main.ticksLived - this.jumpDelay >= fire || fire < 0) {
			this.jumpDelay = this.main.ticksLived;
			this.jumpPressed = true;
			final String action = AddonManager.combine(getCustom(), "seats.spacebar.seat" + getCustom().getSeat() + ".action", "", "", AddonManager.STR_C);
			PlayerUseVehicleActionEvent.EnumVehicleAction cmd = PlayerUseVehicleActionEvent.EnumVehicleAction.fromString(action);
			if (cmd != null) {
				PlayerUseVehicleActionEvent event = new PlayerUseVehicleActionEvent(who.getBukkitEntity(), getCustom(), cmd);
				Bukkit.getPluginManager().callEvent(event);
				if (event.isCancelled()) {
					this.jumpPressed = oldBool;
					this.jumpDelay = oldTime;
					return;
				}
			}
			EntityCommon.doActions(getCustom(), who.getBukkitEntity(), action, "spacebar");
		}
	}
	
	/**
	 * Without a section, every setting is merged over the add-ons; with one, only conf[0] is read,
	 * and there "extra" defaults to 0.2 instead of 0. An unknown particle name throws
	 * IllegalArgumentException, which is caught, so nothing spawns.
	 */
	protected void playEffect(String extra, ConfigurationSection... conf) {
		// Empty extra reads "effect.type"; "hurt" reads "effect.hurt.type".
		if (!extra.isEmpty()) extra += ".";
		try {
			Particle particle = Particle.valueOf(conf.length == 0 ? AddonManager.combine(getCustom(), "effect." + extra + "type", "", "", AddonManager.STR_C) : conf[0].getString("effect." + extra + "type"));
			double x = (conf.length == 0 ? AddonManager.combine(getCustom(), "effect." + extra + "offset.x", 0, 0, AddonManager.SUM_C).doubleValue() : conf[0].getDouble("effect." + extra + "offset.x", 0));
			double z = (conf.length == 0 ? AddonManager.combine(getCustom(), "effect." + extra + "offset.z", 0, 0, AddonManager.SUM_C).doubleValue() : conf[0].getDouble("effect." + extra + "offset.z", 0));
			double y = (conf.length == 0 ? AddonManager.combine(getCustom(), "effect." + extra + "offset.y", 0, 0, AddonManager.SUM_C).doubleValue() : conf[0].getDouble("effect." + extra + "offset.y", 0));
			// 0.017453292 turns degrees into radians and 1.5707964 is a quarter turn, so the x
			// offset is turned sideways to the yaw and the z offset along it.
			Vec3D a1 = (new Vec3D(x, 0, 0)).b(-this.yaw * 0.017453292F - 1.5707964F);
			Vec3D a2 = (new Vec3D(z, 0, 0)).b(-this.yaw * 0.017453292F);
			// The height offset is scaled by 1 - sin(pitch), unless either sign test on the turned
			// offset is positive, which drops the scaling. Example: pitch 30° and y 2 give a
			// height of 1.0.
			float off = MathHelper.sin(this.pitch * 0.017453292F);
			if (MathHelper.sin(this.yaw * 0.017453292F) * (a1.x + a2.x) > 0 || MathHelper.sin(this.yaw * 0.017453292F - 1.5707964F) * (a1.z + a2.z) > 0) off = 0;
			try {
				this.getBukkitEntity().getWorld().spawnParticle(particle, this.locX + a1.x + a2.x, this.locY + y * (1 - off), this.locZ + a1.z + a2.z, conf.length == 0 ? AddonManager.combine(getCustom(), "effect." + extra + "amount", 0, 0, AddonManager.SUM_C).intValue() : conf[0].getInt("effect." + extra + "amount"), 0d, 0d, 0d, conf.length == 0 ? AddonManager.combine(getCustom(), "effect." + extra + "extra", 0, 0, AddonManager.SUM_C).doubleValue() : conf[0].getDouble("effect." + extra + "extra", 0.2), conf.length == 0 ? AddonManager.combine(getCustom(), "effect." + extra + "data", 0, 0, AddonManager.SUM_C).doubleValue() : conf[0].get("effect." + extra + "data"));
			} catch (Exception e) { // retry without particle data
				this.getBukkitEntity().getWorld().spawnParticle(particle, this.locX + a1.x + a2.x, this.locY + y * (1 - off), this.locZ + a1.z + a2.z, conf.length == 0 ? AddonManager.combine(getCustom(), "effect." + extra + "amount", 0, 0, AddonManager.SUM_C).intValue() : conf[0].getInt("effect." + extra + "amount"), 0d, 0d, 0d, conf.length == 0 ? AddonManager.combine(getCustom(), "effect." + extra + "extra", 0, 0, AddonManager.SUM_C).doubleValue() : conf[0].getDouble("effect." + extra + "extra", 0.2));
			}
		} catch (IllegalArgumentException e) {} // invalid particle
    }
	
	/**
	 * Does nothing for a detached seat beyond marking it dead. The vehicle counts as fuelled while
	 * burn time remains or when EntityCommon.refuel() returns false; only a true refuel result
	 * with no burn time left marks it unfuelled and stops here.
	 */
	public void g(float strafe, float forward) {
		if (this.main == null || this.main.dead) {
			this.dead = true;
			return;
		} else if (this.main.fuelBurnout > this.main.ticksLived || !EntityCommon.refuel(getCustom(), null)) this.main.fuelled = true;
		else {
			this.main.fuelled = false;
			return;
		}
		// The drive sound plays while squared speed is at least 0.01 (0.1 blocks per tick), every
		// frequency ticks per part, with the default 20 and a floor of 1.
		if (getCustom().isMain() && this.motX * this.motX + this.motY * this.motY + this.motZ * this.motZ >= 0.01D) {
			for (EnumCarPart part : EnumCarPart.values()) {
				FileConfiguration conf = getCustom().getConfig(part);
				if (this.fuelled && conf.isSet("sound.drive.sound") && this.ticksLived % Math.max(1, conf.getInt("sound.drive.frequency", 20)) == 0) EntityCommon.playSound(getCustom(), conf.getString("sound.drive.sound"));
			}
        }
		// Only a living rider can steer; docking or a seat without steering control also stops
		// input here.
		if (this.bt() == null || !(this.bt() instanceof EntityLiving)) return;
		if (!this.main.ownControl || !getCustom().hasControlOfSteering(getCustom().getSeat())) return;
		// In WASD mode, strafe input turns the vehicle through turnWasd() instead of turn() plus a
		// sideways push.
		boolean wasd = AddonManager.combine(getCustom(), "move.strafe.as_wasd", false, false, AddonManager.OR_C);
		if (!wasd) EntityCommon.turn(getCustom());
		this.main.P = AddonManager.combine(getCustom(), "move.climb", 0.0, 0.0, AddonManager.SUM_C).floatValue();
		EntityLiving p = (EntityLiving) this.bt();
		float f1 = MathHelper.cos(this.main.yaw * 0.017453292F);
		int isNorm = AddonManager.combine(getCustom(), "move.normal.reverse_directions", false, false, AddonManager.OR_C) ? -1 : 1;
		int isVert = AddonManager.combine(getCustom(), "move.vertical.reverse_directions", false, false, AddonManager.OR_C) ? -1 : 1;
		double y0 = AddonManager.combine(getCustom(), "move.normal.max_acceleration", 0.0, 0.0, AddonManager.SUM_C).doubleValue();
		double st0 = AddonManager.combine(getCustom(), "move.strafe.max_acceleration", 0.0, 0.0, AddonManager.SUM_C).doubleValue();
		// The backwards multiplier applies only when the rider's be is negative; boost then scales
		// both accelerations.
		if (p.be < 0) y0 *= AddonManager.combine(getCustom(), "move.multipliers.backwards", 1.0, 1.0, AddonManager.MULT_C).doubleValue();
		y0 *= this.main.boost[0];
		st0 *= this.main.boost[0];
		// Example: boost {2, 3} doubles acceleration for the next three calls, then the multiplier
		// goes back to 1.
		if (this.main.boost[1] > 0) this.main.boost[1]--;
		else this.main.boost[0] = 1;
		String mult = "";
		switch (this.main.generalStatus) {
			case IN_AIR:
				mult = "in_air";
				break;
			case IN_WATER:
				mult = "in_water";
				break;
			case ON_LAND:
				mult = "on_land";
				break;
			case UNDER_FLOWING_WATER:
			case UNDER_WATER:
				mult = "underwater";
				break;
			default:
		}
		// Status picks the multiplier key, so a vehicle in water reads move.multipliers.in_water.
		y0 *= AddonManager.combine(getCustom(), "move.multipliers." + mult, 1.0, 1.0, AddonManager.MULT_C).doubleValue();
		st0 *= AddonManager.combine(getCustom(), "move.multipliers." + mult, 1.0, 1.0, AddonManager.MULT_C).doubleValue();
		float f3 = MathHelper.sin(this.main.pitch * 0.017453292F);
		float f2 = MathHelper.sin(-this.yaw * 0.017453292F);
		// Example without VTOL: yaw 90°, pitch 0, be 1, y0 0.1 give motX -0.1 and motZ 0, so a yaw
		// of 90° drives towards negative X.
		if (!this.main.vtol) {
			this.main.motX += (double) (isNorm * MathHelper.sin(-this.main.yaw * 0.017453292F) * p.be * y0);
	    	this.main.motY -= f3 * p.be * y0 * isVert;
	    	this.main.motZ += (double) (isNorm * f1 * p.be * y0);
	    } else if (p.be != 0) {
	    	double ui = Math.copySign(AddonManager.combine(getCustom(), "move.vertical.max_acceleration", 0.0, 0.0, AddonManager.SUM_C).doubleValue(), p.be) * AddonManager.combine(getCustom(), "move.fly_multipliers." + mult, 1.0, 1.0, AddonManager.MULT_C).doubleValue();
	    	float f4 = MathHelper.cos(this.pitch * 0.017453292F);
	    	this.main.motY += (double) (f4 * ui);
	    	this.main.motX += (double) (f2 * f3 * ui);
	    	this.main.motZ += (double) (f1 * f3 * ui);
	    }
		// Without WASD mode, the rider's bd pushes the vehicle sideways to the heading and,
		// through pitch, vertically.
		if (AddonManager.combine(getCustom(), "move.strafe.enabled", false, false, AddonManager.OR_C)) {
			int isStra = AddonManager.combine(getCustom(), "move.strafe.reverse_directions", false, false, AddonManager.OR_C) ? -1 : 1;
			if (!wasd) {
				this.main.motZ -= (double) (isStra * f2 * p.bd * st0);
				this.main.motY -= f3 * p.bd * st0 * isVert;
				this.main.motX += (double) (isStra * f1 * p.bd * st0);
			} else EntityCommon.turnWasd(getCustom(), isStra * st0 * p.bd);
		}
	}
	
	/**
	 * Checks in priority order: fully covered by water (surface taken from the box's e), then
	 * floating, then land, then air. With no supporting block, getFriction() divides 0 by 0; the
	 * NaN fails the > 0 test, giving IN_AIR.
	 */
	private EntityCommon.EnumStatus getStatus() {
		EntityCommon.EnumStatus status = this.getPositionStatus();
		if (status != null) {
			this.highestSourceY = this.getBoundingBox().e;
			return status;
		} else if (this.shouldFloatUp()) return EntityCommon.EnumStatus.IN_WATER;
		float friction = this.getFriction();
		if (friction > 0.0F) {
			this.feltFriction = friction;
			return EntityCommon.EnumStatus.ON_LAND;
		} else return EntityCommon.EnumStatus.IN_AIR;
	}
	
	/**
	 * Full height 1.0 when the level's low three bits are 0 and water lies directly above;
	 * otherwise 1 minus BlockFluids.e(level).
	 */
	private static float getFluidHeight(IBlockData iblockdata, IBlockAccess iblockaccess, BlockPosition blockposition) {
		int i = iblockdata.get(BlockFluids.LEVEL);
        return (i & 7) == 0 && iblockaccess.getType(blockposition.up()).getMaterial() == Material.WATER ? 1.0F : 1.0F - BlockFluids.e(i);
    }
	
	/**
	 * Scans layers from floor(e) up to, but not including, MathHelper.f(e - yMotion), taking the
	 * highest water height in each layer. The first layer whose water is below a full block gives
	 * its Y plus that height, for example 64 + 0.875 = 64.875. If every layer is full, or the
	 * range is empty, it returns maxY + 1.
	 */
	private float floatPos() {
		AxisAlignedBB axisalignedbb = this.getBoundingBox();
		int minX = MathHelper.floor(axisalignedbb.a);
		int maxX = MathHelper.f(axisalignedbb.d);
		int minY = MathHelper.floor(axisalignedbb.e);
		int maxY = MathHelper.f(axisalignedbb.e - this.yMotion);
		int minZ = MathHelper.floor(axisalignedbb.c);
		int maxZ = MathHelper.f(axisalignedbb.f);
		BlockPosition.PooledBlockPosition blockposition$pooledblockposition = BlockPosition.PooledBlockPosition.s();
		try {
			for (int j2 = minY; j2 < maxY; ++j2) {
				float f = 0.0F;
				for (int k2 = minX; k2 < maxX; ++k2) {
					for (int l2 = minZ; l2 < maxZ; ++l2) {
						blockposition$pooledblockposition.f(k2, j2, l2);
						IBlockData iblockdata = this.world.getType(blockposition$pooledblockposition);
						if (iblockdata.getMaterial() == Material.WATER) f = Math.max(f, getFluidHeight(iblockdata, this.world, blockposition$pooledblockposition));
						if (f >= 1.0F) break;
					}
					if (f >= 1.0F) break;
				}
				if (f < 1.0F) return (float) blockposition$pooledblockposition.getY() + f;
			}
		} finally {
			// t() runs in finally, so it also runs after the early return inside the loop.
			blockposition$pooledblockposition.t();
		}
		return (float) (maxY + 1);
	}
	
	/**
	 * Averages the frictionFactor of every block whose collision boxes, gathered by
	 * iblockdata.a(), meet a 0.001-thick slab at the box's b. The scan reaches one block past the
	 * box, skips the four corner columns and the end layers of edge columns. Example: two touching
	 * blocks with 0.6 and 0.98 give 0.79.
	 */
	private float getFriction() {
		AxisAlignedBB axisalignedbb = this.getBoundingBox();
		AxisAlignedBB axisalignedbb1 = new AxisAlignedBB(axisalignedbb.a, axisalignedbb.b - 0.001D, axisalignedbb.c, axisalignedbb.d, axisalignedbb.b, axisalignedbb.f);
		int minX = MathHelper.floor(axisalignedbb.a) - 1;
		int maxX = MathHelper.f(axisalignedbb.d) + 1;
		int minY = MathHelper.floor(axisalignedbb.b) - 1;
		int maxY = MathHelper.f(axisalignedbb.e) + 1;
		int minZ = MathHelper.floor(axisalignedbb.c) - 1;
		int maxZ = MathHelper.f(axisalignedbb.f) + 1;
		List<AxisAlignedBB> list = Lists.newArrayList();
		float f = 0.0F;
		int k2 = 0;
		BlockPosition.PooledBlockPosition blockposition$pooledblockposition = BlockPosition.PooledBlockPosition.s();
		try {
			for (int l2 = minX; l2 < maxX; ++l2) {
				for (int i3 = minZ; i3 < maxZ; ++i3) {
					// j3 counts how many edges of the scan area this column lies on; 2 means a
					// corner.
					int j3 = (l2 == minX || l2 == maxX - 1 ? 1 : 0) + (i3 == minZ || i3 == maxZ - 1 ? 1 : 0);
					if (j3 != 2) {
						for (int k3 = minY; k3 < maxY; ++k3) {
							if (j3 > 0 && (k3 == minY || k3 == maxY - 1)) continue;
							blockposition$pooledblockposition.f(l2, k3, i3);
							IBlockData iblockdata = this.world.getType(blockposition$pooledblockposition);
							iblockdata.a(this.world, blockposition$pooledblockposition, axisalignedbb1, list, this);
							if (!list.isEmpty()) {
								f += iblockdata.getBlock().frictionFactor;
								++k2;
							}
							list.clear();
						}
					}
				}
			}
		} finally {
			blockposition$pooledblockposition.t();
		}
		return f / k2;
	}
	
	/**
	 * Looks at the layer at the box's b, records the highest water surface in highestSourceY and
	 * reports whether b sits below any surface. Example: water at block 63 with height 0.875 has
	 * its surface at 63.875, so b = 63.5 floats and b = 63.9 does not. highestSourceY starts at
	 * Double.MIN_VALUE, which is a tiny positive number.
	 */
	private boolean shouldFloatUp() {
		AxisAlignedBB axisalignedbb = this.getBoundingBox();
		int minX = MathHelper.floor(axisalignedbb.a);
		int maxX = MathHelper.f(axisalignedbb.d);
		int minY = MathHelper.floor(axisalignedbb.b);
		int maxY = MathHelper.f(axisalignedbb.b + 0.001D);
		int minZ = MathHelper.floor(axisalignedbb.c);
		int maxZ = MathHelper.f(axisalignedbb.f);
		boolean floatUp = false;
		this.highestSourceY = Double.MIN_VALUE;
		BlockPosition.PooledBlockPosition blockposition$pooledblockposition = BlockPosition.PooledBlockPosition.s();
		try {
			for (int j1 = minX; j1 < maxX; ++j1) {
				for (int k1 = minY; k1 < maxY; ++k1) {
					for (int l1 = minZ; l1 < maxZ; ++l1) {
						blockposition$pooledblockposition.f(j1, k1, l1);
						IBlockData iblockdata = this.world.getType(blockposition$pooledblockposition);
						if (iblockdata.getMaterial() == Material.WATER) {
							float waterHeight = (float) blockposition$pooledblockposition.getY() + getFluidHeight(iblockdata, this.world, blockposition$pooledblockposition);
							this.highestSourceY = Math.max(waterHeight, this.highestSourceY);
							floatUp |= axisalignedbb.b < waterHeight;
						}
					}
				}
			}
		} finally {
			blockposition$pooledblockposition.t();
		}
		return floatUp;
	}
	
	/**
	 * Tests the point 0.001 above the box's e against the water surfaces: a flowing block, whose
	 * LEVEL is not 0, returns at once; source water gives UNDER_WATER; no water gives null.
	 */
	@Nullable
	private EntityCommon.EnumStatus getPositionStatus() {
		AxisAlignedBB axisalignedbb = this.getBoundingBox();
		double d0 = axisalignedbb.e + 0.001D;
		int minX = MathHelper.floor(axisalignedbb.a);
		int maxX = MathHelper.f(axisalignedbb.d);
		int minY = MathHelper.floor(axisalignedbb.e);
		int maxY = MathHelper.f(d0);
		int minZ = MathHelper.floor(axisalignedbb.c);
		int maxZ = MathHelper.f(axisalignedbb.f);
		boolean underWater = false;
		BlockPosition.PooledBlockPosition blockposition$pooledblockposition = BlockPosition.PooledBlockPosition.s();
		try {
			for (int l2 = minX; l2 < maxX; ++l2) {
				for (int i3 = minY; i3 < maxY; ++i3) {
					for (int j3 = minZ; j3 < maxZ; ++j3) {
						blockposition$pooledblockposition.f(l2, i3, j3);
						IBlockData iblockdata = this.world.getType(blockposition$pooledblockposition);
						if (iblockdata.getMaterial() == Material.WATER && d0 < (double) ((float) blockposition$pooledblockposition.getY() + getFluidHeight(iblockdata, this.world, blockposition$pooledblockposition))) {
							if (iblockdata.get(BlockFluids.LEVEL) != 0) return EntityCommon.EnumStatus.UNDER_FLOWING_WATER;
							underWater = true;
						}
					}
				}
			}
		} finally {
			blockposition$pooledblockposition.t();
		}
		return underWater ? EntityCommon.EnumStatus.UNDER_WATER : null;
	}
	
	/**
	 * Any add-on turning on use_custom makes gravity the summed custom value; otherwise about
	 * -0.04 per tick. hasGravity() is false only when that value is exactly 0.
	 */
	private double gravity() {
		if (AddonManager.combine(getCustom(), "move.gravity.use_custom", false, false, AddonManager.OR_C)) return AddonManager.combine(getCustom(), "move.gravity.custom", 0.0, 0.0, AddonManager.SUM_C).doubleValue();
		else return -0.03999999910593033d;
	}
	
	public boolean hasGravity() { return this.gravity() != 0; }
	
	/**
	 * Every return path closes the profiler section opened here.
	 */
	@Override
	public void m() {
		this.world.methodProfiler.a("entityCraftmotoTick");
		if (this.main == null || this.main.dead) {
			this.dead = true;
			this.world.methodProfiler.b();
			return;
		}
		// Motion before this tick's physics, compared afterwards to catch speed threshold
		// crossings.
		double x = this.motX, y = this.motY, z = this.motZ;
		// The reload waits until main and valid, and loadLater() waits for it, so inventories are
		// filled only after the parts have been reloaded.
		if (this.waitForValidation) {
			if (getCustom().isMain() && this.valid) {
				getCustom().reload(EnumCarPart.values());
				this.waitForValidation = false;
			}
		}
		if (this.waitForLoad != null && !this.waitForValidation) this.loadLater();
		if (getCustom().isMain()) {
			// A true result from doUnoccupied() ends main's tick before any physics runs.
			if (EntityCommon.doUnoccupied(getCustom(), this.bt() == null)) {
				this.world.methodProfiler.b();
				return;
			}
			// Status must be worked out before slowDown(), which reads both the old and the new
			// value to detect a drop into water.
			this.lastStatus = this.generalStatus;
			this.generalStatus = this.getStatus();
			super.m();
			this.slowDown();
			this.move(this.motX, this.motY, this.motZ);
			if (this.main == null) { // it died while moving: the fall or a collision killed it
				this.world.methodProfiler.b();
				return;
			}
			// Compares squared speeds before and after the move, and reloads every part when a
			// threshold is crossed.
			if (Utils.crossesSpeedThresholds(getCustom(), x * x + y * y + z * z, this.motX * this.motX + this.motY * this.motY + this.motZ * this.motZ)) getCustom().reload(EnumCarPart.values());
		} else super.m();
		checkBlockCollisions();
		if (!this.display) {
			// The box is grown 0.2 sideways and shrunk 0.01 vertically; main, this seat's rider,
			// seats of the same vehicle and anyone riding it are left out.
			for (Entity entity : this.world.a(this, this.getBoundingBox().grow(0.20000000298023224D, -0.009999999776482582D, 0.20000000298023224D), IEntitySelector.a(this))) {
				if (!this.main.equals(entity) && !entity.equals(this.bt()) && !(entity instanceof EntityVehicle && this.main.passengers.contains(((EntityVehicle) entity).getCustom())) && !hasPassenger(entity.getBukkitEntity())) {
					// An empty seat whose config allows picking up players or mobs seats the
					// touching entity instead of hitting it.
					if (this.bt() == null && AddonManager.combine(getCustom(), "seats.pickup_" + (entity instanceof EntityPlayer ? "players" : "mobs") + ".seat" + getCustom().getSeat(), false, false, AddonManager.OR_C)) this.getBukkitEntity().setPassenger(entity.getBukkitEntity());
					else {
						// Ramming needs main's squared speed above 0.16, that is over 0.4 blocks
						// per tick; the damage is credited to main's rider when there is one.
						if (this.main.motX * this.main.motX + this.main.motY * this.main.motY + this.main.motZ * this.main.motZ > 0.16D) {
							float f = AddonManager.combine(getCustom(), "damage", 1, 0, AddonManager.SUM_C).floatValue();
							if (this.main.bt() instanceof EntityPlayer) entity.damageEntity(DamageSource.playerAttack((EntityPlayer) this.main.bt()), f);
							else if (this.main.bt() instanceof EntityLiving) entity.damageEntity(DamageSource.mobAttack((EntityLiving) this.main.bt()), f);
							else entity.damageEntity(DamageSource.GENERIC, f);
						}
						// main is checked again before the collision push, after the damage call
						// above.
						if (this.main != null && AddonManager.combine(getCustom(), "move.collide_with_mobs", false, false, AddonManager.OR_C)) this.main.collide(entity);
					}
				}
			}
			EntityCommon.fuelUpdate(getCustom());
		}
		// Rider input is read every tick, jump first, then sprint, then the side action when the
		// rider's bd is not zero.
		if (this.bt() instanceof EntityPlayer) {
			doJumpFunctions((EntityPlayer) this.bt());
			doSprintFunctions((EntityPlayer) this.bt());
			if (((EntityPlayer) this.bt()).bd != 0) doASFunctions((EntityPlayer) this.bt(), ((EntityPlayer) this.bt()).bd > 0 ? 0 : 1);
		}
		if (getCustom().isMain()) {
			// Example: burn_time 200 and rate 5 add ceil(10) = 10 ticks, capped at ticksLived +
			// 200; burnout 1000 at tick 900 becomes 1010, and burnout 1095 becomes 1100.
			if (AddonManager.combine(getCustom(), "fuel.solar_panels.enabled", false, false, AddonManager.OR_C) && this.getWorld().getLightLevel(new BlockPosition(this.locX, this.locY, this.locZ)) >= AddonManager.combine(getCustom(), "fuel.solar_panels.light", 0, 0, AddonManager.SUM_C).intValue()) {
				int time = AddonManager.combine(getCustom(), "fuel.burn_time", 0, 0, AddonManager.SUM_C).intValue();
				int add = (int) Math.ceil(time * AddonManager.combine(getCustom(), "fuel.solar_panels.rate", 0, 0, AddonManager.SUM_C).doubleValue() / 100d);
				this.main.fuelBurnout = Math.min(this.main.ticksLived + time, this.main.fuelBurnout + add);
			}
			this.ownControl = EntityCommon.updateDocking(getCustom(), this.dockedPorts.entrySet().iterator());
			for (CustomArmorStand ent : this.passengers) updatePassenger(ent);
			// Each part regains regen_speed per tick up to its shield.health, and the HELMET slot
			// also writes back into entity health. The bar shows the sum over the maximum, for
			// example (15 + 10) / (20 + 10) ≈ 0.83.
			float health = 0, max = 0;
			for (int i = 0; i < this.customPartHealths.length; i++) {
				FileConfiguration conf = getCustom().getConfig(EnumCarPart.fromOrdinal(i));
				max += conf.getDouble("shield.health", 0);
				if (this.customPartHealths[i] < conf.getDouble("shield.health", 0)) {
					this.customPartHealths[i] += (float) conf.getDouble("shield.regen_speed", 0);
					this.customPartHealths[i] = Math.min(this.customPartHealths[i], (float) conf.getDouble("shield.health"));
					if (!this.dead && this.getHealth() > 0 && i == EnumCarPart.HELMET.ordinal()) this.setHealth(this.customPartHealths[i]);
				}
				health += this.customPartHealths[i];
			}
			if (!this.display && max > 0 && AddonManager.combine(getCustom(), "appearance.show_health", false, false, AddonManager.OR_C)) EntityCommon.healthUpdate(getCustom(), health / max);
			// Idle sound, regular effect and hurt effect all run only while the global
			// display.rotate_speed is non-zero.
			if (Main.instance.getConfig().getDouble("display.rotate_speed", 0.01D) != 0D) {
				for (EnumCarPart part : EnumCarPart.values()) {
					FileConfiguration conf = getCustom().getConfig(part);
					// The idle sound needs main nearly stopped, with squared speed under 0.01.
					if (this.fuelled && conf.isSet("sound.idle.sound") && this.ticksLived % Math.max(1, conf.getInt("sound.idle.frequency", 20)) == 0 && this.main.motX * this.main.motX + this.main.motY * this.main.motY + this.main.motZ * this.main.motZ < 0.01D) EntityCommon.playSound(getCustom(), conf.getString("sound.idle.sound"));
					if (this.fuelled && conf.isSet("effect.type") && this.ticksLived % Math.max(1, conf.getInt("effect.frequency", 20)) == 0) playEffect("", conf);
					// The particle count is amount_multiplier divided by health and is drawn only
					// between 1 and 999. Example: multiplier 50 at health 10 gives 5; at health
					// 0.04 it gives 1250 and nothing is drawn.
					if (conf.isSet("effect.hurt.type") && this.getHealth() > 0 && this.getHealth() <= conf.getDouble("effect.hurt.health_cutoff") && this.ticksLived % Math.max(1, conf.getInt("effect.hurt.frequency", 20)) == 0) {
						try {
							Particle particle = Particle.valueOf(conf.getString("effect.hurt.type"));
							double xd = conf.getDouble("effect.hurt.offset.x", 0);
							double zd = conf.getDouble("effect.hurt.offset.z", 0);
							double yd = conf.getDouble("effect.hurt.offset.y", 0);
							Vec3D a1 = (new Vec3D(xd, 0, 0)).b(-this.yaw * 0.017453292F - 1.5707964F);
							Vec3D a2 = (new Vec3D(zd, 0, 0)).b(-this.yaw * 0.017453292F);
							float off = MathHelper.sin(this.pitch * 0.017453292F);
							if (MathHelper.sin(this.yaw * 0.017453292F) * (a1.x + a2.x) > 0 || MathHelper.sin(this.yaw * 0.017453292F - 1.5707964F) * (a1.z + a2.z) > 0) off = 0;
							int amount = (int) (conf.getDouble("effect.hurt.amount_multiplier") / this.getHealth());
							if (amount < 1000 && amount > 0) {
								try {
									this.getBukkitEntity().getWorld().spawnParticle(particle, this.locX + a1.x + a2.x, this.locY + yd * (1 - off), this.locZ + a1.z + a2.z, amount, 0d, 0d, 0d, conf.getDouble("effect.hurt.extra", 0.2), conf.get("effect.hurt.data"));
								} catch (Exception e) { // retry without particle data
									this.getBukkitEntity().getWorld().spawnParticle(particle, this.locX + a1.x + a2.x, this.locY + yd * (1 - off), this.locZ + a1.z + a2.z, amount, 0d, 0d, 0d, conf.getDouble("effect.hurt.extra", 0.2));
								}
							}
						} catch (IllegalArgumentException e) {} // invalid particle
					}
				}
			}
		}
		this.world.methodProfiler.b();
	}
	
	protected boolean q(Entity entity) { // only accepts a rider while empty
		return this.bt() == null;
	}
	
	/**
	 * Seat -1 is passed on to EntityCommon.updatePassenger().
	 */
	public void updatePassenger(CustomArmorStand passenger) { updatePassenger(passenger, -1); }
	
	/**
	 * A detached instance returns three zeros instead of asking EntityCommon.
	 */
	public double[] getLocationOf(int seat, CustomArmorStand passenger, int index) {
		if (this.main == null) return new double[3];
		return EntityCommon.getLocationOf(getCustom(), seat, index, this.main.ay(), passenger.getHandle().ax());
	}
	
	public void updatePassenger(CustomArmorStand passenger, int seat) { EntityCommon.updatePassenger(getCustom(), passenger, seat); }
	
	/**
	 * Starts from gravity, then chooses friction and buoyancy from the status. Dropping from the
	 * air into water snaps the vehicle to floatPos() minus the float offset plus 0.101, zeroes
	 * vertical motion and forces IN_WATER. Example with the 1.25 offset: surface 64.875 gives Y
	 * 63.726. The 0.05 friction is used only in that landing case.
	 */
	private void slowDown() {
		double toMove = this.gravity();
		double buoyancy = 0d;
		float waterLevel = AddonManager.combine(getCustom(), "move.float.offset", 1.25f, 0f, AddonManager.SUM_C).floatValue();
		float friction = 0.05f;
		if (this.lastStatus == EntityCommon.EnumStatus.IN_AIR && this.generalStatus != EntityCommon.EnumStatus.IN_AIR && this.generalStatus != EntityCommon.EnumStatus.ON_LAND) {
			this.highestSourceY = this.getBoundingBox().b + waterLevel;
			this.setPosition(this.locX, this.floatPos() - waterLevel + 0.101d, this.locZ);
			this.motY = 0d;
			this.yMotion = 0d;
			this.generalStatus = EntityCommon.EnumStatus.IN_WATER;
		} else switch (this.generalStatus) {
			case IN_AIR:
				friction = AddonManager.combine(getCustom(), "move.friction.in_air", 0.0, 0.0, AddonManager.SUM_C).floatValue();
				break;
			case IN_WATER:
				// Buoyancy is the depth below the surface divided by the float offset, so about 1
				// when the box's b sits one offset below the surface.
				if (AddonManager.combine(getCustom(), "move.float.enabled", false, false, AddonManager.OR_C)) buoyancy = (this.highestSourceY - this.getBoundingBox().b) / waterLevel;
				friction = AddonManager.combine(getCustom(), "move.friction.in_water", 0.0, 0.0, AddonManager.SUM_C).floatValue();
				break;
			case ON_LAND:
				friction = this.feltFriction;
				// The halved value is stored after use; getStatus() replaces feltFriction whenever
				// it returns ON_LAND.
				if (this.bt() instanceof EntityHuman) this.feltFriction /= 2.0F;
				break;
			case UNDER_WATER:
				if (AddonManager.combine(getCustom(), "move.float.enabled", false, false, AddonManager.OR_C)) buoyancy = 0.009999999776482582D;
				friction = AddonManager.combine(getCustom(), "move.friction.underwater", 0.0, 0.0, AddonManager.SUM_C).floatValue();
				break;
			case UNDER_FLOWING_WATER:
				// Flowing water replaces gravity with a small fixed sink.
				toMove = -0.0007D;
				friction = AddonManager.combine(getCustom(), "move.friction.underwater", 0.0, 0.0, AddonManager.SUM_C).floatValue();
		}
		this.motX *= (double) friction;
		this.motZ *= (double) friction;
		this.motY += toMove;
		// Example: buoyancy 1 adds about 0.0615 to motY before the 0.75 damping; pitch is then
		// eased towards 0 by a step of pitch divided by max(1, 1/motY).
		if (buoyancy > 0.0D) {
			this.motY += buoyancy * 0.06153846016296973D;
			this.motY *= 0.75D;
			this.pitch += -this.pitch / Math.max(1.0d, 1 / this.motY);
			this.setHeadPose(new Vector3f(this.pitch, 0.0f, 0.0f));
			this.setYawPitch(this.yaw, this.pitch);
		}
	}
	
	@Nullable
	public Entity bt() {
		// Returns the first entry of bu(), or null when that list is empty; the rest of this class
		// uses it as the single rider.
		List<Entity> list = this.bu();
		return list.isEmpty() ? null : list.get(0);
	}
}
