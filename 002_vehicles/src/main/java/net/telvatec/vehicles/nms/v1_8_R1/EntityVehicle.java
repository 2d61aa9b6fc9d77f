/*
 * Builds a vehicle out of armor-stand entities. One main stand, for which getCustom().isMain() is
 * true, holds the seat stands in passengers, and each stand points to the main stand through main.
 * Only the main stand writes vehicle data in b. Method a reads it back, flags parts for
 * revalidation and keeps the tag in waitForLoad. s_ later reloads the parts and then calls
 * loadLater to restore seat locks and inventories. In s_, the main stand classifies its
 * surroundings with getStatus, applies friction, gravity and buoyancy in slowDown, then moves. It
 * then handles nearby entities, rider input, solar fuel, docking, seat placement, shield
 * regeneration and effects. g turns rider input into motion, and damageEntity spreads damage over
 * shielding parts before the body takes the rest.
 */
package net.telvatec.vehicles.nms.v1_8_R1;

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
import net.telvatec.vehicles.api.events.AccessoryBreakEvent;
import net.telvatec.vehicles.api.events.AccessoryTakeDamageEvent;
import net.telvatec.vehicles.api.events.PlayerUseVehicleActionEvent;
import net.telvatec.vehicles.nms.CustomVehicle;
import net.telvatec.vehicles.nms.reflect.EntityCommon;
import net.minecraft.server.v1_8_R1.AxisAlignedBB;
import net.minecraft.server.v1_8_R1.BlockFluids;
import net.minecraft.server.v1_8_R1.BlockPosition;
import net.minecraft.server.v1_8_R1.DamageSource;
import net.minecraft.server.v1_8_R1.EntityArmorStand;
import net.minecraft.server.v1_8_R1.EntityDamageSource;
import net.minecraft.server.v1_8_R1.EntityDamageSourceIndirect;
import net.minecraft.server.v1_8_R1.EntityHuman;
import net.minecraft.server.v1_8_R1.EntityLiving;
import net.minecraft.server.v1_8_R1.EntityPlayer;
import net.minecraft.server.v1_8_R1.IBlockAccess;
import net.minecraft.server.v1_8_R1.IBlockData;
import net.minecraft.server.v1_8_R1.Material;
import net.minecraft.server.v1_8_R1.MathHelper;
import net.minecraft.server.v1_8_R1.NBTTagCompound;
import net.minecraft.server.v1_8_R1.NBTTagList;
import net.minecraft.server.v1_8_R1.Vec3D;
import net.minecraft.server.v1_8_R1.Vector3f;
import net.minecraft.server.v1_8_R1.World;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.craftbukkit.v1_8_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_8_R1.event.CraftEventFactory;
import org.bukkit.craftbukkit.v1_8_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class EntityVehicle extends EntityArmorStand {
	/**
	 * Vehicle file name, saved as CustomFile; reading it back in a sets waitForValidation so s_
	 * reloads the parts.
	 */
	public String file;
	/**
	 * Six slots indexed by EnumCarPart ordinal, saved as Custom plus the part name; null slots are
	 * not written.
	 */
	public String[] customParts = new String[6];
	/**
	 * Shield health per part, same indexing; the HELMET slot mirrors body health, since
	 * damageEntity and the regeneration loop in s_ copy between it and getHealth(). damageEntity
	 * and s_ unbox these values, so a slot must hold a value before they read it.
	 */
	public Float[] customPartHealths = new Float[6];
	protected Inventory inventory;
	protected CrackShot.Gun gun;
	/**
	 * Filled from the GunDisplay tag in a.
	 */
	private String cachedGun;
	/**
	 * Saved as two longs; while set, die on the main stand first offers the vehicle to
	 * GarageManager.store.
	 */
	protected UUID owner;
	/**
	 * Set on the main stand by g; the idle sound, drive sound and periodic effects play only while
	 * it is true.
	 */
	private boolean fuelled;
	/**
	 * When true, g takes the vertical-thrust branch instead of pushing along yaw and pitch.
	 */
	private boolean vtol;
	/**
	 * Result of EntityCommon.updateDocking on each main-stand update; g ignores rider input while
	 * it is false.
	 */
	private boolean ownControl = true;
	/**
	 * Seat lock flag, saved as Custom<seat>Locked; the main stand uses seat 0.
	 */
	protected boolean locked;
	/**
	 * s_ and g mark this stand dead once main is null or dead; die clears it.
	 */
	protected EntityVehicle main;
	protected int seatNumber = 0;
	/**
	 * Integer.MIN_VALUE means unset; only other values are written as CustomData.
	 */
	protected int data = Integer.MIN_VALUE;
	/**
	 * Main stand's ticksLived when the jump action last fired; Integer.MIN_VALUE means never, so
	 * the first press always passes the cooldown check.
	 */
	private int jumpDelay = Integer.MIN_VALUE;
	/**
	 * Same timestamp and sentinel as jumpDelay, for the sprint action.
	 */
	private int sprintDelay = Integer.MIN_VALUE;
	protected boolean despawning;
	/**
	 * Set by a when parts or a file were read; s_ reloads all parts once and clears it, and
	 * loadLater waits for that.
	 */
	protected boolean waitForValidation;
	/**
	 * A display stand takes no damage, and s_ skips entity contact, fuel, the health bar and
	 * effects for it.
	 */
	protected boolean display;

	/**
	 * Tag kept by a until loadLater applies it to the seats; loadLater sets it back to null.
	 */
	private NBTTagCompound waitForLoad;

	/**
	 * Handed to EntityCommon.updateDocking as an iterator on each main-stand update.
	 */
	private Map<Integer, CustomVehicle.DockingInfo> dockedPorts = new HashMap<>();

	/**
	 * Seat stands of the vehicle; entries may be null and each loop here skips them. loadLater
	 * treats index i as seat i + 1.
	 */
	protected List<CustomArmorStand> passengers = new ArrayList<>();
	/**
	 * Main stand's ticksLived value at which fuel runs out; g compares against it and solar
	 * charging in s_ pushes it later.
	 */
	private int fuelBurnout;

	/**
	 * Friction average stored by getStatus on land; slowDown uses it as the horizontal motion
	 * multiplier.
	 */
	private float feltFriction;
	/**
	 * Water surface height that slowDown's buoyancy compares against getBoundingBox().b.
	 */
	private double highestSourceY;
	/**
	 * Zeroed on water entry in slowDown; floatPos subtracts it to set the upper end of its scan.
	 */
	private double yMotion;
	/**
	 * Pair of multiplier and remaining updates: g scales acceleration by boost[0], counts boost[1]
	 * down, and resets boost[0] to 1 once boost[1] reaches zero.
	 */
	private double[] boost = new double[]{1.0, 0.0};

	/**
	 * Status from getStatus this update and the one before; slowDown compares them to detect
	 * dropping from the air into water.
	 */
	public EntityCommon.EnumStatus generalStatus;
	public EntityCommon.EnumStatus lastStatus;
	long lastOccupiedTick;

	@Override
	public CraftEntity getBukkitEntity() {
		if (bukkitEntity == null) {
			bukkitEntity = new CustomArmorStand(this.world.getServer(), this);
		}
		return this.bukkitEntity;
	}

	public CustomArmorStand getCustom() {
		return (CustomArmorStand) getBukkitEntity();
	}

	public EntityVehicle(World world) {
		super(world);
	}

	public EntityVehicle(World world, double x, double y, double z) {
		super(world, x, y, z);
	}

	/**
	 * On the main stand, loads the vehicle by name from the vehicle key. A tag with neither
	 * vehicle nor CustomFile loads with null, and each accessory key sets its part. Any throwable
	 * is logged and the stand is killed, rather than being left half built.
	 */
	@Override
	public void f(NBTTagCompound tag) {
		super.f(tag);
		if (getCustom().isMain()) {
			try {
				if (tag.hasKey("vehicle")) getCustom().load(tag.getString("vehicle"));
				else if (!tag.hasKey("CustomFile")) getCustom().load(null);
				if (tag.hasKey("Helmet")) getCustom().setCustomPart(EnumCarPart.HELMET, tag.getString("Helmet"));
				if (tag.hasKey("Boots")) getCustom().setCustomPart(EnumCarPart.ACCESSORY_BOOTS, tag.getString("Boots"));
				if (tag.hasKey("Left arm"))
					getCustom().setCustomPart(EnumCarPart.ACCESSORY_LEFT_ARM, tag.getString("Left arm"));
				if (tag.hasKey("Right arm"))
					getCustom().setCustomPart(EnumCarPart.ACCESSORY_RIGHT_ARM, tag.getString("Right arm"));
				if (tag.hasKey("Chestplate"))
					getCustom().setCustomPart(EnumCarPart.ACCESSORY_CHEST, tag.getString("Chestplate"));
				if (tag.hasKey("Leggings"))
					getCustom().setCustomPart(EnumCarPart.ACCESSORY_LEGS, tag.getString("Leggings"));
				// The owner is rebuilt only when both halves are present.
				if (tag.hasKey("CustomVehicleOwnerUUIDMost") && tag.hasKey("CustomVehicleOwnerUUIDLeast")) {
					owner = new UUID(tag.getLong("CustomVehicleOwnerUUIDMost"), tag.getLong("CustomVehicleOwnerUUIDLeast"));
				}
			} catch (Throwable t) {
				Main.error("Unable to load a vehicle from NBT data: " + t);
				die();
			}
		}
	}

	/**
	 * Seat stands write nothing at all, not even the base armor stand data. CustomVehicleMain
	 * marks the tag so a can tell vehicle tags from others.
	 */
	@Override
	public void b(NBTTagCompound tag) {
		if (getCustom().isMain()) {
			super.b(tag);
			tag.setByte("CustomVehicleMain", (byte) 1);
			for (int i = 0; i < 6; i++) {
				// Written with EnumCarPart.nameOf(i) but read in a with part.toString(); the two
				// must give the same text for a part to survive a save.
				if (customParts[i] != null) tag.setString("Custom" + EnumCarPart.nameOf(i), customParts[i]);
				if (customPartHealths[i] != null)
					tag.setFloat("Custom" + EnumCarPart.nameOf(i) + "Health", customPartHealths[i]);
			}
			if (file != null) tag.setString("CustomFile", file);
			// Only the gun's display name is kept; a stores it in cachedGun.
			if (gun != null && gun.item != null && gun.item.hasItemMeta()
					&& gun.item.getItemMeta().hasDisplayName()) {
				tag.setString("GunDisplay", gun.item.getItemMeta().getDisplayName());
			}
			if (data != Integer.MIN_VALUE) {
				tag.setInt("CustomData", data);
			}
			if (owner != null) {
				// Saved as two longs; f and a only rebuild the UUID when both keys exist.
				tag.setLong("CustomVehicleOwnerUUIDLeast", owner.getLeastSignificantBits());
				tag.setLong("CustomVehicleOwnerUUIDMost", owner.getMostSignificantBits());
			}
			if (locked) tag.setBoolean("Custom0Locked", true);
			// The main inventory is seat 0. Empty slots are left out of the list, so loadLater,
			// which refills from slot 0, places the saved items in consecutive slots.
			if (inventory != null) {
				NBTTagList list = new NBTTagList();
				for (ItemStack is : inventory.getContents()) {
					if (is != null) {
						NBTTagCompound inventoryTag = new NBTTagCompound();
						CraftItemStack.asNMSCopy(is).save(inventoryTag);
						list.add(inventoryTag);
					}
				}
				tag.set("Custom0Inventory", list);
			}
			CustomArmorStand ent;
			Inventory inv;
			// Keys here use ent.getSeat(), while loadLater reads index + 1. They match when seat
			// numbers follow list order starting at 1.
			for (int i = 0; i < passengers.size(); i++) {
				if ((ent = passengers.get(i)) != null) {
					if (ent.getHandle().locked) {
						tag.setBoolean("Custom" + ent.getSeat() + "Locked", true);
					}
					if ((inv = ent.getInventory()) != null) {
						NBTTagList list = new NBTTagList();
						for (ItemStack is : inv.getContents()) {
							if (is != null) {
								NBTTagCompound inventoryTag = new NBTTagCompound();
								CraftItemStack.asNMSCopy(is).save(inventoryTag);
								list.add(inventoryTag);
							}
						}
						// An empty seat inventory writes no key, unlike the main inventory, which
						// is always written when present.
						if (!list.isEmpty())
							tag.set("Custom" + ent.getSeat() + "Inventory", list);
					}
				}
			}
		}
	}

	/**
	 * A tag without CustomVehicleMain survives only if it has one of the keys f loads from;
	 * otherwise the stand is killed. For vehicle tags, parts and the file set waitForValidation,
	 * and the whole tag is kept for loadLater.
	 */
	@Override
	public void a(NBTTagCompound tag) {
		super.a(tag);
		if (!tag.hasKey("CustomVehicleMain")) {
			if (!tag.hasKey("vehicle") && !tag.hasKey("Helmet") && !tag.hasKey("Boots") && !tag.hasKey("Left arm")
					&& !tag.hasKey("Right arm") && !tag.hasKey("Chestplate") && !tag.hasKey("Leggings")) die();
			return;
		}
		for (EnumCarPart part : EnumCarPart.values()) {
			// part.toString() must match the nameOf text used in b.
			if (tag.hasKey("Custom" + part.toString())) {
				customParts[part.ordinal()] = tag.getString("Custom" + part.toString());
				waitForValidation = true;
			}
			if (tag.hasKey("Custom" + part.toString() + "Health")) {
				customPartHealths[part.ordinal()] = tag.getFloat("Custom" + part.toString() + "Health");
			}
		}
		if (tag.hasKey("CustomFile")) {
			file = tag.getString("CustomFile");
			waitForValidation = true;
		}
		if (tag.hasKey("GunDisplay")) {
			this.cachedGun = tag.getString("GunDisplay");
		}
		if (tag.hasKey("CustomData")) {
			data = tag.getInt("CustomData");
		}
		if (tag.hasKey("CustomVehicleOwnerUUIDMost") && tag.hasKey("CustomVehicleOwnerUUIDLeast")) {
			owner = new UUID(tag.getLong("CustomVehicleOwnerUUIDMost"), tag.getLong("CustomVehicleOwnerUUIDLeast"));
		}
		// Only the main lock is read here; seat locks are applied in loadLater.
		if (tag.hasKey("Custom0Locked")) {
			locked = true;
		}
		// Seat data is applied once the passenger seats exist
		this.waitForLoad = tag;
	}

	/**
	 * Called from s_ once waitForValidation is false, so the seats exist and have their
	 * inventories. The main inventory is read as seat 0 and list index i as seat i + 1.
	 * waitForLoad is nulled at the end, so this runs once per load.
	 */
	private void loadLater() {
		if (waitForLoad.hasKey("Custom0Inventory") && inventory != null) {
			NBTTagList list = waitForLoad.getList("Custom0Inventory", 10);
			for (int i = 0; i < list.size(); i++) {
				inventory.setItem(i, CraftItemStack.asBukkitCopy(net.minecraft.server.v1_8_R1.ItemStack.createStack(list.get(i))));
			}
		}
		for (int i = 0; i < passengers.size(); i++) {
			CustomArmorStand ent = passengers.get(i);
			if (ent == null) continue;
			if (waitForLoad.hasKey("Custom" + (i + 1) + "Locked")) {
				ent.getHandle().locked = true;
			}
			// This local shadows the inventory field, so seat items never land in the main
			// inventory.
			Inventory inventory = ent.getInventory();
			if (waitForLoad.hasKey("Custom" + (i + 1) + "Inventory") && inventory != null) {
				NBTTagList list = waitForLoad.getList("Custom" + (i + 1) + "Inventory", 10);
				for (int i2 = 0; i2 < list.size(); i2++) {
					inventory.setItem(i2, CraftItemStack.asBukkitCopy(net.minecraft.server.v1_8_R1.ItemStack.createStack(list.get(i2))));
				}
			}
		}
		waitForLoad = null;
	}

	/**
	 * Sound name for a hit that leaves the vehicle alive, used by damageEntity.
	 */
	@Nullable
	protected String bn() {
		return "mob.irongolem.hit";
	}

	/**
	 * Sound name for death and for a broken accessory.
	 */
	@Nullable
	protected String bo() {
		return "mob.irongolem.death";
	}

	/**
	 * Display stands and seat stands are always immune; damageEntity forwards seat hits to the
	 * main stand. A hit credited to an entity for which Main.nms.getVehicle returns a tuple whose
	 * main vehicle is this one is also ignored. After those checks, add-ons can grant immunity per
	 * damage type through invulnerable.<damage id>, combined with OR.
	 */
	@Override
	public boolean isInvulnerable(DamageSource damagesource) {
		if (display || !getCustom().isMain()) {
			return true;
		}
		if ((damagesource instanceof EntityDamageSourceIndirect || damagesource instanceof EntityDamageSource) && damagesource.getEntity() != null) {
			Tuple t;
			if ((t = Main.nms.getVehicle(damagesource.getEntity().getBukkitEntity())) != null) {
				if (this.getBukkitEntity().equals(((CustomVehicle) t.b).getMainVehicle().getBukkit())) {
					return true;
				}
			}
		}
		return super.isInvulnerable(damagesource) || AddonManager.combine(getCustom(), "invulnerable." + damagesource.p(), false, false, AddonManager.OR_C);
	}

	/**
	 * Checks the riders of every seat in the main stand's list, not only this stand, comparing
	 * Bukkit entities; main must be set.
	 */
	public boolean hasPassenger(Entity entity) {
		EntityVehicle handle;
		for (CustomArmorStand stand : main.passengers) {
			if (stand != null && (handle = stand.getHandle()).passenger != null && handle.passenger.getBukkitEntity().equals(entity))
				return true;
		}
		return false;
	}

	/**
	 * Returns false when the hit is ignored and true otherwise. Stuck damage on seats is dropped.
	 * Seat hits go to the main stand, and indirect hits from a rider of any seat are ignored. A
	 * creative-mode attacker kills outright. Otherwise damage is split among shielding parts, and
	 * the rest lowers body health.
	 */
	@Override
	public boolean damageEntity(DamageSource damagesource, float damage) {
		if (damagesource == DamageSource.STUCK && !(getCustom().isMain())) return false;
		if (isInvulnerable(damagesource)) {
			if (!(getCustom().isMain()) && main != null) main.damageEntity(damagesource, damage);
			return false;
		} else if (this.world.isStatic || this.dead) return true;
		if (damagesource instanceof EntityDamageSourceIndirect && damagesource.getEntity() != null && (main.passengers
				.contains(damagesource.getEntity()) || hasPassenger(damagesource.getEntity().getBukkitEntity()))) return false;
		// instantDeath skips all part and health handling and falls through to die below.
		boolean instantDeath = damagesource.getEntity() instanceof EntityHuman && ((EntityHuman) damagesource.getEntity()).abilities.canInstantlyBuild;
		// noDamageTicks blocks repeated hits; each applied hit resets it to maxNoDamageTicks.
		if (!instantDeath && this.noDamageTicks <= 0) {
			Set<EnumCarPart> damagedParts = new HashSet<>();
			for (EnumCarPart part : EnumCarPart.values()) {
				// HELMET carries body health and ACCESSORY_LEFT_ARM never shields. Any other part
				// shields unless its config sets shield.from.<damage id> to false, and only while
				// its health is above zero.
				if (part == EnumCarPart.HELMET || part == EnumCarPart.ACCESSORY_LEFT_ARM) continue;
				if (getCustom().getConfig(part).getBoolean("shield.from." + damagesource.p(), true)) {
					if (customPartHealths[part.ordinal()] > 0) {
						damagedParts.add(part);
					}
				}
			}
			// Shielding parts split the damage between them before the body takes the rest
			float diminishingDamage, damagePerPart, f = damagePerPart = damagedParts.size();
			boolean anyDamaged = false, anyBroken = false;
			AccessoryTakeDamageEvent event;
			// Each part is offered the remaining damage divided by f, capped by its own health; f
			// drops after a break, so later parts are offered more. The HashSet decides the order.
			// Example, when each event reports the offered amount as deflected: 9 damage, parts
			// A=10, B=2, C=10. A deflects 3, leaving 6. B is offered min(6/3, 2)=2, breaks,
			// leaving 4 and f=2. C deflects 4/2=2, and the body takes 2.
			for (EnumCarPart part : damagedParts) {
				damagePerPart = Math.min(damage / f, customPartHealths[part.ordinal()]);
				event = new AccessoryTakeDamageEvent(main.getCustom(), part, (int) f, damagePerPart, damage);
				Bukkit.getPluginManager().callEvent(event);
				if (!event.isCancelled()) {
					diminishingDamage = event.getDeflectedDamage();
					customPartHealths[part.ordinal()] -= diminishingDamage;
					// Damage never goes below zero even if a listener deflects more than is left.
					damage -= Math.min(diminishingDamage, damage);
					if (customPartHealths[part.ordinal()] <= 0) {
						anyBroken = true;
						this.makeSound(bo(), this.bA(), this.bB());
						AccessoryBreakEvent event1 = new AccessoryBreakEvent(main.getCustom(), part);
						Bukkit.getPluginManager().callEvent(event1);
						String broken = getCustom().getConfig(part).getString("broken");
						if (broken != null) {
							// The broken message goes to each seat's rider that is a player, with
							// {name} replaced by the part's configured name.
							for (Entity ent : getCustom().getPassengers()) {
								if (ent != null && ent.getPassenger() instanceof Player) {
									broken = broken.replaceAll("\\{name\\}", getCustom().getConfig(part).getString("name", "Craftmoto add-on"));
									ent.getPassenger().sendMessage(ChatColor.translateAlternateColorCodes('&', broken));
								}
							}
						}
						// A broken part is removed by setting it to an empty name.
						getCustom().setCustomPart(part, "");
						f--;
					} else {
						anyDamaged = true;
					}
				}
			}
			if (anyBroken) this.world.broadcastEntityEffect(this, (byte) 30);
			if (anyDamaged) this.world.broadcastEntityEffect(this, (byte) 29);
			this.setHealth(getHealth() - damage);
			// Keeps the HELMET slot equal to body health for the regeneration loop and the health
			// bar in s_.
			customPartHealths[EnumCarPart.HELMET.ordinal()] = getHealth();
			this.lastDamage = damage;
			this.noDamageTicks = this.maxNoDamageTicks;
		}
		// Hurt effects and sound still play while noDamageTicks is running, even though no health
		// was removed.
		if (!instantDeath && !(this.getHealth() <= 0)) {
			this.world.broadcastEntityEffect(this, (byte) 32);
			this.world.broadcastEntityEffect(this, (byte) 2);
			this.makeSound(this.bn(), this.bA(), this.bB());
		} else {
			this.makeSound(this.bo(), this.bA(), this.bB());
			this.die(damagesource);
		}
		return true;
	}

	/**
	 * An owned main stand that is alive, has a main, and lacks despawnTest metadata is offered to
	 * GarageManager.store. If that returns true, nothing dies here, and the callback only sets
	 * dead. Otherwise the death event fires with the vehicle's drops. Each seat is set to 0 health
	 * and killed with the same source, and the seat list and main are cleared before the base
	 * death.
	 */
	@Override
	public void die(DamageSource source) {
		if (main != null && getCustom().isMain() && owner != null && !dead && !(getBukkitEntity().hasMetadata("despawnTest")) && GarageManager.store(owner, "death", getCustom(), new GarageManager.GarageCallback() {
			@Override
			public void call() {
				dead = true;
			}
		})) return;
		CraftEventFactory.callEntityDeathEvent(this, EntityCommon.getDrops(getCustom()));
		for (CustomArmorStand stand : passengers) {
			if (stand != null) {
				stand.getHandle().setHealth(0);
				if (source == null) {
					stand.getHandle().die();
				} else {
					stand.getHandle().die(source);
				}
			}
		}
		// With main cleared, any later s_ or g call on this stand marks it dead.
		passengers.clear();
		main = null;
		if (source == null) {
			super.die();
		} else {
			super.die(source);
		}
	}

	@Override
	public void die() {
		die(null);
	}

	@Override
	public void mount(net.minecraft.server.v1_8_R1.Entity ent) {
		if (ent instanceof EntityLiving && ent.a(Material.WATER)) {
			if (
					(EntityCommon.p(getCustom(), (LivingEntity) ent.getBukkitEntity(), null))
			) {
				return;
			}
		}
		super.mount(ent);
	}

	/**
	 * Custom name first, then the car config's name key (default Vehicle); null when there is no
	 * car config.
	 */
	public String getName() {
		if (hasCustomName()) {
			return getCustomName();
		}
		return getCustom().getCarConfig() == null ? null : getCustom().getCarConfig().getString("name", "Vehicle");
	}

	/**
	 * Runs only while main is set and alive; otherwise the stand marks itself dead. The main stand
	 * resolves pending validation and load first and may stop early in EntityCommon.doUnoccupied,
	 * then runs its own physics; seats only run the base update. The profiler section opened here
	 * is closed on each return path.
	 */
	@Override
	public void s_() {
		this.world.methodProfiler.a("entityCraftmotoTick");
		if (this.main != null && !this.main.dead) {
			// Motion before moving, compared with the motion after move for speed thresholds.
			double prevMotX = motX;
			double prevMotY = motY;
			double prevMotZ = motZ;
			// Parts reload only once the stand is valid, and loadLater waits for this so the seats
			// exist before their data is applied.
			if (waitForValidation && getCustom().isMain() && this.valid) {
				getCustom().reload(EnumCarPart.values());
				waitForValidation = false;
			}
			if (waitForLoad != null && !waitForValidation) loadLater();
			if (getCustom().isMain()) {
				if (EntityCommon.doUnoccupied(getCustom(), passenger == null)) {
					this.world.methodProfiler.b();
					return;
				}
				// The previous status must be saved before getStatus replaces it, because slowDown
				// compares the two.
				lastStatus = generalStatus;
				generalStatus = getStatus();
				super.s_();
				slowDown();
				// move can kill the vehicle, which clears main through die.
				move(this.motX, this.motY, this.motZ);
				if (main == null) { // it died while moving: the fall or a collision killed it
					world.methodProfiler.b();
					return;
				}
				// Squared speeds before and after moving; crossing a configured threshold reloads
				// every part.
				if (Utils.crossesSpeedThresholds(getCustom(), prevMotX * prevMotX + prevMotY * prevMotY + prevMotZ * prevMotZ, this.motX * this.motX + this.motY * this.motY + this.motZ * this.motZ)) {
					getCustom().reload(EnumCarPart.values());
				}
			} else {
				super.s_();
			}
			this.checkBlockCollisions();
			if (!display) {
				// Entities in the bounding box grown by 0.2 on both horizontal axes and shrunk
				// slightly vertically. The vehicle itself, this rider, the seat stands and the
				// riders of any seat are skipped.
				for (net.minecraft.server.v1_8_R1.Entity entity : (List<net.minecraft.server.v1_8_R1.Entity>) (List) this.world.getEntities(this, this.getBoundingBox().grow(0.20000000298023224D, -0.009999999776482582D, 0.20000000298023224D))) {
					if (main.equals(entity) || entity.equals(passenger) || (entity instanceof EntityVehicle && main.passengers.contains(((EntityVehicle) entity).getCustom())) || hasPassenger(entity.getBukkitEntity())) continue;
					// An empty seat picks up the entity when add-ons enable seats.pickup_players
					// or seats.pickup_mobs for this seat number; a picked-up entity is not hurt.
					if (passenger == null &&
							AddonManager.combine(getCustom(), "seats.pickup_" + (entity.getBukkitEntity() instanceof Player ? "players" : "mobs") + ".seat" + getCustom().getSeat(), false, false, AddonManager.OR_C)
						) {
						getBukkitEntity().setPassenger(entity.getBukkitEntity());
						continue;
					}
					// Squared speed above 0.16, meaning speed above 0.4, hurts the entity by the
					// summed damage value (default 1). The hit is credited to the main stand's
					// rider when there is one.
					if (main.motX * main.motX + main.motY * main.motY + main.motZ * main.motZ > 0.16) {
						float f = AddonManager.combine(getCustom(), "damage", 1, 0, AddonManager.SUM_C).floatValue();
						if (main.passenger instanceof EntityPlayer) {
							entity.damageEntity(DamageSource.playerAttack((EntityHuman) main.passenger), f);
						} else if (main.passenger instanceof EntityLiving) {
							entity.damageEntity(DamageSource.mobAttack((EntityLiving) main.passenger), f);
						} else {
							entity.damageEntity(DamageSource.GENERIC, f);
						}
					}
					if (
							main != null && AddonManager.combine(getCustom(), "move.collide_with_mobs", false, false, AddonManager.OR_C)
						) {
						main.collide(entity);
					}
				}
				EntityCommon.fuelUpdate(getCustom());
			}
			// Rider input is handled per seat. A nonzero aX picks slot 0 (left) when positive and
			// slot 1 (right) when negative; that action only fires while sprinting.
			if (passenger instanceof EntityPlayer) {
				doJumpFunctions((EntityPlayer) passenger);
				doSprintFunctions((EntityPlayer) passenger);
				if (((EntityPlayer) passenger).aX != 0) doASFunctions((EntityPlayer) passenger, ((EntityPlayer) passenger).aX > 0 ? 0 : 1);
			}
			if (getCustom().isMain()) {
				// Solar charging extends fuel when light at the stand reaches
				// fuel.solar_panels.light. Example: burn_time 200 and rate 5 add
				// ceil(200*5/100)=10 ticks per update, never past 200 ticks from now.
				if (
					AddonManager.combine(getCustom(), "fuel.solar_panels.enabled", false, false, AddonManager.OR_C) &&
							getWorld().getLightLevel(new BlockPosition(locX, locY, locZ)) >=
								AddonManager.combine(getCustom(), "fuel.solar_panels.light", 0, 0, AddonManager.SUM_C).intValue()
					) {
					int totalBurnTime = AddonManager.combine(getCustom(), "fuel.burn_time", 0, 0, AddonManager.SUM_C).intValue();
					int gainAmount = (int) Math.ceil(totalBurnTime *
							AddonManager.combine(getCustom(), "fuel.solar_panels.rate", 0, 0, AddonManager.SUM_C).doubleValue() / 100);
					main.fuelBurnout = Math.min(main.ticksLived + totalBurnTime, main.fuelBurnout + gainAmount);
				}
				ownControl = EntityCommon.updateDocking(getCustom(), dockedPorts.entrySet().iterator());
				for (CustomArmorStand stand : passengers) {
					updatePassenger(stand);
				}
				// Regenerates shields and sums them for the health bar, skipping
				// ACCESSORY_LEFT_ARM as damageEntity does. Each part below shield.health gains
				// shield.regen_speed, capped at shield.health. For HELMET the result becomes body
				// health while the stand is alive. Example: maxima 100 and 50 with 50 and 50 left
				// give a bar of 100/150.
				float maxHealthSum = 0, healthSum = 0;
				EnumCarPart part;
				for (int i = 0; i < customPartHealths.length; i++) {
					part = EnumCarPart.fromOrdinal(i);
					if (part != EnumCarPart.ACCESSORY_LEFT_ARM) {
						FileConfiguration config = getCustom().getConfig(part);
						maxHealthSum += config.getDouble("shield.health", 0);
						if (customPartHealths[i] < config.getDouble("shield.health", 0)) {
							customPartHealths[i] += (float) config.getDouble("shield.regen_speed", 0);
							customPartHealths[i] = Math.min(customPartHealths[i], (float) config.getDouble("shield.health"));
							if (!dead && getHealth() > 0 && i == EnumCarPart.HELMET.ordinal()) {
								setHealth(customPartHealths[i]);
							}
						}
						healthSum += customPartHealths[i];
					}
				}
				if (!display && maxHealthSum > 0 && AddonManager.combine(getCustom(), "appearance.show_health", false, false, AddonManager.OR_C))
					EntityCommon.healthUpdate(getCustom(), healthSum / maxHealthSum);
				if (!display) {
					for (EnumCarPart carPart : EnumCarPart.values()) {
						if (carPart == EnumCarPart.ACCESSORY_LEFT_ARM)
							continue;
						FileConfiguration config = getCustom().getConfig(carPart);
						// Idle sound plays every sound.idle.frequency updates (default 20, at
						// least 1) while fuelled and nearly still, with squared speed under 0.01.
						if (fuelled && config.isSet("sound.idle.sound")
								&& ticksLived % Math.max(1, config.getInt("sound.idle.frequency", 20)) == 0
								&& main.motX * main.motX + main.motY * main.motY + main.motZ * main.motZ < 0.01)
							EntityCommon.playSound(getCustom(), config.getString("sound.idle.sound"));
						if (fuelled && config.isSet("effect.type")
								&& ticksLived % Math.max(1, config.getInt("effect.frequency", 20)) == 0)
							playEffect("", config);
						// The hurt effect shows once health is at or below
						// effect.hurt.health_cutoff.
						if (config.isSet("effect.hurt.type") && getHealth() > 0
								&& getHealth() <= config.getDouble("effect.hurt.health_cutoff")
								&& ticksLived % Math.max(1, config.getInt("effect.hurt.frequency", 20)) == 0) {
							// Particle count is effect.hurt.amount_multiplier divided by current
							// health, capped at 1000, so lower health gives more. Example: 100 at
							// 20 health gives 5. An unknown effect name makes Effect.valueOf
							// throw, which is caught, so only this effect is skipped.
							try {
								Effect effect = Effect.valueOf(config.getString("effect.hurt.type"));
								double xOff = config.getDouble("effect.hurt.offset.x", 0),
										zOff = config.getDouble("effect.hurt.offset.z", 0),
										yOff = config.getDouble("effect.hurt.offset.y", 0);
								// 0.017453292 converts degrees to radians; the x offset uses the
								// yaw a quarter turn away from the z offset.
								Vec3D vector = new Vec3D(xOff, 0, 0).b(-this.yaw * 0.017453292F - 1.5707964F);
								Vec3D cvector = new Vec3D(zOff, 0, 0).b(-this.yaw * 0.017453292F);
								float pitchSin = (MathHelper.sin(this.pitch * 0.017453292F));
								if (MathHelper.sin(this.yaw * 0.017453292F) * (vector.a + cvector.a) > 0 || MathHelper
										.sin(this.yaw * 0.017453292F - 1.5707964F) * (vector.c + cvector.c) > 0) {
									pitchSin = 0;
								}
								double f = config.getDouble("effect.hurt.amount_multiplier");
								int amount = (int) (f / getHealth());
								for (int i = 0; i < Math.min(1000, amount); i++) {
									getBukkitEntity().getWorld().playEffect(
											new Location(getBukkitEntity().getWorld(), this.locX + vector.a + cvector.a,
													this.locY + yOff * (1 - pitchSin), this.locZ + vector.c + cvector.c),
											effect, config.get("effect.hurt.data"));
								}
							} catch (IllegalArgumentException e) {
							}
						}
					}
				}
			}
		} else {
			dead = true;
			this.world.methodProfiler.b();
			return;
		}
		this.world.methodProfiler.b();
	}

	public void updatePassenger(CustomArmorStand stand) {
		updatePassenger(stand, -1);
	}

	public double[] getLocationOf(int seat, CustomArmorStand ent, int realPos) {
		// Without a main stand the location is three zeros.
		if (this.main == null) return new double[3];
		return EntityCommon.getLocationOf(getCustom(), seat, realPos, 1.55F, 0D);
	}

	public void updatePassenger(CustomArmorStand stand, int realPos) {
		EntityCommon.updatePassenger(getCustom(), stand, realPos);
	}

	private boolean jumpPressed = false;

	/**
	 * Fires this seat's control action while the rider sprints. The cooldown counts main-stand
	 * ticks: with cd 20 and a firing at tick 100, the next can fire at 120. A negative cd allows
	 * one firing ever, since the timestamp is never cleared. A cancelled event restores the old
	 * timestamp so the cooldown is not used up.
	 */
	private void doSprintFunctions(EntityPlayer ep) {
		if (!ep.isSprinting()) return;
		int before = sprintDelay,
				cd = AddonManager.combine(getCustom(), "seats." + "control" + ".seat" + getCustom().getSeat() + ".cooldown", 0, 0, AddonManager.SUM_C).intValue();
		if (sprintDelay != Integer.MIN_VALUE && (cd < 0 || main.ticksLived - sprintDelay < cd)) {
			return;
		}
		sprintDelay = main.ticksLived;
		String action = AddonManager.combine(getCustom(), "seats." + "control" + ".seat" + getCustom().getSeat() + ".action", "", "", AddonManager.STR_C);
		PlayerUseVehicleActionEvent.EnumVehicleAction va = PlayerUseVehicleActionEvent.EnumVehicleAction.fromString(action);
		// Actions that fromString does not map skip the event and go straight to doActions.
		if (va != null) {
			PlayerUseVehicleActionEvent pe = new PlayerUseVehicleActionEvent(ep.getBukkitEntity(), getCustom(), va);
			Bukkit.getPluginManager().callEvent(pe);
			if (pe.isCancelled()) {
				sprintDelay = before;
				return;
			}
		}
		EntityCommon.doActions(getCustom(), ep.getBukkitEntity(), action, "control");
	}

	/**
	 * Last firing tick per slot, 0 left and 1 right, with the same sentinel as jumpDelay.
	 */
	private int[] ASDelay = new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE};

	/**
	 * Same sprint requirement, cooldown and cancel rules as doSprintFunctions, read from
	 * seats.left or seats.right for this seat.
	 */
	private void doASFunctions(EntityPlayer ep, int slot) {
		if (!ep.isSprinting()) return;
		int before = ASDelay[slot];
		int cd = AddonManager.combine(getCustom(), "seats." + (slot == 0 ? "left" : "right") + ".seat" + getCustom().getSeat() + ".cooldown", 0, 0, AddonManager.SUM_C).intValue();
		if (ASDelay[slot] != Integer.MIN_VALUE && (cd < 0 || main.ticksLived - ASDelay[slot] < cd)) {
			return;
		}
		ASDelay[slot] = main.ticksLived;
		String action = AddonManager.combine(getCustom(), "seats." + (slot == 0 ? "left" : "right") + ".seat" + getCustom().getSeat() + ".action", "", "", AddonManager.STR_C);
		PlayerUseVehicleActionEvent.EnumVehicleAction va = PlayerUseVehicleActionEvent.EnumVehicleAction.fromString(action);
		if (va != null) {
			PlayerUseVehicleActionEvent pe = new PlayerUseVehicleActionEvent(ep.getBukkitEntity(), getCustom(), va);
			Bukkit.getPluginManager().callEvent(pe);
			if (pe.isCancelled()) {
				ASDelay[slot] = before;
				return;
			}
		}
		EntityCommon.doActions(getCustom(), ep.getBukkitEntity(), action, slot == 0 ? "left" : "right");
	}

	/**
	 * Reads the rider's jump state through Main.nms.jump(); any exception silently skips, and a
	 * released key clears jumpPressed. With cd at or above 0, holding jump repeats every cd ticks.
	 * With a negative cd the action fires once per press, because the check only blocks while
	 * jumpPressed stays true.
	 */
	private void doJumpFunctions(EntityPlayer ep) {
		boolean before = jumpPressed;
		int beforeD = jumpDelay;
		try {
			if (!Main.nms.jump().getBoolean(ep)) {
				if (jumpPressed) jumpPressed = false;
				return;
			}
		} catch (Exception ex) {
			return;
		}
		int cd = AddonManager.combine(getCustom(), "seats." + "spacebar" + ".seat" + getCustom().getSeat() + ".cooldown", 0, 0, AddonManager.SUM_C).intValue();
		if (jumpDelay != Integer.MIN_VALUE && (cd < 0 || main.ticksLived - jumpDelay < cd) && (cd >= 0 || jumpPressed)) {
			return;
		}
		jumpDelay = main.ticksLived;
		jumpPressed = true;
		String action = AddonManager.combine(getCustom(), "seats." + "spacebar" + ".seat" + getCustom().getSeat() + ".action", "", "", AddonManager.STR_C);
		PlayerUseVehicleActionEvent.EnumVehicleAction va = PlayerUseVehicleActionEvent.EnumVehicleAction.fromString(action);
		if (va != null) {
			PlayerUseVehicleActionEvent pe = new PlayerUseVehicleActionEvent(ep.getBukkitEntity(), getCustom(), va);
			Bukkit.getPluginManager().callEvent(pe);
			// A cancelled action restores both the press flag and the timestamp.
			if (pe.isCancelled()) {
				jumpPressed = before;
				jumpDelay = beforeD;
				return;
			}
		}
		EntityCommon.doActions(getCustom(), ep.getBukkitEntity(), action, "spacebar");
	}

	/**
	 * With no section, each value is combined across add-ons (SUM for numbers, STR for the type).
	 * With sections, only the first one is read. A bad effect name makes Effect.valueOf throw; the
	 * throw is caught and nothing plays.
	 */
	protected void playEffect(String type, ConfigurationSection... sections) {
		// Adds the dot so keys read effect.<type>.offset.x, or effect.offset.x when type is empty.
		if (!type.isEmpty()) type += ".";
		try {
			Effect effect = Effect.valueOf(sections.length == 0 ? AddonManager.combine(getCustom(), "effect." + type + "type", "", "", AddonManager.STR_C) :
					sections[0].getString("effect." + type + "type"));
			double xOff = (sections.length == 0 ? AddonManager.combine(getCustom(), "effect." + type + "offset.x", 0, 0, AddonManager.SUM_C).doubleValue() :
							sections[0].getDouble("effect." + type + "offset.x", 0)),
					zOff = (sections.length == 0 ? AddonManager.combine(getCustom(), "effect." + type + "offset.z", 0, 0, AddonManager.SUM_C).doubleValue() :
							sections[0].getDouble("effect." + type + "offset.z", 0)),
					yOff = (sections.length == 0 ? AddonManager.combine(getCustom(), "effect." + type + "offset.y", 0, 0, AddonManager.SUM_C).doubleValue() :
							sections[0].getDouble("effect." + type + "offset.y", 0));
			Vec3D vector = new Vec3D(xOff, 0, 0).b(-this.yaw * 0.017453292F - 1.5707964F);
			Vec3D cvector = new Vec3D(zOff, 0, 0).b(-this.yaw * 0.017453292F);
			// pitchSin drops to 0 when either sign test passes, so the height offset is then not
			// scaled by pitch.
			float pitchSin = (MathHelper.sin(this.pitch * 0.017453292F));
			if (MathHelper.sin(this.yaw * 0.017453292F) * (vector.a + cvector.a) > 0 || MathHelper
					.sin(this.yaw * 0.017453292F - 1.5707964F) * (vector.c + cvector.c) > 0) {
				pitchSin = 0;
			}
			int amount = (sections.length == 0 ? AddonManager.combine(getCustom(), "effect." + type + "amount", 0, 0, AddonManager.SUM_C).intValue() : sections[0].getInt("effect." + type + "amount"));
			for (int i = 0; i < amount; i++) {
				getBukkitEntity().getWorld().playEffect(
						new Location(getBukkitEntity().getWorld(), this.locX + vector.a + cvector.a,
								this.locY + yOff * (1 - pitchSin), this.locZ + vector.c + cvector.c), effect,
						(sections.length == 0 ? AddonManager.combine(getCustom(), "effect." + type + "data", 0, 0, AddonManager.SUM_C).doubleValue() :
										sections[0].get("effect." + type + "data")));
			}
		} catch (IllegalArgumentException e) {
		}
	}

	public boolean passB() {
		return passenger != null;
	}

	public Object passO() {
		return passenger;
	}

	/**
	 * Applies rider input to the main stand's motion. Once burnout is reached, a true result from
	 * EntityCommon.refuel clears fuelled and stops here; otherwise fuelled is set. Steering needs
	 * a living rider on this stand, the main stand's ownControl, and steering control for this
	 * seat.
	 */
	public void g(float strafe, float forward) {
		if (main == null || main.dead) {
			dead = true;
			return;
		}
		if (main.fuelBurnout <= main.ticksLived && EntityCommon.refuel(getCustom(), null)) {
			main.fuelled = false;
			return;
		}
		main.fuelled = true;
		// Drive sounds play while squared speed is at least 0.01, each part at its own
		// sound.drive.frequency.
		if (getCustom().isMain() && motX * motX + motY * motY + motZ * motZ >= 0.01) {
			FileConfiguration config;
			for (EnumCarPart carPart : EnumCarPart.values()) {
				config = getCustom().getConfig(carPart);
				if (fuelled && config.isSet("sound.drive.sound")
						&& ticksLived % Math.max(1, config.getInt("sound.drive.frequency", 20)) == 0)
					EntityCommon.playSound(getCustom(), config.getString("sound.drive.sound"));
			}
		}
		if (this.passenger instanceof EntityLiving) {
			if (!main.ownControl) return;
			if (!getCustom().hasControlOfSteering(getCustom().getSeat())) {
				return;
			}
			EntityLiving elPass = (EntityLiving) passenger;
			int direction, verticalDirection;
			// move.strafe.as_wasd turns side input into turning through EntityCommon.turnWasd;
			// without it, EntityCommon.turn runs instead.
			boolean inverseLR = AddonManager.combine(getCustom(), "move.strafe.as_wasd", false, false, AddonManager.OR_C);
			if (!inverseLR)
				EntityCommon.turn(getCustom());
			main.S = AddonManager.combine(getCustom(), "move.climb", 0.0, 0.0, AddonManager.SUM_C).floatValue();
			float cos = MathHelper.cos(main.yaw * 0.017453292F);
			direction = AddonManager.combine(getCustom(), "move.normal.reverse_directions", false, false, AddonManager.OR_C) ? -1 : 1;
			verticalDirection = AddonManager.combine(getCustom(), "move.vertical.reverse_directions", false, false, AddonManager.OR_C) ? -1 : 1;
			double forwardAccel = AddonManager.combine(getCustom(), "move.normal.max_acceleration", 0.0, 0.0, AddonManager.SUM_C).doubleValue();
			double strafeAccel = AddonManager.combine(getCustom(), "move.strafe.max_acceleration", 0.0, 0.0, AddonManager.SUM_C).doubleValue();
			// Negative aY applies the move.multipliers.backwards factor.
			if (elPass.aY < 0.0F)
				forwardAccel *= AddonManager.combine(getCustom(), "move.multipliers.backwards", 1.0, 1.0, AddonManager.MULT_C).doubleValue();
			forwardAccel *= main.boost[0];
			strafeAccel *= main.boost[0];
			if (main.boost[1] > 0)
				main.boost[1] -= 1;
			else
				main.boost[0] = 1;
			// UNDER_WATER and UNDER_FLOWING_WATER share the underwater multipliers; any other
			// status leaves state empty, so the key ends in a bare dot.
			String state = "";
			switch (main.generalStatus) {
				case IN_AIR:
					state = "in_air";
					break;
				case IN_WATER:
					state = "in_water";
					break;
				case ON_LAND:
					state = "on_land";
					break;
				case UNDER_FLOWING_WATER:
				case UNDER_WATER:
					state = "underwater";
					break;
				default:
					break;
			}
			forwardAccel *= AddonManager.combine(getCustom(), "move.multipliers." + state, 1.0, 1.0, AddonManager.MULT_C).doubleValue();
			strafeAccel *= AddonManager.combine(getCustom(), "move.multipliers." + state, 1.0, 1.0, AddonManager.MULT_C).doubleValue();
			float pitchSin = MathHelper.sin(main.pitch * 0.017453292F);
			float yawSin = MathHelper.sin(-this.yaw * 0.017453292F);
			double verticalAccel;
			// Without vtol, forward input pushes along yaw and pitch. Example: yaw 90, pitch 0, aY
			// 1 and acceleration 0.1 lower motX by 0.1 and leave motZ unchanged. With vtol, only
			// nonzero aY counts, using move.vertical.max_acceleration with aY's sign, split by
			// pitch between vertical and horizontal motion.
			if (!main.vtol) {
				main.motX += direction * (MathHelper.sin(-main.yaw * 0.017453292F) * elPass.aY * forwardAccel);
				main.motY -= verticalDirection * (pitchSin * elPass.aY * forwardAccel);
				main.motZ += direction * (cos * elPass.aY * forwardAccel);
			} else if (elPass.aY != 0) {
				verticalAccel = Math
						.copySign(
								AddonManager.combine(getCustom(), "move.vertical.max_acceleration", 0D, 0D, AddonManager.SUM_C).doubleValue(),
								elPass.aY) * AddonManager.combine(getCustom(), "move.fly_multipliers." + state, 1.0, 1.0, AddonManager.MULT_C)
						.doubleValue();
				float pitchCos = MathHelper.cos(this.pitch * 0.017453292F);
				main.motY += pitchCos * verticalAccel;
				main.motX += yawSin * pitchSin * verticalAccel;
				main.motZ += cos * pitchSin * verticalAccel;
			}
			// Side motion runs crosswise to the forward push, using the same vertical direction
			// flag.
			if (
					AddonManager.combine(getCustom(), "move.strafe.enabled", false, false, AddonManager.OR_C)
				) {
				direction = AddonManager.combine(getCustom(), "move.strafe.reverse_directions", false, false, AddonManager.OR_C) ? -1 : 1;
				if (!inverseLR) {
					main.motZ -= direction * (yawSin * elPass.aX * strafeAccel);
					main.motY -= verticalDirection * (pitchSin * elPass.aX * strafeAccel);
					main.motX += direction * (cos * elPass.aX * strafeAccel);
				} else {
					EntityCommon.turnWasd(getCustom(), direction * (strafeAccel * elPass.aX));
				}
			}
		}
	}

	/**
	 * Checks in order: submerged at the top of the box, water under the box from shouldFloatUp, a
	 * floor with friction, and otherwise IN_AIR. The submerged case sets highestSourceY to
	 * getBoundingBox().e, and the land case stores the friction for slowDown.
	 */
	private EntityCommon.EnumStatus getStatus() {
		EntityCommon.EnumStatus positionStatus = this.getPositionStatus();
		if (positionStatus != null) {
			this.highestSourceY = this.getBoundingBox().e;
			return positionStatus;
		}
		if (this.shouldFloatUp()) {
			return EntityCommon.EnumStatus.IN_WATER;
		}
		float friction = this.getFriction();
		if (friction > 0f) {
			feltFriction = friction;
			return EntityCommon.EnumStatus.ON_LAND;
		}
		return EntityCommon.EnumStatus.IN_AIR;
	}

	// Filled height of a water block, 1.0 when more water lies on top of it
	private static float getFluidHeight(IBlockData blockData, IBlockAccess world, BlockPosition position) {
		int level = blockData.get(BlockFluids.LEVEL);
		return (level & 7) == 0 && world.getType(position.up()).getBlock()
				.getMaterial() == Material.WATER ? 1.0F : 1.0F - BlockFluids.b(level);
	}

	/**
	 * Scans block layers from floor(box.e) up to ceil(box.e - yMotion). It returns the first layer
	 * whose fullest water is below 1.0 as that layer's y plus its fill; a layer with no water
	 * counts as 0. Example: layer 62 with its fullest water at 0.5 gives 62.5. If every layer is
	 * full or the range is empty, it returns ceilY + 1.
	 */
	private float floatPos() {
		AxisAlignedBB box = this.getBoundingBox();
		int floorX = MathHelper.floor(box.a);
		int ceilX = MathHelper.f(box.d);
		int floorY = MathHelper.floor(box.e);
		int ceilY = MathHelper.f(box.e - yMotion);
		int floorZ = MathHelper.floor(box.c);
		int ceilZ = MathHelper.f(box.f);
		for (int y = floorY; y < ceilY; y++) {
			float maxFullnessBetweenXZ = 0.0F;
			int wantedY = -1;
			for (int x = floorX; x < ceilX; x++) {
				for (int z = floorZ; z < ceilZ; z++) {
					wantedY = y;
					BlockPosition position = new BlockPosition(x, y, z);
					IBlockData d = this.world.getType(position);
					if (d.getBlock().getMaterial() == Material.WATER) {
						maxFullnessBetweenXZ = Math.max(maxFullnessBetweenXZ, getFluidHeight(d, this.world, position));
					}
					if (maxFullnessBetweenXZ >= 1.0F) {
						break;
					}
				}
			}
			if (maxFullnessBetweenXZ < 1.0F) {
				return wantedY + maxFullnessBetweenXZ;
			}
		}
		return ceilY + 1;
	}

	/**
	 * Averages frictionFactor over blocks in a grid one block wider than the box on each side. A
	 * block counts when its box from a(...) is non-null and box.b(under) is true. With no such
	 * block, length is 0, and 0f/0 gives NaN, which getStatus's friction > 0f check treats as no
	 * floor.
	 */
	private float getFriction() {
		AxisAlignedBB ab = this.getBoundingBox();
		AxisAlignedBB under = new AxisAlignedBB(ab.a, ab.b - 0.001D, ab.c, ab.d, ab.b, ab.f);
		int floorX = MathHelper.floor(ab.a) - 1;
		int ceilX = MathHelper.f(ab.d) + 1;
		int floorY = MathHelper.floor(ab.b) - 1;
		int ceilY = MathHelper.f(ab.e) + 1;
		int floorZ = MathHelper.floor(ab.c) - 1;
		int ceilZ = MathHelper.f(ab.f) + 1;
		float friction = 0F;
		int length = 0;
		for (int x = floorX; x < ceilX; x++) {
			for (int z = floorZ; z < ceilZ; z++) {
				// Number of outer edges this column lies on; corners are skipped
				int edges = (x == floorX || x == ceilX - 1 ? 1 : 0) + (z == floorZ || z == ceilZ - 1 ? 1 : 0);
				if (edges != 2) {
					for (int y = floorY; y < ceilY; y++) {
						// Edge columns also skip their first and last layer.
						if (edges > 0 && (y == floorY || y == ceilY - 1)) {
							continue;
						}
						BlockPosition loc = new BlockPosition(x, y, z);
						IBlockData d = this.world.getType(loc);
						AxisAlignedBB box;
						if (d != null && d.getBlock() != null && (box = d.getBlock().a(this.world, loc, d)) != null && box.b(under)) {
							friction += d.getBlock().frictionFactor;
							length += 1;
						}
					}
				}
			}
		}
		return friction / length;
	}

	/**
	 * Resets highestSourceY, then raises it to the highest water surface found: block y plus
	 * getFluidHeight. It returns true when ab.b is below any such surface. Double.MIN_VALUE is the
	 * smallest positive double, so with no water highestSourceY ends just above 0.
	 */
	private boolean shouldFloatUp() {
		AxisAlignedBB ab = this.getBoundingBox();
		int floorX = MathHelper.floor(ab.a);
		int ceilX = MathHelper.f(ab.d);
		int floorY = MathHelper.floor(ab.b);
		int ceilY = MathHelper.f(ab.b + 0.001D);
		int floorZ = MathHelper.floor(ab.c);
		int ceilZ = MathHelper.f(ab.f);
		boolean submerged = false;
		highestSourceY = Double.MIN_VALUE;
		for (int x = floorX; x < ceilX; x++) {
			for (int y = floorY; y < ceilY; y++) {
				for (int z = floorZ; z < ceilZ; z++) {
					BlockPosition position = new BlockPosition(x, y, z);
					IBlockData blockData = this.world.getType(position);
					if (blockData.getBlock().getMaterial() == Material.WATER) {
						float surfaceY = position.getY() + getFluidHeight(blockData, this.world, position);
						highestSourceY = Math.max(surfaceY, highestSourceY);
						submerged |= ab.b < surfaceY;
					}
				}
			}
		}
		return submerged;
	}

	@Nullable
	private EntityCommon.EnumStatus getPositionStatus() {
		AxisAlignedBB ab = this.getBoundingBox();
		double eyeHeight = ab.e + 0.001D;
		int floorX = MathHelper.floor(ab.a);
		int ceilX = MathHelper.f(ab.d);
		int floorY = MathHelper.floor(ab.e);
		int ceilY = MathHelper.f(eyeHeight);
		int floorZ = MathHelper.floor(ab.c);
		int ceilZ = MathHelper.f(ab.f);
		boolean underWater = false;
		for (int x = floorX; x < ceilX; x++) {
			for (int y = floorY; y < ceilY; y++) {
				for (int z = floorZ; z < ceilZ; z++) {
					BlockPosition loc = new BlockPosition(x, y, z);
					IBlockData data = this.world.getType(loc);
					if (data.getBlock().getMaterial() == Material.WATER) {
						float surfaceY = loc.getY() + getFluidHeight(data, this.world, loc);
						if (eyeHeight < surfaceY) {
							if (data.get(BlockFluids.LEVEL).compareTo(0) != 0) {
								return EntityCommon.EnumStatus.UNDER_FLOWING_WATER;
							}
							underWater = true;
						}
					}
				}
			}
		}
		return underWater ? EntityCommon.EnumStatus.UNDER_WATER : null;
	}

	/**
	 * -0.04 unless move.gravity.use_custom is set, in which case the summed move.gravity.custom is
	 * used.
	 */
	private double gravity() {
		if (AddonManager.combine(getCustom(), "move.gravity.use_custom", false, false, AddonManager.OR_C)) {
			return AddonManager.combine(getCustom(), "move.gravity.custom", 0.0, 0.0, AddonManager.SUM_C).doubleValue();
		}
		return -0.04F;
	}

	/**
	 * Applies per-status friction, gravity and buoyancy to motion. Dropping from IN_AIR into any
	 * water status snaps the stand to the surface found by floatPos, zeroes vertical motion and
	 * forces IN_WATER. That update skips friction and gravity.
	 */
	private void slowDown() {
		double gravity = gravity();
		double floatForce = 0;
		float floatOffset = AddonManager.combine(getCustom(), "move.float.offset", 1.25f, 0, AddonManager.SUM_C).floatValue();
		float friction = 0.05F;
		if (lastStatus == EntityCommon.EnumStatus.IN_AIR && generalStatus != EntityCommon.EnumStatus.IN_AIR
				&& generalStatus != EntityCommon.EnumStatus.ON_LAND) {
			highestSourceY = this.getBoundingBox().b + floatOffset;
			this.setPosition(locX, floatPos() - floatOffset + 0.101D, locZ);
			motY = 0.0D;
			yMotion = motY;
			generalStatus = EntityCommon.EnumStatus.IN_WATER;
		} else {
			switch (this.generalStatus) {
				case IN_AIR:
					friction = AddonManager.combine(getCustom(), "move.friction.in_air", 0.0, 0.0, AddonManager.SUM_C).floatValue();
					break;
				case IN_WATER:
					if (
							AddonManager.combine(getCustom(), "move.float.enabled", false, false, AddonManager.OR_C)
						) {
						// Buoyancy grows with depth: with offset 1.25 and highestSourceY 2.5 above
						// ab.b, floatForce is 2.
						floatForce = (highestSourceY - this.getBoundingBox().b) / floatOffset;
					}
					friction = AddonManager.combine(getCustom(), "move.friction.in_water", 0.0, 0.0, AddonManager.SUM_C).floatValue();
					break;
				case ON_LAND:
					friction = feltFriction;
					// A human rider halves feltFriction after it is used; getStatus overwrites it
					// on the next land reading.
					if (passenger instanceof EntityHuman) {
						feltFriction /= 2.0F;
					}
					break;
				case UNDER_FLOWING_WATER:
					gravity = -0.0007;
					friction = AddonManager.combine(getCustom(), "move.friction.underwater", 0.0, 0.0, AddonManager.SUM_C).floatValue();
					break;
				case UNDER_WATER:
					if (
							AddonManager.combine(getCustom(), "move.float.enabled", false, false, AddonManager.OR_C)
						) {
						floatForce = 0.01F;
					}
					friction = AddonManager.combine(getCustom(), "move.friction.underwater", 0.0, 0.0, AddonManager.SUM_C).floatValue();
					break;
				default:
					break;
			}

			// Friction multiplies horizontal motion, so 0 stops it and 1 keeps it.
			motX *= friction;
			motZ *= friction;
			motY += gravity;
			// Lift damps vertical motion by 0.75 and eases pitch toward 0. With motY 0.1, pitch
			// loses a tenth; with motY of 1 or more, or below 0, pitch snaps to 0.
			if (floatForce > 0.0D) {
				motY += floatForce * 0.06153846016296973D;
				motY *= 0.75D;
				pitch = (float) (pitch + -pitch / Math.max(1.0D, 1.0D / motY));
				this.setHeadPose(new Vector3f(pitch, 0, 0));
				this.setYawPitch(yaw, pitch);
			}
		}
	}

}
