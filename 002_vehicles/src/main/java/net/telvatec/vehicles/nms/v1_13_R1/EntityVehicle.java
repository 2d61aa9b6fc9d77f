/*
 * Runs a rideable vehicle, or one of its seats, as a server armor-stand entity whose behaviour
 * comes from per-part configs merged through AddonManager. Every stand defers to a main stand: the
 * main stand keeps fuel, physics, docking, shield health and saved state, while seats pass damage
 * on to it and relay their rider's controls. Each tick W() first finishes any pending NBT restore,
 * then the main stand sorts its surroundings with getStatus, applies drag and gravity in slowDown,
 * moves, and updates fuel, shields and effects. Every stand handles its own collisions and rider
 * keys. a(float, float, float) turns rider input into motion on the main stand.
 */
package net.telvatec.vehicles.nms.v1_13_R1;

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
import net.telvatec.vehicles.nms.NMSu;
import net.telvatec.vehicles.nms.reflect.EntityCommon;
import net.minecraft.server.v1_13_R1.AxisAlignedBB;
import net.minecraft.server.v1_13_R1.BlockPosition;
import net.minecraft.server.v1_13_R1.BlockWaterLily;
import net.minecraft.server.v1_13_R1.DamageSource;
import net.minecraft.server.v1_13_R1.Entity;
import net.minecraft.server.v1_13_R1.EntityArmorStand;
import net.minecraft.server.v1_13_R1.EntityDamageSource;
import net.minecraft.server.v1_13_R1.EntityDamageSourceIndirect;
import net.minecraft.server.v1_13_R1.EntityHuman;
import net.minecraft.server.v1_13_R1.EntityLiving;
import net.minecraft.server.v1_13_R1.EntityPlayer;
import net.minecraft.server.v1_13_R1.EnumMoveType;
import net.minecraft.server.v1_13_R1.Fluid;
import net.minecraft.server.v1_13_R1.IBlockData;
import net.minecraft.server.v1_13_R1.IEntitySelector;
import net.minecraft.server.v1_13_R1.MathHelper;
import net.minecraft.server.v1_13_R1.NBTTagCompound;
import net.minecraft.server.v1_13_R1.NBTTagList;
import net.minecraft.server.v1_13_R1.OperatorBoolean;
import net.minecraft.server.v1_13_R1.SoundEffect;
import net.minecraft.server.v1_13_R1.SoundEffects;
import net.minecraft.server.v1_13_R1.TagsFluid;
import net.minecraft.server.v1_13_R1.Vec3D;
import net.minecraft.server.v1_13_R1.Vector3f;
import net.minecraft.server.v1_13_R1.VoxelShape;
import net.minecraft.server.v1_13_R1.VoxelShapes;
import net.minecraft.server.v1_13_R1.World;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.craftbukkit.v1_13_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_13_R1.event.CraftEventFactory;
import org.bukkit.craftbukkit.v1_13_R1.inventory.CraftItemStack;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * A main stand and its seat stands share state through the main field: fuel, boost, docking
 * control and generalStatus are always read from main, so a seat works only while main is set and
 * alive.
 */
@SuppressWarnings("deprecation")
public class EntityVehicle extends EntityArmorStand {
	/**
	 * Config file name, saved as CustomFile; loading it from NBT sets waitForValidation so W()
	 * reloads all parts once the entity is valid.
	 */
	public String file;
	/**
	 * Part names indexed by EnumCarPart ordinal; null slots are skipped when saving.
	 */
	public String[] customParts = new String[6];
	/**
	 * Shield health per part, same indexing. The HELMET slot is copied from the entity's own
	 * health after damage, and its regen is copied back into that health, so the two stay in step.
	 */
	public Float[] customPartHealths = new Float[6];
	protected Inventory inventory;
	protected CrackShot.Gun gun;
	private String cachedGun;
	protected UUID owner;
	/**
	 * fuelled is set on the main stand by every a() call; ownControl comes from updateDocking each
	 * tick, and while it is false a() ignores steering.
	 */
	private boolean fuelled, vtol, ownControl = true;
	protected boolean locked;
	/**
	 * Stand this one defers to; W() and a() mark this stand dead when it is null or dead.
	 */
	protected EntityVehicle main;
	/**
	 * Integer.MIN_VALUE means unset, and then CustomData is not written.
	 */
	protected int seatNumber = 0, data = Integer.MIN_VALUE;
	/**
	 * Integer.MIN_VALUE means the action has never fired, so the first press always passes the
	 * cooldown check.
	 */
	private int jumpDelay = Integer.MIN_VALUE, sprintDelay = Integer.MIN_VALUE;
	/**
	 * waitForValidation must clear, through a reload in W(), before loadLater can run, so
	 * inventories are filled only after the parts are reloaded.
	 */
	protected boolean despawning, waitForValidation, display;
	/**
	 * NBT compound kept by a(NBTTagCompound) until loadLater copies locks and inventories from it.
	 */
	private NBTTagCompound waitForLoad;
	private Map<Integer, CustomVehicle.DockingInfo> dockedPorts = new HashMap<>();
	/**
	 * Seat stands of this vehicle; null entries are skipped everywhere, and loadLater maps list
	 * index i to the NBT key number i + 1.
	 */
	protected List<CustomArmorStand> passengers = new ArrayList<>();
	/**
	 * ticksLived value at which the fuel runs out; a() tries to refuel once ticksLived reaches it.
	 */
	private int fuelBurnout;
	/**
	 * Friction average stored by getStatus on land and used as the horizontal drag factor in
	 * slowDown.
	 */
	private float feltFriction;
	/**
	 * boost holds a speed multiplier and the number of calls it still lasts; highestSourceY is the
	 * fluid surface height used for floating.
	 */
	private double highestSourceY, yMotion, boost[] = {1, 0};
	/**
	 * Status of this tick and of the previous one; slowDown compares them to catch a vehicle that
	 * has just fallen into fluid.
	 */
	private EntityCommon.EnumStatus generalStatus, lastStatus;

	/**
	 * Creates the CustomArmorStand wrapper on first use and then returns the same one, so
	 * getCustom() can always cast it.
	 */
	@Override
	public CraftEntity getBukkitEntity() {
		if (bukkitEntity == null)
			bukkitEntity = new CustomArmorStand(world.getServer(), this);
		return bukkitEntity;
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
	 * Reads single string keys: "vehicle" picks the config, and with neither it nor CustomFile
	 * present load(null) runs. Each armour-slot key then sets one custom part. Any Throwable is
	 * logged and the entity dies.
	 */
	@Override
	public void f(NBTTagCompound nbttagcompound) {
		super.f(nbttagcompound);
		try {
			if (nbttagcompound.hasKey("vehicle"))
				getCustom().load(nbttagcompound.getString("vehicle"));
			else if (!nbttagcompound.hasKey("CustomFile"))
				getCustom().load(null);
			if (nbttagcompound.hasKey("Helmet"))
				getCustom().setCustomPart(EnumCarPart.HELMET, nbttagcompound.getString("Helmet"));
			if (nbttagcompound.hasKey("Boots"))
				getCustom().setCustomPart(EnumCarPart.ACCESSORY_BOOTS, nbttagcompound.getString("Boots"));
			if (nbttagcompound.hasKey("Left arm"))
				getCustom().setCustomPart(EnumCarPart.ACCESSORY_LEFT_ARM, nbttagcompound.getString("Left arm"));
			if (nbttagcompound.hasKey("Right arm"))
				getCustom().setCustomPart(EnumCarPart.ACCESSORY_RIGHT_ARM, nbttagcompound.getString("Right arm"));
			if (nbttagcompound.hasKey("Chestplate"))
				getCustom().setCustomPart(EnumCarPart.ACCESSORY_CHEST, nbttagcompound.getString("Chestplate"));
			if (nbttagcompound.hasKey("Leggings"))
				getCustom().setCustomPart(EnumCarPart.ACCESSORY_LEGS, nbttagcompound.getString("Leggings"));
		} catch (Throwable e) { Main.error("Unable to load a vehicle from NBT data: " + e); die(); }
	}
	
	/**
	 * Writes only on the main stand; a seat writes nothing, not even the base entity data.
	 */
	@Override
	public void b(NBTTagCompound nbttagcompound) {
		if (getCustom().isMain()) {
			super.b(nbttagcompound);
			nbttagcompound.setByte("CustomVehicleMain", (byte) 1);
			// Six slots, matching the array sizes; keys are "Custom" plus the part name, with
			// "Health" appended for shields.
			for (int i = 0; i < 6; i++) {
				if (customParts[i] != null)
					nbttagcompound.setString("Custom" + EnumCarPart.nameOf(i), customParts[i]);
				if (customPartHealths[i] != null)
					nbttagcompound.setFloat("Custom" + EnumCarPart.nameOf(i) + "Health", customPartHealths[i]);
			}
			if (file != null)
				nbttagcompound.setString("CustomFile", file);
			// Only a gun whose item has a display name is recorded.
			if (gun != null && gun.item != null && gun.item.hasItemMeta() && gun.item.getItemMeta().hasDisplayName())
				nbttagcompound.setString("GunDisplay", gun.item.getItemMeta().getDisplayName());
			if (data != Integer.MIN_VALUE)
				nbttagcompound.setInt("CustomData", data);
			// The UUID is split into two longs, which a(NBTTagCompound) joins again only when both
			// keys exist.
			if (owner != null) {
				nbttagcompound.setLong("CustomVehicleOwnerUUIDLeast", owner.getLeastSignificantBits());
				nbttagcompound.setLong("CustomVehicleOwnerUUIDMost", owner.getMostSignificantBits());
			}
			if (locked)
				nbttagcompound.setBoolean("Custom0Locked", true);
			// Null slots are skipped, so the saved list is compacted; on load loadLater puts the
			// items back at indices 0, 1, 2 … and gaps between items are lost.
			if (inventory != null) {
				NBTTagList inventory = new NBTTagList();
				for (org.bukkit.inventory.ItemStack item : this.inventory.getContents())
					if (item != null) {
						NBTTagCompound tag = new NBTTagCompound();
						CraftItemStack.asNMSCopy(item).save(tag);
						inventory.add(tag);
					}
				nbttagcompound.set("Custom0Inventory", inventory);
			}
			// Seat locks and inventories use the seat's own number from getSeat() in the key.
			CustomArmorStand seat;
			for (int i = 0; i < passengers.size(); i++)
				if ((seat = passengers.get(i)) != null) {
					if (seat.getHandle().locked)
						nbttagcompound.setBoolean("Custom" + seat.getSeat() + "Locked", true);
					Inventory inventory;
					if ((inventory = seat.getInventory()) != null) {
						NBTTagList list = new NBTTagList();
						for (org.bukkit.inventory.ItemStack item : inventory.getContents())
							if (item != null) {
								NBTTagCompound tag = new NBTTagCompound();
								CraftItemStack.asNMSCopy(item).save(tag);
								list.add(tag);
							}
						// An empty seat inventory writes no key, and loadLater then leaves that
						// inventory untouched.
						if (!list.isEmpty())
							nbttagcompound.set("Custom" + seat.getSeat() + "Inventory", list);
					}
				}
		}
	}
	
	/**
	 * Restores the keys written by b(NBTTagCompound). A compound with neither CustomVehicleMain
	 * nor any of the keys read by f(NBTTagCompound) makes the entity die, which is what happens to
	 * the empty data that seats write.
	 */
	@Override
	public void a(NBTTagCompound nbttagcompound) {
		super.a(nbttagcompound);
		if (nbttagcompound.hasKey("CustomVehicleMain")) {
			for (EnumCarPart part : EnumCarPart.values()) {
				if (nbttagcompound.hasKey("Custom" + part.toString())) {
					customParts[part.ordinal()] = nbttagcompound.getString("Custom" + part.toString());
					// Any stored part name defers the part reload to W(), where it waits until the
					// entity is valid.
					waitForValidation = true;
				}
				if (nbttagcompound.hasKey("Custom" + part.toString() + "Health"))
					customPartHealths[part.ordinal()] = nbttagcompound.getFloat("Custom" + part.toString() + "Health");
			}
			if (nbttagcompound.hasKey("CustomFile")) {
				file = nbttagcompound.getString("CustomFile");
				waitForValidation = true;
			}
			if (nbttagcompound.hasKey("GunDisplay"))
				cachedGun = nbttagcompound.getString("GunDisplay");
			if (nbttagcompound.hasKey("CustomData"))
				data = nbttagcompound.getInt("CustomData");
			if (nbttagcompound.hasKey("CustomVehicleOwnerUUIDMost") && nbttagcompound.hasKey("CustomVehicleOwnerUUIDLeast"))
				owner = new UUID(nbttagcompound.getLong("CustomVehicleOwnerUUIDMost"), nbttagcompound.getLong("CustomVehicleOwnerUUIDLeast"));
			if (nbttagcompound.hasKey("Custom0Locked"))
				locked = true;
			// Kept whole so that seat locks and inventories can be applied later, once the seats
			// exist.
			waitForLoad = nbttagcompound;
		} else if (!nbttagcompound.hasKey("vehicle")
				&& !nbttagcompound.hasKey("Helmet")
				&& !nbttagcompound.hasKey("Boots") 
				&& !nbttagcompound.hasKey("Left arm")
				&& !nbttagcompound.hasKey("Right arm")
				&& !nbttagcompound.hasKey("Chestplate")
				&& !nbttagcompound.hasKey("Leggings")) die();
	}
	
	/**
	 * Reloads every part first so that inventories exist, then fills the main inventory and each
	 * seat's lock and inventory from waitForLoad. List type 10 is the NBT compound tag id.
	 * Clearing waitForLoad at the end makes W() call this only once.
	 */
	private void loadLater() {
		getCustom().reload(EnumCarPart.values());
		if (waitForLoad.hasKey("Custom0Inventory") && inventory != null) {
			NBTTagList list = waitForLoad.getList("Custom0Inventory", 10);
			for (int i = 0; i < list.size(); i++)
				inventory.setItem(i, CraftItemStack.asBukkitCopy(net.minecraft.server.v1_13_R1.ItemStack.a(list.getCompound(i))));
		}
		CustomArmorStand seat;
		for (int i = 0; i < passengers.size(); i++)
			if ((seat = passengers.get(i)) != null) {
				// Seat keys are numbered from 1 because 0 is the main stand's own lock and
				// inventory.
				if (waitForLoad.hasKey("Custom" + (i + 1) + "Locked"))
					seat.getHandle().locked = true;
				Inventory inventory = seat.getInventory();
				if (waitForLoad.hasKey("Custom" + (i + 1) + "Inventory") && inventory != null) {
					NBTTagList list = waitForLoad.getList("Custom" + (i + 1) + "Inventory", 10);
					for (int i2 = 0; i2 < list.size(); i2++)
						inventory.setItem(i2, CraftItemStack.asBukkitCopy(net.minecraft.server.v1_13_R1.ItemStack.a(list.getCompound(i2))));
				}
			}
		waitForLoad = null;
	}
	
	@Nullable
	@Override
	protected SoundEffect d(DamageSource damagesource) {
		return SoundEffects.ENTITY_IRON_GOLEM_HURT;
	}
	
	@Nullable
	@Override
	protected SoundEffect cs() {
		return SoundEffects.ENTITY_IRON_GOLEM_DEATH;
	}
	
	/**
	 * Display stands and seats are always invulnerable; seats pass the hit on to main in
	 * damageEntity. The main stand ignores direct or indirect hits from any entity whose vehicle
	 * has this stand as its main vehicle, so riders cannot hurt their own vehicle. Otherwise the
	 * base check or any addon's "invulnerable.<damagesource.p()>" flag decides.
	 */
	@Override
	public boolean isInvulnerable(DamageSource damagesource) {
		if (!display && getCustom().isMain()) {
			if ((damagesource instanceof EntityDamageSourceIndirect || damagesource instanceof EntityDamageSource) && damagesource.getEntity() != null) {
				Tuple v = Main.nms.getVehicle(damagesource.getEntity().getBukkitEntity());
				if (v != null && getBukkitEntity().equals(((CustomVehicle) v.b).getMainVehicle().getBukkit()))
					return true;
			}
			return super.isInvulnerable(damagesource) || AddonManager.combine(getCustom(), "invulnerable." + damagesource.p(), false, false, AddonManager.OR_C);
		}
		return true;
	}
	
	/**
	 * Scans the main stand's seats for one whose first rider has this Bukkit entity; main must be
	 * set.
	 */
	public boolean hasPassenger(org.bukkit.entity.Entity entity) {
		for (CustomArmorStand passenger : main.passengers)
			if (passenger != null)
				if (passenger.getHandle().bO() != null)
					if (passenger.getHandle().bO().getBukkitEntity().equals(entity))
						return true;
		return false;
	}
	
	/**
	 * For the main stand, spreads damage across part shields before the body. Seats ignore STUCK
	 * damage and hand every other hit to main. Indirect damage caused by one of this vehicle's own
	 * riders is dropped. A creative builder's hit always kills.
	 */
	@Override
	public boolean damageEntity(DamageSource damagesource, float damage) {
		if (damagesource == DamageSource.STUCK && !getCustom().isMain())
			return false;
		if (isInvulnerable(damagesource)) {
			if (!getCustom().isMain() && main != null)
				main.damageEntity(damagesource, damage);
			return false;
		} else if (!world.isClientSide && !dead) {
			if (damagesource instanceof EntityDamageSourceIndirect && damagesource.getEntity() != null && (main.passengers.contains(damagesource.getEntity()) || hasPassenger(damagesource.getEntity().getBukkitEntity())))
				return false;
			boolean creative = damagesource.getEntity() instanceof EntityHuman && ((EntityHuman) damagesource.getEntity()).abilities.canInstantlyBuild;
			// Shields and health change only outside the noDamageTicks window, though the death
			// check below still runs.
			if (!creative && noDamageTicks <= 0) {
				Set<EnumCarPart> shields = new HashSet<>();
				// A part shields only if its config allows this damage key (true by default) and
				// it has health left; HELMET is excluded because it stands for the body itself.
				for (EnumCarPart part : EnumCarPart.values()) if (part != EnumCarPart.HELMET && getCustom().getConfig(part).getBoolean("shield.from." + damagesource.p(), true) && customPartHealths[part.ordinal()] > 0)
					shields.add(part);
				float cpoDamagePer = shields.size(), cpoDamage = 0;
				boolean didDamage = false, anyoneBroke = false;
				for (EnumCarPart part : shields) {
					// Each shield takes an even share of the damage that is left, capped by its
					// health. With 12 damage and shields of 2, 10 and 10 met in that order: min(4,
					// 2)=2 breaks the first and cuts the divisor to 2; min(10/2, 10)=5; min(5/2,
					// 10)=2.5, so 2.5 reaches the body. HashSet order is not fixed, so the split
					// can differ between hits.
					cpoDamage = Math.min(damage / cpoDamagePer, customPartHealths[part.ordinal()]);
					AccessoryTakeDamageEvent e = new AccessoryTakeDamageEvent(main.getCustom(), part, (int) cpoDamagePer, cpoDamage, damage);
					Bukkit.getPluginManager().callEvent(e);
					if (!e.isCancelled()) {
						// Listeners may change the deflected amount; a cancelled event leaves this
						// part and the damage unchanged.
						cpoDamage = e.getDeflectedDamage();
						customPartHealths[part.ordinal()] -= cpoDamage;
						// Never subtracts more than remains, so damage cannot go below zero here.
						damage -= Math.min(cpoDamage, damage);
						if (customPartHealths[part.ordinal()] <= 0) {
							anyoneBroke = true;
							a(cs(), cD(), cE());
							AccessoryBreakEvent broke = new AccessoryBreakEvent(main.getCustom(), part);
							Bukkit.getPluginManager().callEvent(broke);
							String broken = getCustom().getConfig(part).getString("broken");
							if (broken != null)
								for (org.bukkit.entity.Entity passenger : getCustom().getPassengers())
									if (passenger != null && passenger.getPassenger() instanceof Player) {
										broken = broken.replaceAll("\\{name\\}", getCustom().getConfig(part).getString("name", "Craftmoto add-on"));
										passenger.getPassenger().sendMessage(ChatColor.translateAlternateColorCodes('&', broken));
									}
							// Clearing the part removes the broken accessory; one fewer shield now
							// shares the rest of the damage.
							getCustom().setCustomPart(part, "");
							cpoDamagePer--;
						} else
							didDamage = true;
					}
				}
				if (didDamage)
					world.broadcastEntityEffect(this, (byte) 30);
				if (anyoneBroke)
					world.broadcastEntityEffect(this, (byte) 29);
				// Whatever the shields did not absorb comes off the body, and the helmet slot is
				// synced to the new health.
				setHealth(getHealth() - damage);
				customPartHealths[EnumCarPart.HELMET.ordinal()] = getHealth();
				lastDamage = damage;
				noDamageTicks = maxNoDamageTicks;
			}
			// The death path gives every seat the same damage source through die(DamageSource).
			if (creative || getHealth() <= 0) {
				a(cs(), cD(), cE());
				die(damagesource);
			} else if (damage > 0) {
				world.broadcastEntityEffect(this, (byte) 32);
				world.broadcastEntityEffect(this, (byte) 2);
				c(damagesource);
			}
			return true;
		} return true;
	}
	
	/**
	 * An owned main vehicle is first offered to GarageManager.store; when that returns true the
	 * stand stays alive and the callback marks it dead later. Otherwise the death event fires with
	 * the vehicle's drops, every seat is killed with the same source, and main is cleared so any
	 * seat still ticking marks itself dead.
	 */
	@Override
	public void die(DamageSource source) {
		// The "despawnTest" metadata and an already-dead stand both skip the garage and die at
		// once.
		if (main != null && getCustom().isMain() && owner != null && !dead && !getBukkitEntity().hasMetadata("despawnTest"))
			if (GarageManager.store(owner, "death", getCustom(), new GarageManager.GarageCallback() {
				@Override
				public void call() {
					dead = true;
				}
			})) return;
		CraftEventFactory.callEntityDeathEvent(this, EntityCommon.getDrops(getCustom()));
		for (CustomArmorStand passenger : passengers)
			if (passenger != null) {
				passenger.getHandle().setHealth(0);
				if (source == null)
					passenger.getHandle().die();
				else
					passenger.getHandle().die(source);
			}
		// Cleared after the seats are killed so they are not killed twice and references are
		// dropped.
		passengers.clear();
		main = null;
		if (source == null)
			super.die();
		else
			super.die(source);
	}
	
	/**
	 * A null source makes die(DamageSource) call the plain super.die() for this stand and each
	 * seat.
	 */
	@Override public void die() {
		die(null);
	}
	
	/**
	 * Reflective handle to Entity's "ax" field, looked up once and passed to EntityCommon.p.
	 */
	private static final NMSu.RefField vehicleField = NMSu.getRefClass(Entity.class).getField("ax");
	long lastOccupiedTick;
	
	/**
	 * Uses the base behaviour except for a living entity in water for which EntityCommon.p returns
	 * true.
	 */
	@Override
	public void p(Entity entity) {
		if (!(entity instanceof EntityLiving) || !entity.isInWater() || !EntityCommon.p(getCustom(), (LivingEntity) entity.getBukkitEntity(), vehicleField))
			super.p(entity);
	}
	
	/**
	 * Custom name first, then the config's "name", with "Vehicle" when neither exists.
	 */
	@Override
	public String getName() {
		return hasCustomName() ? getCustomName().getString() : getCustom().getCarConfig() == null ? "Vehicle" : getCustom().getCarConfig().getString("name", "Vehicle");
	}
	
	/**
	 * True while the jump key is held after an accepted press; a negative spacebar cooldown uses
	 * it to fire once per press.
	 */
	private boolean jumpPressed;
	
	/**
	 * Every early return pops the profiler section opened here, keeping the push/pop pairs
	 * balanced.
	 */
	@Override
	public void W() {
		world.methodProfiler.a("entityCraftmotoTick");
		// A seat whose main is gone marks itself dead and does nothing more.
		if (main == null || main.dead) {
			dead = true;
			world.methodProfiler.e();
			return;
		}
		// Motion from before this tick's physics, compared later with the new motion for speed
		// thresholds.
		double x = motX, y = motY, z = motZ;
		// Part reload is held back until the entity is valid; only after that can loadLater run.
		if (waitForValidation && getCustom().isMain() && valid) {
			getCustom().reload(EnumCarPart.values());
			waitForValidation = false;
		}
		if (waitForLoad != null && !waitForValidation)
			loadLater();
		if (getCustom().isMain()) {
			// When doUnoccupied returns true the main stand skips its whole tick.
			if (EntityCommon.doUnoccupied(getCustom(), bO() == null)) {
				world.methodProfiler.e();
				return;
			}
			// The status must be refreshed before slowDown, which reads both the old and the new
			// value.
			lastStatus = generalStatus;
			generalStatus = getStatus();
			super.W();
			slowDown();
			move(EnumMoveType.SELF, motX, motY, motZ);
			// Movement can kill the vehicle, and die clears main, so nothing after this may run.
			if (main == null) { // it died while moving: the fall or a collision killed it
				world.methodProfiler.e();
				return;
			}
			// Squared speeds before and after are compared; crossing a configured threshold
			// reloads all parts.
			if (Utils.crossesSpeedThresholds(getCustom(), x * x + y * y + z * z, motX * motX + motY * motY + motZ * motZ))
				getCustom().reload(EnumCarPart.values());
		} else
			super.W();
		checkBlockCollisions();
		if (!display) {
			// The box is widened by 0.2 horizontally and narrowed slightly vertically, so it
			// catches entities beside the stand rather than those above or below it.
			for (Entity entity : world.getEntities(this, getBoundingBox().grow(0.20000000298023224D, -0.009999999776482582D, 0.20000000298023224D), IEntitySelector.a(this))) {
				// Skips the main stand, this stand's rider, the vehicle's own seats and anyone
				// already riding it. An empty seat whose pickup flag for players or mobs is set
				// takes the entity aboard instead of hitting it.
				if (main != null && entity != null && !main.equals(entity) && !entity.equals(bO()) && (!(entity instanceof EntityVehicle) || !main.passengers.contains(((EntityVehicle) entity).getCustom())) && !hasPassenger(entity.getBukkitEntity()))
					if (bO() == null && AddonManager.combine(getCustom(), "seats.pickup_" + (entity.getBukkitEntity() instanceof Player ? "players" : "mobs") + ".seat" + getCustom().getSeat(), false, false, AddonManager.OR_C))
						getBukkitEntity().addPassenger(entity.getBukkitEntity());
					else {
						// Ramming damage applies only above a squared speed of 0.16, that is more
						// than 0.4 blocks per tick; the source is credited to the main rider when
						// there is one.
						if (main.motX * main.motX + main.motY * main.motY + main.motZ * main.motZ > 0.16) {
							float damage = AddonManager.combine(getCustom(), "damage", 1, 0, AddonManager.SUM_C).floatValue();
							if (main.bO() instanceof EntityPlayer)
								entity.damageEntity(DamageSource.playerAttack((EntityHuman) main.bO()), damage);
							else if (main.bO() instanceof EntityLiving)
								entity.damageEntity(DamageSource.mobAttack((EntityLiving) main.bO()), damage);
							else
								entity.damageEntity(DamageSource.GENERIC, damage);
						}
						if (main != null) if (AddonManager.combine(getCustom(), "move.collide_with_mobs", false, false, AddonManager.OR_C))
							main.collide(entity);
					}
			}
			EntityCommon.fuelUpdate(getCustom());
		}
		// Only player riders trigger actions; a nonzero bh picks side 0 when positive and side 1
		// otherwise.
		if (bO() instanceof EntityPlayer) {
			doJumpFunctions((EntityPlayer) bO());
			doSprintFunctions((EntityPlayer) bO());
			if (((EntityPlayer) bO()).bh != 0) doASFunctions((EntityPlayer) bO(), ((EntityPlayer) bO()).bh > 0 ? 0 : 1);
		}
		if (getCustom().isMain()) {
			// Solar charging adds a percentage of the burn time, capped one full burn time ahead.
			// With burn_time 200 and rate 5, each lit tick adds ceil(200×5/100)=10, and
			// fuelBurnout never exceeds ticksLived + 200.
			if (AddonManager.combine(getCustom(), "fuel.solar_panels.enabled", false, false, AddonManager.OR_C) && getWorld().getLightLevel(new BlockPosition(locX, locY, locZ)) >= AddonManager.combine(getCustom(), "fuel.solar_panels.light", 0, 0, AddonManager.SUM_C).intValue()) {
				int burnTime = AddonManager.combine(getCustom(), "fuel.burn_time", 0, 0, AddonManager.SUM_C).intValue();
				int addThis = (int) Math.ceil(burnTime * AddonManager.combine(getCustom(), "fuel.solar_panels.rate", 0, 0, AddonManager.SUM_C).doubleValue() / 100.0);
				main.fuelBurnout = Math.min(main.ticksLived + burnTime, main.fuelBurnout + addThis);
			}
			EntityCommon.showFuel(getCustom(), false);
			// Docking updates decide whether the driver keeps control on the next a() call.
			ownControl = EntityCommon.updateDocking(getCustom(), dockedPorts.entrySet().iterator());
			for (CustomArmorStand passenger : passengers)
				updatePassenger(passenger);
			// Sums the configured maximum shields and the current ones for the health bar; each
			// part below its maximum regains regen_speed per tick, capped at shield.health, and
			// the helmet regen also heals the entity while it is alive.
			float maxHealth = 0, health = 0;
			for (int i2 = 0; i2 < customPartHealths.length; i2++) {
				FileConfiguration config = getCustom().getConfig(EnumCarPart.fromOrdinal(i2));
				maxHealth += config.getDouble("shield.health", 0);
				if (customPartHealths[i2] < config.getDouble("shield.health", 0)) {
					customPartHealths[i2] += (float) config.getDouble("shield.regen_speed", 0);
					customPartHealths[i2] = Math.min(customPartHealths[i2], (float) config.getDouble("shield.health"));
					if (!dead && getHealth() > 0 && i2 == EnumCarPart.HELMET.ordinal())
						setHealth(customPartHealths[i2]);
				}
				health += customPartHealths[i2];
			}
			if (!display && maxHealth > 0 && AddonManager.combine(getCustom(), "appearance.show_health", false, false, AddonManager.OR_C))
				EntityCommon.healthUpdate(getCustom(), health / maxHealth);
			if (!display) {
				for (EnumCarPart part : EnumCarPart.values()) {
					FileConfiguration config = getCustom().getConfig(part);
					// Idle sounds play only when fuelled and nearly still, below a squared speed
					// of 0.01; a frequency of 0 is raised to 1 so the modulo is safe.
					if (fuelled && config.isSet("sound.idle.sound") && ticksLived % Math.max(1, config.getInt("sound.idle.frequency", 20)) == 0 && main.motX * main.motX + main.motY * main.motY + main.motZ * main.motZ < 0.01)
						EntityCommon.playSound(getCustom(), config.getString("sound.idle.sound"));
					if (fuelled && config.isSet("effect.type") && ticksLived % Math.max(1, config.getInt("effect.frequency", 20)) == 0)
						playEffect("", config);
					// Hurt particles show once health drops to the part's cutoff; an unknown
					// particle name is swallowed by the outer catch.
					if (config.isSet("effect.hurt.type") && getHealth() > 0 && getHealth() <= config.getDouble("effect.hurt.health_cutoff"))
						if (ticksLived % Math.max(1, config.getInt("effect.hurt.frequency", 20)) == 0)
							try {
								Particle particle = Particle.valueOf(config.getString("effect.hurt.type"));
								double offX = config.getDouble("effect.hurt.offset.x", 0), offZ = config.getDouble("effect.hurt.offset.z", 0), offY = config.getDouble("effect.hurt.offset.y", 0);
								// The x and z offsets are turned with the yaw, and the vertical
								// offset is scaled by 1 − sin(pitch) unless the sign check sets
								// that factor to 0.
								Vec3D vec31 = (new Vec3D(offX, 0.0D, 0.0D)).b(-this.yaw * 0.017453292F - 1.5707964F);
								Vec3D vec32 = (new Vec3D(offZ, 0.0D, 0.0D)).b(-this.yaw * 0.017453292F);
								float offM = MathHelper.sin(pitch * 0.017453292F);
								if (MathHelper.sin(this.yaw * 0.017453292F) * (vec31.x + vec32.x) > 0.0 || MathHelper.sin(this.yaw * 0.017453292F - 1.5707964F) * (vec31.z + vec32.z) > 0.0)
									offM = 0.0F;
								// More particles as health falls: a multiplier of 20 at health 4
								// gives 5. Counts of 0 or of 1000 and more are skipped.
								int amount = (int) (config.getDouble("effect.hurt.amount_multiplier") / getHealth());
								if (amount < 1000 && amount > 0)
									try {
										// First tries with the configured particle data, then
										// retries without it if that call throws.
										getBukkitEntity().getWorld().spawnParticle(particle, locX + vec31.x + vec32.x, locY + (offY * (1.0F - offM)), locZ + vec31.z + vec32.z, amount, 0, 0, 0, config.getDouble("effect.hurt.extra", 0.2), config.get("effect.hurt.data"));
									} catch (Exception e) {
										getBukkitEntity().getWorld().spawnParticle(particle, locX + vec31.x + vec32.x, locY + (offY * (1.0F - offM)), locZ + vec31.z + vec32.z, amount, 0, 0, 0, config.getDouble("effect.hurt.extra", 0.2));
									}
							} catch (IllegalArgumentException e2) { }
				}
			}
		}
		world.methodProfiler.e();
	}
	
	/**
	 * True only while the stand has no rider.
	 */
	protected boolean q(Entity entity) {
		return bO() == null;
	}
	
	public void updatePassenger(CustomArmorStand passenger) {
		updatePassenger(passenger, -1);
	}
	
	/**
	 * Returns a zero position when the stand has lost its main.
	 */
	public double[] getLocationOf(int seat, CustomArmorStand passenger, int index) {
		if (main == null)
			return new double[3];
		return EntityCommon.getLocationOf(getCustom(), seat, index, main.aJ(), passenger.getHandle().aI());
	}
	
	public void updatePassenger(CustomArmorStand passenger, int seat) {
		EntityCommon.updatePassenger(getCustom(), passenger, seat);
	}
	
	/**
	 * Fires the seat's sprint action while the rider sprints. A nonzero cooldown waits that many
	 * main ticks between uses; once it has fired, a negative cooldown blocks it for good.
	 */
	private void doSprintFunctions(EntityPlayer human) {
		if (!human.isSprinting()) return;
		int originalDelay = this.sprintDelay;
		int cooldown = AddonManager.combine(getCustom(), "seats.control.seat" + getCustom().getSeat() + ".cooldown", 0, 0, AddonManager.SUM_C).intValue();
		if (this.sprintDelay != Integer.MIN_VALUE && (cooldown < 0 || main.ticksLived - this.sprintDelay < cooldown)) return;
		// The delay is set before the event so a cancelled action can put back the previous value.
		this.sprintDelay = main.ticksLived;
		String s = AddonManager.combine(getCustom(), "seats.control.seat" + getCustom().getSeat() + ".action", "", "", AddonManager.STR_C);
		PlayerUseVehicleActionEvent.EnumVehicleAction a = PlayerUseVehicleActionEvent.EnumVehicleAction.fromString(s);
		if (a != null) {
			PlayerUseVehicleActionEvent e = new PlayerUseVehicleActionEvent(human.getBukkitEntity(), getCustom(), a);
			Bukkit.getPluginManager().callEvent(e);
			if (e.isCancelled()) {
				this.sprintDelay = originalDelay;
				return;
			}
		}
		EntityCommon.doActions(getCustom(), human.getBukkitEntity(), s, "control");
	}
	
	/**
	 * Last fire tick for side 0 and side 1, MIN_VALUE meaning never.
	 */
	private int[] ASDelay = new int[] { Integer.MIN_VALUE, Integer.MIN_VALUE };
	
	/**
	 * Same cooldown and cancel rules as doSprintFunctions, using the "left" or "right" config
	 * branch for the side chosen in W().
	 */
	@SuppressWarnings("unused")
	private void doASFunctions(EntityPlayer human, int side) {
		if (!human.isSprinting()) return;
		int originalDelay = ASDelay[side];
		int cooldown = AddonManager.combine(getCustom(), "seats." + (side == 0 ? "left" : "right") + ".seat" + getCustom().getSeat() + ".cooldown", 0, 0, AddonManager.SUM_C).intValue();
		if (ASDelay[side] != Integer.MIN_VALUE && (cooldown < 0 || main.ticksLived - ASDelay[side] < cooldown)) return;
		ASDelay[side] = main.ticksLived;
		String s = AddonManager.combine(getCustom(), "seats." + (side == 0 ? "left" : "right") + ".seat" + getCustom().getSeat() + ".action", "", "", AddonManager.STR_C);
		PlayerUseVehicleActionEvent.EnumVehicleAction a = PlayerUseVehicleActionEvent.EnumVehicleAction.fromString(s);
		if (a != null) {
			PlayerUseVehicleActionEvent e = new PlayerUseVehicleActionEvent(human.getBukkitEntity(), getCustom(), a);
			Bukkit.getPluginManager().callEvent(e);
			if (e.isCancelled()) {
				ASDelay[side] = originalDelay;
				return;
			}
		}
		EntityCommon.doActions(getCustom(), human.getBukkitEntity(), s, side == 0 ? "left" : "right");
	}
	
	/**
	 * Reads the rider's jump flag reflectively; a read error ends the call quietly. With cooldown
	 * 10 and the key held, an action at tick 100 fires again at 110; with a negative cooldown it
	 * fires once per press, after the flag has gone false.
	 */
	private void doJumpFunctions(EntityPlayer human) {
		boolean lastJumpPressed = jumpPressed;
		int lastDelay = jumpDelay;
		try {
			if (!Main.nms.jump().getBoolean(human)) {
				if (jumpPressed)
					jumpPressed = false;
				return;
			}
		} catch (Exception e) { return; }
		int cooldown = AddonManager.combine(getCustom(), "seats.spacebar.seat" + getCustom().getSeat() + ".cooldown", 0, 0, AddonManager.SUM_C).intValue();
		if (jumpDelay != Integer.MIN_VALUE && (cooldown < 0 || main.ticksLived - jumpDelay < cooldown) && (cooldown >= 0 || jumpPressed)) return;
		jumpDelay = main.ticksLived;
		jumpPressed = true;
		String s = AddonManager.combine(getCustom(), "seats.spacebar.seat" + getCustom().getSeat() + ".action", "", "", AddonManager.STR_C);
		PlayerUseVehicleActionEvent.EnumVehicleAction a = PlayerUseVehicleActionEvent.EnumVehicleAction.fromString(s);
		if (a != null) {
			PlayerUseVehicleActionEvent e = new PlayerUseVehicleActionEvent(human.getBukkitEntity(), getCustom(), a);
			Bukkit.getPluginManager().callEvent(e);
			if (e.isCancelled()) {
				// A cancelled event puts back both the pressed flag and the delay, so the next
				// tick can try again.
				jumpPressed = lastJumpPressed;
				jumpDelay = lastDelay;
				return;
			}
		}
		EntityCommon.doActions(getCustom(), human.getBukkitEntity(), s, "spacebar");
	}
	
	/**
	 * With no section the effect keys come from the combined addon config; otherwise from the
	 * first section given. A non-empty prefix becomes a sub-key such as "effect.<prefix>.type". An
	 * unknown particle name is swallowed.
	 */
	@SuppressWarnings("deprecation")
	protected void playEffect(String prefix, ConfigurationSection... section) {
		if (!prefix.isEmpty()) prefix = prefix + ".";
		try {
			Particle particle = Particle.valueOf(section.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "type", "", "", AddonManager.STR_C) : section[0].getString("effect." + prefix + "type"));
			double x = section.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "offset.x", 0, 0, AddonManager.SUM_C).doubleValue() : section[0].getDouble("effect." + prefix + "offset.x", 0);
			double z = section.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "offset.z", 0, 0, AddonManager.SUM_C).doubleValue() : section[0].getDouble("effect." + prefix + "offset.z", 0);
			double y = section.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "offset.y", 0, 0, AddonManager.SUM_C).doubleValue() : section[0].getDouble("effect." + prefix + "offset.y", 0);
			Vec3D vec31 = (new Vec3D(x, 0.0D, 0.0D)).b(-this.yaw * 0.017453292F - 1.5707964F);
			Vec3D vec32 = (new Vec3D(z, 0.0D, 0.0D)).b(-this.yaw * 0.017453292F);
			float offM = MathHelper.sin(pitch * 0.017453292F);
			if (MathHelper.sin(this.yaw * 0.017453292F) * (vec31.x + vec32.x) > 0.0 || MathHelper.sin(this.yaw * 0.017453292F - 1.5707964F) * (vec31.z + vec32.z) > 0.0)
				offM = 0.0F;
			// Tries with particle data first; if the call throws, spawns again without data.
			try {
				getBukkitEntity().getWorld().spawnParticle(particle, locX + vec31.x + vec32.x, locY + (y * (1.0F - offM)), locZ + vec31.z + vec32.z, section.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "amount", 0, 0, AddonManager.SUM_C).intValue() : section[0].getInt("effect." + prefix + "amount"), 0, 0, 0, section.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "extra", 0, 0, AddonManager.SUM_C).doubleValue() : section[0].getDouble("effect." + prefix + "extra", 0.2), section.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "data", 0, 0, AddonManager.SUM_C).doubleValue() : section[0].get("effect." + prefix + "data"));
			} catch (Exception e) {
				getBukkitEntity().getWorld().spawnParticle(particle, locX + vec31.x + vec32.x, locY + (y * (1.0F - offM)), locZ + vec31.z + vec32.z, section.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "amount", 0, 0, AddonManager.SUM_C).intValue() : section[0].getInt("effect." + prefix + "amount"), 0, 0, 0, section.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "extra", 0, 0, AddonManager.SUM_C).doubleValue() : section[0].getDouble("effect." + prefix + "extra", 0.2));
			}
		} catch (IllegalArgumentException e) { }
	}
	
	/**
	 * Drives the main stand from this stand's rider. When fuel runs out and refuel returns true,
	 * the vehicle is marked unfuelled and gets no input this call. Only a seat with steering
	 * control, while docking allows it, may push the vehicle.
	 */
	@Override
	public void a(float strafe, float vertical, float forward) {
		if (main == null || main.dead) {
			dead = true;
			return;
		}
		if (main.fuelBurnout <= main.ticksLived && EntityCommon.refuel(getCustom(), null)) {
			main.fuelled = false;
			return;
		} else
			main.fuelled = true;
		// Drive sounds are tied to the main stand moving faster than a squared speed of 0.01.
		if (getCustom().isMain() && motX * motX + motY * motY + motZ * motZ >= 0.01)
			for (EnumCarPart part : EnumCarPart.values()) {
				FileConfiguration config = getCustom().getConfig(part);
				if (fuelled && config.isSet("sound.drive.sound") && ticksLived % Math.max(1, config.getInt("sound.drive.frequency", 20)) == 0)
					EntityCommon.playSound(getCustom(), config.getString("sound.drive.sound"));
			}
		if (bO() != null && bO() instanceof EntityLiving) {
			if (!main.ownControl || !getCustom().hasControlOfSteering(getCustom().getSeat()))
				return;
			boolean asWASD = AddonManager.combine(getCustom(), "move.strafe.as_wasd", false, false, AddonManager.OR_C);
			if (!asWASD)
				EntityCommon.turn(getCustom());
			main.Q = AddonManager.combine(getCustom(), "move.climb", 0.0, 0.0, AddonManager.SUM_C).floatValue();
			EntityLiving rider = (EntityLiving) bO();
			// Degrees to radians; yaw 0 gives f1=1 and f2=0, so forward input pushes along +Z,
			// while yaw 90 gives f2=−1 and pushes along −X.
			float f1 = MathHelper.cos(main.yaw * 0.017453292F);
			float f2 = MathHelper.sin(-main.yaw * 0.017453292F);
			int directed = AddonManager.combine(getCustom(), "move.normal.reverse_directions", false, false, AddonManager.OR_C) ? -1 : 1;
			int verticalSign = AddonManager.combine(getCustom(), "move.vertical.reverse_directions", false, false, AddonManager.OR_C) ? -1 : 1;
			double acceleration = AddonManager.combine(getCustom(), "move.normal.max_acceleration", 0.0, 0.0, AddonManager.SUM_C).doubleValue();
			double acceleration2 = AddonManager.combine(getCustom(), "move.strafe.max_acceleration", 0.0, 0.0, AddonManager.SUM_C).doubleValue();
			// Negative bj input applies the backwards multiplier.
			if (rider.bj < 0)
				acceleration *= AddonManager.combine(getCustom(), "move.multipliers.backwards", 1D, 1D, AddonManager.MULT_C).doubleValue();
			// boost[0] scales acceleration until boost[1] counts down to 0, and one call later it
			// resets to 1. With {2, 3}, four calls use 2 and the fifth uses 1.
			double addedToSpeed = acceleration * main.boost[0], addedToSpeed2 = acceleration2 * main.boost[0];
			if (main.boost[1] > 0)
				main.boost[1] -= 1;
			else
				main.boost[0] = 1;
			String modifier = "";
			// The current terrain status picks a multiplier key; any other status leaves the key
			// as "move.multipliers." with an empty suffix.
			switch (main.generalStatus) {
			case IN_AIR: modifier = "in_air"; break;
			case IN_WATER: modifier = "in_water"; break;
			case ON_LAND: modifier = "on_land"; break;
			case UNDER_FLOWING_WATER: modifier = "underwater"; break;
			case UNDER_WATER: modifier = "underwater"; break;
			default: break;
			} 
			addedToSpeed *= AddonManager.combine(getCustom(), "move.multipliers." + modifier, 1D, 1D, AddonManager.MULT_C).doubleValue();
			addedToSpeed2 *= AddonManager.combine(getCustom(), "move.multipliers." + modifier, 1D, 1D, AddonManager.MULT_C).doubleValue();
			float f3 = MathHelper.sin(main.pitch * 0.017453292F);
			// Without VTOL forward input follows the yaw and pitch; with VTOL it produces an
			// ascent signed by the input, tilted by the pitch.
			if (!main.vtol) {
				main.motX += directed * f2 * rider.bj * addedToSpeed;
				main.motY -= verticalSign * f3 * rider.bj * addedToSpeed;
				main.motZ += directed * f1 * rider.bj * addedToSpeed;
			} else if (rider.bj != 0.0F) {
				double ascent = Math.copySign(AddonManager.combine(getCustom(), "move.vertical.max_acceleration", 0.0, 0.0, AddonManager.SUM_C).doubleValue(), rider.bj) * AddonManager.combine(getCustom(), "move.fly_multipliers." + modifier, 1D, 1D, AddonManager.MULT_C).doubleValue();
				float f4 = MathHelper.cos(main.pitch * 0.017453292F);
				main.motY += (double) (f4 * ascent);
				main.motX += (double) (f2 * f3 * ascent);
				main.motZ += (double) (f1 * f3 * ascent);
			}
			// Strafing either pushes sideways along the heading or, in WASD mode, is handed to
			// turnWasd as a turning input.
			if (!AddonManager.combine(getCustom(), "move.strafe.enabled", false, false, AddonManager.OR_C))
				return;
			directed = AddonManager.combine(getCustom(), "move.strafe.reverse_directions", false, false, AddonManager.OR_C) ? -1 : 1;
			if (!asWASD) {
				main.motZ -= directed * f2 * rider.bh * addedToSpeed2;
				main.motY -= verticalSign * f3 * rider.bh * addedToSpeed2;
				main.motX += directed * f1 * rider.bh * addedToSpeed2;
			} else
				EntityCommon.turnWasd(getCustom(), (directed * addedToSpeed2 * rider.bh));
		}
	}
	
	/**
	 * Checks in order: fully under fluid, body below a fluid surface (IN_WATER), ground friction
	 * above zero (ON_LAND), else IN_AIR. Submersion records the box top as the surface height, and
	 * land records the friction for slowDown.
	 */
	private EntityCommon.EnumStatus getStatus() {
		EntityCommon.EnumStatus status = getPositionStatus();
		if (status != null) {
			highestSourceY = getBoundingBox().e;
			return status;
		} else if (shouldFloatUp())
			return EntityCommon.EnumStatus.IN_WATER;
		else {
			float f = getFriction();
			if (f > 0.0F) {
				feltFriction = f;
				return EntityCommon.EnumStatus.ON_LAND;
			} else
				return EntityCommon.EnumStatus.IN_AIR;
		}
	}
	
	/**
	 * Scans layers upward from the box top through the range set by yMotion, taking the highest
	 * fluid level matching TagsFluid.a in each layer. It returns the first layer that is not full
	 * as its y plus that level, or the layer just past the scan when all are full.
	 */
	private float floatPos() {
		AxisAlignedBB axisalignedbb = this.getBoundingBox();
		int i = MathHelper.floor(axisalignedbb.a);
		int i2 = MathHelper.f(axisalignedbb.d);
		int i3 = MathHelper.floor(axisalignedbb.e);
		int i4 = MathHelper.f(axisalignedbb.e - this.yMotion);
		int i5 = MathHelper.floor(axisalignedbb.c);
		int i6 = MathHelper.f(axisalignedbb.f);
		try (BlockPosition.b pooled = BlockPosition.b.r()) {
			for (int i7 = i3; i7 < i4; i7++) {
				float f = 0.0F;
				for (int i8 = i; i8 < i2; i8++) {
					for (int i9 = i5; i9 < i6; i9++) {
						pooled.f(i8, i7, i9);
						Fluid fluid = this.world.b(pooled);
						if (fluid.a(TagsFluid.a))
							f = Math.max(f, fluid.f());
						if (f >= 1.0F)
							break;
					}
				}
				if (f < 1.0F)
					return (float) pooled.getY() + f;
			}
			return (float) (i4 + 1);
		}
	}
	
	/**
	 * Averages the friction of blocks whose collision shape touches a 0.001-thick slab just under
	 * the box bottom, skipping water lilies. Corner columns of the widened scan are skipped, and
	 * edge columns skip the top and bottom layers.
	 */
	private float getFriction() {
		AxisAlignedBB axisalignedbb = this.getBoundingBox();
		AxisAlignedBB axisalignedbb1 = new AxisAlignedBB(axisalignedbb.a, axisalignedbb.b - 0.001D, axisalignedbb.c, axisalignedbb.d, axisalignedbb.b, axisalignedbb.f);
		int i = MathHelper.floor(axisalignedbb.a) - 1;
		int j = MathHelper.f(axisalignedbb.d) + 1;
		int k = MathHelper.floor(axisalignedbb.b) - 1;
		int l = MathHelper.f(axisalignedbb.e) + 1;
		int i1 = MathHelper.floor(axisalignedbb.c) - 1;
		int j1 = MathHelper.f(axisalignedbb.f) + 1;
		VoxelShape voxelshape = VoxelShapes.a(axisalignedbb1);
		float f = 0.0F;
		int k1 = 0;
		try (BlockPosition.b pooled = BlockPosition.b.r()) {
			for (int l1 = i; l1 < j; ++l1)
				for (int i2 = i1; i2 < j1; ++i2) {
					int j2 = (l1 == i || l1 == j - 1 ? 1 : 0) + (i2 == i1 || i2 == j1 - 1 ? 1 : 0);
					if (j2 != 2)
						for (int k2 = k; k2 < l; ++k2) {
							if (j2 <= 0 || k2 != k && k2 != l - 1) {
								pooled.f(l1, k2, i2);
								IBlockData iblockdata = this.world.getType(pooled);
								if (!(iblockdata.getBlock() instanceof BlockWaterLily) && VoxelShapes.c(iblockdata.h(this.world, pooled).a(l1, k2, i2), voxelshape, OperatorBoolean.AND)) {
									f += iblockdata.getBlock().n();
									++k1; } } } }
		}
		return f / (float) k1;
	}
	
	/**
	 * Returns true when any matching fluid surface in the layer at the box bottom lies above that
	 * bottom, and records the highest such surface for floating.
	 */
	private boolean shouldFloatUp() {
		AxisAlignedBB axisalignedbb = this.getBoundingBox();
		int i = MathHelper.floor(axisalignedbb.a);
		int j = MathHelper.f(axisalignedbb.d);
		int k = MathHelper.floor(axisalignedbb.b);
		int l = MathHelper.f(axisalignedbb.b + 0.001D);
		int i1 = MathHelper.floor(axisalignedbb.c);
		int j1 = MathHelper.f(axisalignedbb.f);
		boolean flag = false;
		this.highestSourceY = Double.MIN_VALUE;
		try (BlockPosition.b pooled = BlockPosition.b.r()) {
			for (int k1 = i; k1 < j; ++k1)
				for (int l1 = k; l1 < l; ++l1)
					for (int i2 = i1; i2 < j1; ++i2) {
						pooled.f(k1, l1, i2);
						Fluid fluid = this.world.b(pooled);
						if (fluid.a(TagsFluid.a)) {
							float f = (float) l1 + fluid.f();
							this.highestSourceY = Math.max(f, this.highestSourceY);
							flag |= axisalignedbb.b < (double) f;
						} } }
		return flag;
	}
	
	/**
	 * UNDER_FLOWING_WATER is returned as soon as any covering fluid has d() false; otherwise
	 * covering fluid gives UNDER_WATER, and none gives null.
	 */
	@Nullable
	private EntityCommon.EnumStatus getPositionStatus() {
		AxisAlignedBB axisalignedbb = this.getBoundingBox();
		double d0 = axisalignedbb.e + 0.001D;
		int i = MathHelper.floor(axisalignedbb.a);
		int j = MathHelper.f(axisalignedbb.d);
		int k = MathHelper.floor(axisalignedbb.e);
		int l = MathHelper.f(d0);
		int i1 = MathHelper.floor(axisalignedbb.c);
		int j1 = MathHelper.f(axisalignedbb.f);
		boolean flag = false;
		try (BlockPosition.b pooled = BlockPosition.b.r()) {
			for (int k1 = i; k1 < j; ++k1)
				for (int l1 = k; l1 < l; ++l1)
					for (int i2 = i1; i2 < j1; ++i2) {
						pooled.f(k1, l1, i2);
						Fluid fluid = this.world.b(pooled);
						if (fluid.a(TagsFluid.a) && d0 < (double) ((float) pooled.getY() + fluid.f()))
							if (!fluid.d())
								return EntityCommon.EnumStatus.UNDER_FLOWING_WATER;
							else
								flag = true;
					}
			return flag ? EntityCommon.EnumStatus.UNDER_WATER : null;
		}
	}
	
	/**
	 * Per-tick change to vertical motion: the custom value when enabled, otherwise −0.04.
	 */
	private double gravity() {
		return AddonManager.combine(getCustom(), "move.gravity.use_custom", false, false, AddonManager.OR_C) ? AddonManager.combine(getCustom(), "move.gravity.custom", 0.0, 0.0, AddonManager.SUM_C).doubleValue() : -0.03999999910593033D;
	}
	
	/**
	 * True only when gravity() is exactly 0.
	 */
	public boolean isNoGravity() {
		return gravity() == 0;
	}

	/**
	 * Applies drag and gravity for the current status. When the vehicle has just come out of the
	 * air into fluid, it is snapped to the fluid surface minus the float offset and set to
	 * IN_WATER with vertical motion cleared.
	 */
	private void slowDown() {
		double gravity = gravity();
		double d0 = 0.0D;
		float f = AddonManager.combine(getCustom(), "move.float.offset", 1.25F, 0.0F, AddonManager.SUM_C).floatValue();
		float f1 = 0.05F;
		if (this.lastStatus == EntityCommon.EnumStatus.IN_AIR && generalStatus != EntityCommon.EnumStatus.IN_AIR && generalStatus != EntityCommon.EnumStatus.ON_LAND) {
            this.highestSourceY = this.getBoundingBox().b + (double)f;
            setPosition(locX, this.floatPos() - f + 0.101D, locZ);
            this.motY = 0.0D;
            this.yMotion = 0.0D;
            this.generalStatus = EntityCommon.EnumStatus.IN_WATER;
        } else {
			switch (generalStatus) {
			case IN_AIR:
				f1 = AddonManager.combine(getCustom(), "move.friction.in_air", 0.0, 0.0, AddonManager.SUM_C).floatValue();
				break;
			case IN_WATER:
				if (AddonManager.combine(getCustom(), "move.float.enabled", false, false, AddonManager.OR_C))
					d0 = (highestSourceY - this.getBoundingBox().b) / (double) f;
				f1 = AddonManager.combine(getCustom(), "move.friction.in_water", 0.0, 0.0, AddonManager.SUM_C).floatValue();
				break;
			case ON_LAND:
				// Halving after use makes a human rider's vehicle slide more only until getStatus
				// stores a fresh value.
				f1 = feltFriction;
				if (this.bO() instanceof EntityHuman)
					feltFriction /= 2.0F;
				break;
			case UNDER_FLOWING_WATER:
				// Flowing fluid nearly cancels gravity, whatever gravity() returned.
				gravity = -0.0007D;
				f1 = AddonManager.combine(getCustom(), "move.friction.underwater", 0.0, 0.0, AddonManager.SUM_C).floatValue();
				break;
			case UNDER_WATER:
				if (AddonManager.combine(getCustom(), "move.float.enabled", false, false, AddonManager.OR_C))
					d0 = 0.009999999776482582D;
				f1 = AddonManager.combine(getCustom(), "move.friction.underwater", 0.0, 0.0, AddonManager.SUM_C).floatValue();
				break;
			default:
				break;
			}
			// Horizontal motion is scaled by the status friction, and gravity is always added to
			// the vertical motion.
			motX *= (double) f1;
			motZ *= (double) f1;
			motY += gravity;
			if (d0 > 0.0D) {
				motY += d0 * 0.06153846016296973D;
				this.motY *= 0.75D;
				// Eases pitch toward level while floating: at motY 0.25 a quarter is removed; at
				// motY 1 or more, or below 0, pitch drops straight to 0.
				pitch += -pitch / Math.max(1, 1.0 / motY);
				setHeadPose(new Vector3f(pitch, 0, 0));
				setYawPitch(yaw, pitch);
			}
		}
	}
	
	/**
	 * First entry of bP(), or null when it is empty.
	 */
	@Nullable public net.minecraft.server.v1_13_R1.Entity bO() {
		List<Entity> list = bP();
		return list.isEmpty() ? null : list.get(0);
	}
}
