/*
 * Implements a vehicle as a server-side armor stand. One main entity carries the physics, fuel,
 * shield health, damage handling and saved data, while the seat stands in its passenger list
 * forward damage to it and run per-seat control actions. On the main entity, t_ first reloads
 * parts and restores saved inventories when they are pending. It then classifies the surroundings
 * with getStatus, applies friction, gravity and buoyancy in slowDown, moves, and handles
 * collisions, solar fuel, docking, seat positions, shield regeneration and effects. g reads a
 * living rider's ba and aZ values, checks fuel and steering rights, and adds acceleration to the
 * main entity's motion. Saving in b happens only on the main entity, and a keeps the read compound
 * in waitForLoad until t_ can apply it.
 */
package net.telvatec.vehicles.nms.v1_8_R3;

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
import net.minecraft.server.v1_8_R3.AxisAlignedBB;
import net.minecraft.server.v1_8_R3.BlockFluids;
import net.minecraft.server.v1_8_R3.BlockPosition;
import net.minecraft.server.v1_8_R3.DamageSource;
import net.minecraft.server.v1_8_R3.EntityArmorStand;
import net.minecraft.server.v1_8_R3.EntityDamageSource;
import net.minecraft.server.v1_8_R3.EntityDamageSourceIndirect;
import net.minecraft.server.v1_8_R3.EntityHuman;
import net.minecraft.server.v1_8_R3.EntityLiving;
import net.minecraft.server.v1_8_R3.EntityPlayer;
import net.minecraft.server.v1_8_R3.IBlockAccess;
import net.minecraft.server.v1_8_R3.IBlockData;
import net.minecraft.server.v1_8_R3.Material;
import net.minecraft.server.v1_8_R3.MathHelper;
import net.minecraft.server.v1_8_R3.NBTTagCompound;
import net.minecraft.server.v1_8_R3.NBTTagList;
import net.minecraft.server.v1_8_R3.Vec3D;
import net.minecraft.server.v1_8_R3.Vector3f;
import net.minecraft.server.v1_8_R3.World;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_8_R3.event.CraftEventFactory;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class EntityVehicle extends EntityArmorStand {
	
	/**
	 * Stored under CustomFile; setting it from NBT in a also raises waitForValidation, so t_
	 * reloads every part before anything else.
	 */
	public String file;
	/**
	 * Part names indexed by EnumCarPart ordinal, six slots. b writes each non-null slot, and a
	 * fills them back and flags a reload.
	 */
	public String[] customParts = new String[6];
	/**
	 * Shield health per part, with the same indexing. The HELMET slot mirrors the entity's own
	 * health (see damageEntity and the regen loop in t_), and ACCESSORY_LEFT_ARM is left out of
	 * shielding and regen.
	 */
	public Float[] customPartHealths = new Float[6];
	protected Inventory inventory; 
	protected CrackShot.Gun gun;
	private String cachedGun;
	protected UUID owner;
	private boolean fuelled;
	private boolean vtol;
	/**
	 * Holds the result of EntityCommon.updateDocking, refreshed by t_ on the main entity; g
	 * applies no rider input while main's copy is false.
	 */
	private boolean ownControl = true;
	protected boolean locked;
	/**
	 * The vehicle's main entity. t_ and g mark this entity dead once main is null or dead, and die
	 * clears it on the main entity.
	 */
	protected EntityVehicle main;
	/**
	 * Integer.MIN_VALUE means no CustomData: b skips saving it, and a replaces it only when the
	 * key is present.
	 */
	protected int seatNumber = 0, data = Integer.MIN_VALUE;
	/**
	 * Tick of main at which the last spacebar action ran; MIN_VALUE means none yet, so the first
	 * press ignores the cooldown.
	 */
	private int jumpDelay = Integer.MIN_VALUE;
	/**
	 * Same as jumpDelay, but for the control (sprint) action.
	 */
	private int sprintDelay = Integer.MIN_VALUE;
	protected boolean despawning;
	protected boolean waitForValidation;
	/**
	 * When set, the entity takes no damage and skips collisions, fuel updates, the health bar and
	 * idle effects.
	 */
	protected boolean display;
	/**
	 * Compound kept from a until loadLater applies inventories and locks; null once applied.
	 */
	private NBTTagCompound waitForLoad;
	private Map<Integer, CustomVehicle.DockingInfo> dockedPorts = new HashMap<>();
	/**
	 * Seat stands of this vehicle. hasPassenger, collisions and die read the main entity's list.
	 */
	protected List<CustomArmorStand> passengers = new ArrayList<>();
	/**
	 * Compared with main.ticksLived; fuel counts as spent once ticksLived reaches it. Solar
	 * charging in t_ pushes it forward.
	 */
	private int fuelBurnout;

	/**
	 * Average block friction under the vehicle, stored by getStatus when on land and used by
	 * slowDown as the horizontal multiplier.
	 */
	private float feltFriction;
	/**
	 * highestSourceY is the water surface height used for floating; yMotion extends the upward
	 * scan in floatPos.
	 */
	private double highestSourceY, yMotion;
	/**
	 * Acceleration multiplier and the number of calls to g it stays active for before it resets to
	 * 1.
	 */
	private double[] boost = { 1, 0 };
	/**
	 * Status from the current and the previous pass of t_; slowDown compares them to detect a
	 * landing in water.
	 */
	public EntityCommon.EnumStatus generalStatus, lastStatus;
	long lastOccupiedTick;
	
	@Override
	public CraftEntity getBukkitEntity() {
		if (bukkitEntity == null) bukkitEntity = new CustomArmorStand(world.getServer(), this);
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
	 * On the main entity, reads the plain keys vehicle, Helmet, Boots, Left arm, Right arm,
	 * Chestplate and Leggings after the superclass read. vehicle selects what to load, a compound
	 * with neither vehicle nor CustomFile loads with null, and each accessory key sets its part.
	 * Any Throwable is logged through Main.error and the entity is removed with die().
	 */
	@Override
	public void f(NBTTagCompound compound) {
		super.f(compound);
		if (getCustom().isMain()) {
			try {
				if (compound.hasKey("vehicle")) {
					getCustom().load(compound.getString("vehicle"));
				}
				else if (!compound.hasKey("CustomFile")) {
					getCustom().load(null);
				}
				if (compound.hasKey("Helmet")) getCustom().setCustomPart(EnumCarPart.HELMET, compound.getString("Helmet"));
				if (compound.hasKey("Boots")) getCustom().setCustomPart(EnumCarPart.ACCESSORY_BOOTS, compound.getString("Boots"));
				if (compound.hasKey("Left arm")) getCustom().setCustomPart(EnumCarPart.ACCESSORY_LEFT_ARM, compound.getString("Left arm"));
				if (compound.hasKey("Right arm")) getCustom().setCustomPart(EnumCarPart.ACCESSORY_RIGHT_ARM, compound.getString("Right arm"));
				if (compound.hasKey("Chestplate")) getCustom().setCustomPart(EnumCarPart.ACCESSORY_CHEST, compound.getString("Chestplate"));
				if (compound.hasKey("Leggings")) getCustom().setCustomPart(EnumCarPart.ACCESSORY_LEGS, compound.getString("Leggings"));
				if (compound.hasKey("CustomVehicleOwnerUUIDMost") && compound.hasKey("CustomVehicleOwnerUUIDLeast")) {
					this.owner = new UUID(compound.getLong("CustomVehicleOwnerUUIDMost"), compound.getLong("CustomVehicleOwnerUUIDLeast"));
				}
			}
			catch (Throwable e) {Main.error("Unable to load a vehicle from NBT data: " + e); die();}
		}
	}

	/**
	 * Writes nothing, not even the superclass data, unless this is the main entity. Seat stands'
	 * locks and inventories are written here instead, under keys built from their seat numbers.
	 */
	@Override
	public void b(NBTTagCompound compound) {
		if (getCustom().isMain()) {
			super.b(compound);
			// Marker that a checks to decide between restoring fields and discarding the entity.
			compound.setByte("CustomVehicleMain", (byte)1);
			for (int i = 0; i < 6; i++) {
				if (customParts[i] != null) compound.setString("Custom" + EnumCarPart.nameOf(i), customParts[i]);
				if (customPartHealths[i] != null) compound.setFloat("Custom" + EnumCarPart.nameOf(i) + "Health", customPartHealths[i]);
			}
			if (file != null) compound.setString("CustomFile", file);
			if (gun != null && gun.item != null && gun.item.hasItemMeta() && gun.item.getItemMeta().hasDisplayName()) {
				compound.setString("GunDisplay", gun.item.getItemMeta().getDisplayName());
			}
			if (data != Integer.MIN_VALUE) compound.setInt("CustomData", data);
			if (owner != null) {
				compound.setLong("CustomVehicleOwnerUUIDLeast", owner.getLeastSignificantBits());
				compound.setLong("CustomVehicleOwnerUUIDMost", owner.getMostSignificantBits());
			}
			if (locked) compound.setBoolean("Custom0Locked", true);
			// Only non-null stacks go into the list, so slot positions are not kept: loadLater
			// puts the nth saved stack into slot n. For example, items in slots 0 and 5 come back
			// in slots 0 and 1. The main list is written even when empty.
			if (inventory != null) {
				NBTTagList list = new NBTTagList();
				for (ItemStack stack : inventory.getContents()) {
					if (stack != null) {
						NBTTagCompound compound1 = new NBTTagCompound();
						CraftItemStack.asNMSCopy(stack).save(compound1);
						list.add(compound1);
					}
				}
				compound.set("Custom0Inventory", list);
			}
			
			CustomArmorStand stand;
			// Seat keys use stand.getSeat(): seat 2 gives Custom2Locked and Custom2Inventory. An
			// empty seat inventory writes no key.
			for (int i = 0; i < passengers.size(); i++) {
				if ((stand = passengers.get(i)) != null) {
					if (stand.getHandle().locked) compound.setBoolean("Custom" + stand.getSeat() + "Locked", true);
					Inventory inventory;
					if ((inventory = stand.getInventory()) != null) {
						NBTTagList list = new NBTTagList();
						for (ItemStack stack : inventory.getContents()) {
							if (stack != null) {
								NBTTagCompound compound1 = new NBTTagCompound();
								CraftItemStack.asNMSCopy(stack).save(compound1);
								list.add(compound1);
							}
						}
						if (!list.isEmpty()) compound.set("Custom" + stand.getSeat() + "Inventory", list);
					}
					
				}
			}
		}
	}

	/**
	 * For compounds marked CustomVehicleMain, copies part names, healths, file, gun display, data,
	 * owner and lock into fields. The whole compound is then kept in waitForLoad, and t_ hands it
	 * to loadLater once the reload step clears waitForValidation.
	 */
	@Override
	public void a(NBTTagCompound waitForLoad) {
		super.a(waitForLoad);
		if (waitForLoad.hasKey("CustomVehicleMain")) {
			for (EnumCarPart part : EnumCarPart.values()) {
				if (waitForLoad.hasKey("Custom" + part.toString())) {
					this.customParts[part.ordinal()] = waitForLoad.getString("Custom" + part.toString());
					this.waitForValidation = true;
				}
				if (waitForLoad.hasKey("Custom" + part.toString() + "Health")) {
					this.customPartHealths[part.ordinal()] = waitForLoad.getFloat("Custom" + part.toString() + "Health");
				}
			}
			if (waitForLoad.hasKey("CustomFile")) {
				this.file = waitForLoad.getString("CustomFile");
				this.waitForValidation = true;
			}
			if (waitForLoad.hasKey("GunDisplay")) cachedGun = waitForLoad.getString("GunDisplay");
			if (waitForLoad.hasKey("CustomData")) data = waitForLoad.getInt("CustomData");
			if (waitForLoad.hasKey("CustomVehicleOwnerUUIDMost") && waitForLoad.hasKey("CustomVehicleOwnerUUIDLeast")) {
				this.owner = new UUID(waitForLoad.getLong("CustomVehicleOwnerUUIDMost"), waitForLoad.getLong("CustomVehicleOwnerUUIDLeast"));
			}
			if (waitForLoad.hasKey("Custom0Locked")) locked = true;
			this.waitForLoad = waitForLoad;
		}
		else if (!waitForLoad.hasKey("vehicle") && !waitForLoad.hasKey("Helmet") && !waitForLoad.hasKey("Boots")
				&& !waitForLoad.hasKey("Left arm") && !waitForLoad.hasKey("Right arm") && !waitForLoad.hasKey("Chestplate")
				&& !waitForLoad.hasKey("Leggings")) {
			die();
		}
	}
	
	/**
	 * Restores the main inventory, then the lock and inventory of each seat stand, and clears
	 * waitForLoad so it runs only once. Lists are read as tag type 10 (compound entries). List
	 * index i is read from the keys of seat i + 1, so it matches what b wrote only when the stand
	 * at index i has seat i + 1.
	 */
	private void loadLater() {
		if (waitForLoad.hasKey("Custom0Inventory") && this.inventory != null) {
			NBTTagList list = waitForLoad.getList("Custom0Inventory", 10);
			for (int i = 0; i < list.size(); i++) {
				this.inventory.setItem(i, CraftItemStack.asBukkitCopy(net.minecraft.server.v1_8_R3.ItemStack.createStack(list.get(i))));
			}
		}
		CustomArmorStand stand;
		for (int i = 0; i < this.passengers.size(); i++) {
			if ((stand = this.passengers.get(i)) != null) {
				if (waitForLoad.hasKey("Custom" + (i+1) + "Locked")) stand.getHandle().locked = true;
				Inventory inventory = stand.getInventory();
				if (waitForLoad.hasKey("Custom" + (i+1) + "Inventory") && inventory != null) {
					NBTTagList list = waitForLoad.getList("Custom" + (i+1) + "Inventory", 10);
					for (int i1 = 0; i1 < list.size(); i1++) {
						inventory.setItem(i1, CraftItemStack.asBukkitCopy(net.minecraft.server.v1_8_R3.ItemStack.createStack(list.get(i1))));
					}
					
				}
			}
		}
		waitForLoad = null;
	}
	
	/**
	 * Sound key played by damageEntity on a hit that does not kill.
	 */
	@Nullable
    protected String bo() {
        return "mob.irongolem.hit";
    }


    /**
     * Sound key played when the vehicle dies or a shield part breaks.
     */
    @Nullable
    protected String bp() {
        return "mob.irongolem.death";
    }
	
	@Override
    public boolean isInvulnerable(DamageSource source) {
		if (display) return true;
		if (getCustom().isMain()) {
			if ((source instanceof EntityDamageSourceIndirect || source instanceof EntityDamageSource) && source.getEntity() != null) {
				Tuple vehicle = Main.nms.getVehicle(source.getEntity().getBukkitEntity());
				if (vehicle != null && getBukkitEntity().equals(((CustomVehicle) vehicle.b).getMainVehicle().getBukkit())) return true;
			}
			return super.isInvulnerable(source) || AddonManager.combine(getCustom(), "invulnerable." + source.p(), false, false, AddonManager.OR_C);
		}
		else return true;
	}
	
	/**
	 * True when the given Bukkit entity rides any seat stand of the main entity; it reads
	 * main.passengers, so main must be set.
	 */
	public boolean hasPassenger(Entity entity) {
		for (CustomArmorStand stand : main.passengers) if (stand != null && stand.getHandle().passenger != null && stand.getHandle().passenger.getBukkitEntity().equals(entity)) return true;
		return false;
	}
	
	@Override
	public boolean damageEntity(DamageSource source, float damage) {
		// STUCK damage on a seat stand is dropped rather than forwarded to main.
		if (source == DamageSource.STUCK && !getCustom().isMain()) return false;
		if (isInvulnerable(source)) {
			if (!getCustom().isMain() && main != null) main.damageEntity(source, damage);
			return false;
		}
		else if (!world.isClientSide && !dead) {
			// Indirect damage, such as a projectile, from an entity riding this vehicle is
			// ignored.
			if (((source instanceof EntityDamageSourceIndirect) && source.getEntity() != null && (main.passengers.contains(source.getEntity()) || hasPassenger(source.getEntity().getBukkitEntity())))) return false;
			// Creative attackers skip the damage maths and go straight to die below. Otherwise
			// damage applies only when noDamageTicks has run out, after which maxNoDamageTicks of
			// immunity follow.
			boolean isCreative = source.getEntity() instanceof EntityHuman && ((EntityHuman) source.getEntity()).abilities.canInstantlyBuild;
			if (!isCreative && this.noDamageTicks <= 0) {
				Set<EnumCarPart> set = new HashSet<>();
				// Shielding parts are the parts other than HELMET and ACCESSORY_LEFT_ARM whose
				// config allows shield.from.<source> (default true) and whose health is above
				// zero.
				for (EnumCarPart part : EnumCarPart.values()) if (part != EnumCarPart.HELMET && part != EnumCarPart.ACCESSORY_LEFT_ARM && getCustom().getConfig(part).getBoolean("shield.from." + source.p(), true) && this.customPartHealths[part.ordinal()] > 0) set.add(part);
				float partCount = set.size();
				boolean anyBroken = false, anyDamaged = false;
                for (EnumCarPart part : set) {
                	// Each part is offered the remaining damage divided by the remaining part
                	// count, capped at its health. Example: 10 damage over parts with 3 and 20
                	// health, where the event reports the offered amount: the first is offered
                	// min(5, 3) = 3 and breaks, damage falls to 7 and the count to 1, so the
                	// second is offered min(7, 20) = 7. HashSet order decides which part goes
                	// first.
                	float min = Math.min(damage / partCount, this.customPartHealths[part.ordinal()]);
                	AccessoryTakeDamageEvent event = new AccessoryTakeDamageEvent(main.getCustom(), part, (int) partCount, min, damage);
                	Bukkit.getPluginManager().callEvent(event);
                    if (!event.isCancelled()) {
                    	float deflectedDamage = event.getDeflectedDamage();
                    	this.customPartHealths[part.ordinal()] -= deflectedDamage;
                        damage -= Math.min(deflectedDamage, damage);
                    	if (this.customPartHealths[part.ordinal()] <= 0) {
                    		anyBroken = true;
                    		this.makeSound(this.bp(), this.bB(), this.bC());
                    		AccessoryBreakEvent event1 = new AccessoryBreakEvent(main.getCustom(), part);
                    		Bukkit.getPluginManager().callEvent(event1);
                    		String s;
                    		if ((s = getCustom().getConfig(part).getString("broken")) != null) for (Entity entity : getCustom().getPassengers()) if (entity != null && entity.getPassenger() instanceof Player) {
                    			s = s.replaceAll("\\{name\\}", getCustom().getConfig(part).getString("name", "Craftmoto add-on"));
                    			entity.getPassenger().sendMessage(ChatColor.translateAlternateColorCodes('&', s));
                    		}
                    		// A broken part is cleared with an empty name and partCount drops, so
                    		// the parts still in the loop share the rest among fewer parts. A
                    		// broken part does not count as damaged.
                    		getCustom().setCustomPart(part, "");
                    		--partCount;
                    		continue;
                    	}
                    	anyDamaged = true;
                    }
                }
                // Effects 30 and 29 are sent at most once per hit, not once per part.
                if (anyBroken) world.broadcastEntityEffect(this, (byte)30);
                if (anyDamaged) world.broadcastEntityEffect(this, (byte)29);
                
				// Damage the shields did not take lowers health, and the HELMET slot is set to
				// match so that the regen loop in t_ and the health bar see the same value.
				this.setHealth(this.getHealth() - damage);
				this.customPartHealths[EnumCarPart.HELMET.ordinal()] = this.getHealth();
				this.lastDamage = damage;
				this.noDamageTicks = this.maxNoDamageTicks;
			}
			// Creative hits kill outright; a non-lethal hit plays effects 32 and 2 and the hit
			// sound.
			if (isCreative || this.getHealth() <= 0) {
				this.makeSound(this.bp(), this.bB(), this.bC());
				die(source);
			}
			else {
				world.broadcastEntityEffect(this, (byte)32);
				world.broadcastEntityEffect(this, (byte)2);
				this.makeSound(this.bo(), this.bB(), this.bC());
			}
			return true;
		}
		else return true;
	}

	
	@Override
    public void die(DamageSource source) {
		if (main != null && getCustom().isMain()) {
			if (owner != null && !dead && !getBukkitEntity().hasMetadata("despawnTest") && GarageManager.store(owner, "death", getCustom(), new GarageManager.GarageCallback() {
	
				@Override
				public void call() {
					dead = true;
				}
			})) {
				return;
			}
		}
		CraftEventFactory.callEntityDeathEvent(this, EntityCommon.getDrops(getCustom()));
		for (CustomArmorStand stand : passengers) {
			if (stand != null) {
				stand.getHandle().setHealth(0);
				if (source == null) {
					stand.getHandle().die();
				}
				else {
					stand.getHandle().die(source);
				}
			}
		}
		passengers.clear();
		main = null;
		// A null source comes from die(), which maps back here, so the superclass no-argument die
		// is called rather than die(null).
		if (source == null) {
			super.die();
		}
		else {
			super.die(source);
		}
	}

	@Override
	public void die() {
		die(null);
	}

	@Override
	public void mount(net.minecraft.server.v1_8_R3.Entity entity) {
		if (entity instanceof EntityLiving && entity.a(Material.WATER) && EntityCommon.p(getCustom(), (LivingEntity) entity.getBukkitEntity(), null)) return;
		super.mount(entity);
	}
	
	@Override
	public String getName() {
		if (hasCustomName()) {
			return getCustomName();
		}
		return getCustom().getCarConfig() == null ? null : getCustom().getCarConfig().getString("name", "Vehicle");
	}

	@Override
	public void t_() {
		world.methodProfiler.a("entityCraftmotoTick");
		if (main != null && !main.dead) {
			// Velocity before this pass's physics, compared after move with the new velocity to
			// detect a crossed speed threshold.
			double motX = this.motX;
			double motY = this.motY;
			double motZ = this.motZ;
			// The part reload waits until the entity is valid. loadLater then runs in the same
			// call right after waitForValidation is cleared, so saved inventories go into the
			// rebuilt parts.
			if (waitForValidation && getCustom().isMain() && this.valid) {
				getCustom().reload(EnumCarPart.values());
				waitForValidation = false;
			}
			if (waitForLoad != null && !waitForValidation) {
				loadLater();
			}
			
			if (getCustom().isMain()) { // only the actual 'main' entity
				// When EntityCommon.doUnoccupied returns true, the rest of the pass is skipped.
				if (EntityCommon.doUnoccupied(getCustom(), passenger == null)) {
					world.methodProfiler.b();
					return;
				}
				
                // Status is worked out before super.t_ and slowDown, so slowDown can see the
                // change from lastStatus; for example, IN_AIR followed by IN_WATER triggers the
                // surface snap.
                lastStatus = generalStatus;
        		generalStatus = getStatus();
        		super.t_();
	        	slowDown();
	        	move(this.motX, this.motY, this.motZ);
	        	if (main == null) { // it died while moving: the fall or a collision killed it
	        		world.methodProfiler.b();
	        		return;
	        	}
				// Reloads all parts when Utils.crossesSpeedThresholds reports a change between the
				// squared speeds before and after moving.
				if (Utils.crossesSpeedThresholds(getCustom(),
						motX * motX + motY * motY + motZ * motZ,
						this.motX * this.motX + this.motY * this.motY + this.motZ * this.motZ)) {
					getCustom().reload(EnumCarPart.values());
				}
			}
			else {
				super.t_();
			}
			
			this.checkBlockCollisions();
			
			if (!display) {
				// Checks entities in the box grown by 0.2 sideways and shrunk by 0.01 vertically,
				// skipping main, the rider, this vehicle's seat stands and anything riding them.
				for (net.minecraft.server.v1_8_R3.Entity entity : world.getEntities(this, getBoundingBox().grow(0.2F, -0.01F, 0.2F))) {
					if (main != null && !main.equals(entity) && !entity.equals(passenger) && (!(entity instanceof EntityVehicle) || !main.passengers.contains(((EntityVehicle) entity).getCustom())) && !hasPassenger(entity.getBukkitEntity())) {
						// An empty seat picks the entity up when seats.pickup_players.seatN or
						// seats.pickup_mobs.seatN is enabled; otherwise the entity may be hit and
						// pushed.
						if (passenger == null && AddonManager.combine(getCustom(), "seats.pickup_" + ((entity.getBukkitEntity() instanceof Player) ? "players" : "mobs") + ".seat" + getCustom().getSeat(), false, false, AddonManager.OR_C)) {
							getBukkitEntity().setPassenger(entity.getBukkitEntity());
						}
						else {
							// Ramming needs a squared speed of main above 0.16, meaning a speed
							// above 0.4 per tick. The damage source is main's rider as a player or
							// mob attack, or generic when there is none.
							if (main.motX * main.motX + main.motY * main.motY + main.motZ * main.motZ > 0.16) {
								float damage = AddonManager.combine(getCustom(), "damage", 1, 0, AddonManager.SUM_C).floatValue();
								if (main.passenger instanceof EntityPlayer) { entity.damageEntity(DamageSource.playerAttack((EntityHuman) main.passenger), damage); }
								else if (main.passenger instanceof EntityLiving) { entity.damageEntity(DamageSource.mobAttack((EntityLiving) main.passenger), damage); }
								else entity.damageEntity(DamageSource.GENERIC, damage);
							}
							if (main != null && AddonManager.combine(getCustom(), "move.collide_with_mobs", false, false, AddonManager.OR_C)) main.collide(entity);
						}
					}
				}
				EntityCommon.fuelUpdate(getCustom());
			}
			
			// Spacebar, control and side actions run for any seat with a player. The side action
			// picks left when aZ is positive and right when it is negative.
			if (this.passenger instanceof EntityPlayer) {
				doJumpFunctions((EntityPlayer) this.passenger);
				doSprintFunctions((EntityPlayer) this.passenger);
				if (((EntityPlayer) this.passenger).aZ != 0) doASFunctions((EntityPlayer) this.passenger, ((EntityPlayer) this.passenger).aZ > 0 ? 0 : 1);
			}
			
			if (getCustom().isMain()) {
				
				// Solar charging extends the burnout tick by ceil(burn_time × rate / 100) per
				// pass, but never beyond burn_time ticks ahead. Example: burn_time 200 and rate 5
				// add 10 ticks per pass, capped at ticksLived + 200.
				if (AddonManager.combine(getCustom(), "fuel.solar_panels.enabled", false, false, AddonManager.OR_C) &&
						getWorld().getLightLevel(new BlockPosition(locX, locY, locZ)) >= AddonManager.combine(getCustom(), "fuel.solar_panels.light", 0, 0, AddonManager.SUM_C).intValue()) {
					int burnTime = AddonManager.combine(getCustom(), "fuel.burn_time", 0, 0, AddonManager.SUM_C).intValue();
					int solarBurn = (int) Math.ceil(burnTime * AddonManager.combine(getCustom(), "fuel.solar_panels.rate", 0, 0, AddonManager.SUM_C).doubleValue() / 100d);
					main.fuelBurnout = Math.min(main.ticksLived + burnTime, main.fuelBurnout + solarBurn);
				}
				
				// Docking decides ownControl first; seat positions are then updated for every
				// stand.
				ownControl = EntityCommon.updateDocking(getCustom(), dockedPorts.entrySet().iterator());
				for (CustomArmorStand stand : passengers) {
					updatePassenger(stand);
				}
				
				// Health update & shield regen
				float healthSum = 0, maxHealthSum = 0;
				// Regenerates every part except ACCESSORY_LEFT_ARM by shield.regen_speed per pass,
				// up to shield.health, and sums current and maximum health for the bar. The HELMET
				// value is pushed into entity health while the entity is alive.
				for (int i = 0; i < this.customPartHealths.length; i++) {
					EnumCarPart part = EnumCarPart.fromOrdinal(i);
					if (part != EnumCarPart.ACCESSORY_LEFT_ARM) {
						FileConfiguration config = getCustom().getConfig(part);
						maxHealthSum += config.getDouble("shield.health", 0);
						if (this.customPartHealths[i] < config.getDouble("shield.health", 0)) {
							this.customPartHealths[i] += (float) config.getDouble("shield.regen_speed", 0);
							this.customPartHealths[i] = Math.min(this.customPartHealths[i], (float) config.getDouble("shield.health"));
							if (!dead && this.getHealth() > 0 && i == EnumCarPart.HELMET.ordinal()) this.setHealth(this.customPartHealths[i]);
						}
						healthSum += this.customPartHealths[i];
					}
				}
				// Example: HELMET at 20 of 40 and the chest at 10 of 10 pass 30 / 50 = 0.6 to
				// EntityCommon.healthUpdate.
				if (!display && maxHealthSum > 0 && AddonManager.combine(getCustom(), "appearance.show_health", false, false, AddonManager.OR_C)) EntityCommon.healthUpdate(getCustom(), healthSum / maxHealthSum);
				
				// Idle sounds and effects
				if (!display) for (EnumCarPart part : EnumCarPart.values()) {
					if (part != EnumCarPart.ACCESSORY_LEFT_ARM) {
						FileConfiguration config = getCustom().getConfig(part);
						// Idle sounds need fuel and a squared speed of main below 0.01.
						// Frequencies are clamped to at least 1 so the modulo never divides by
						// zero.
						if (fuelled && config.isSet("sound.idle.sound") && this.ticksLived % Math.max(1, config.getInt("sound.idle.frequency", 20)) == 0
								&& main.motX * main.motX + main.motY * main.motY + main.motZ * main.motZ < 0.01) {
							EntityCommon.playSound(getCustom(), config.getString("sound.idle.sound"));
						}
						if (fuelled && config.isSet("effect.type") && this.ticksLived % Math.max(1, config.getInt("effect.frequency", 20)) == 0) {
							playEffect("", config);
						}
						// The hurt effect runs while health is above 0 and at or below
						// effect.hurt.health_cutoff. An unknown effect name makes Effect.valueOf
						// throw, and nothing plays.
						if (config.isSet("effect.hurt.type") && this.getHealth() > 0 && this.getHealth() <= config.getDouble("effect.hurt.health_cutoff") && this.ticksLived % Math.max(1, config.getInt("effect.hurt.frequency", 20)) == 0) {
							try {
								Effect effect = Effect.valueOf(config.getString("effect.hurt.type"));
								double offsetX = config.getDouble("effect.hurt.offset.x", 0);
								double offsetZ = config.getDouble("effect.hurt.offset.z", 0);
								double offsetY = config.getDouble("effect.hurt.offset.y", 0);
								Vec3D rotX = new Vec3D(offsetX, 0, 0).b(-this.yaw * 0.017453292f - 3.1415927f * 0.5f);
								Vec3D rotZ = new Vec3D(offsetZ, 0, 0).b(-this.yaw * 0.017453292f);
								float sinPitch = MathHelper.sin(this.pitch * 0.017453292f);
								if (MathHelper.sin(this.yaw * 0.017453292f) * (rotX.a + rotZ.a) > 0 || MathHelper.sin(this.yaw * 0.017453292f - 3.1415927f * 0.5f) * (rotX.c + rotZ.c) > 0) {
									sinPitch = 0;
								}
								// Particle count grows as health falls: amount_multiplier 50 gives
								// 10 at health 5 and 100 at health 0.5, capped at 1000.
								int amount = (int) (config.getDouble("effect.hurt.amount_multiplier") / this.getHealth());
								for (int i = 0; i < Math.min(1000, amount); i++) {
									this.getBukkitEntity().getWorld().playEffect(new Location(this.getBukkitEntity().getWorld(), this.locX + rotX.a + rotZ.a, this.locY + offsetY * (1 - sinPitch), this.locZ + rotX.c + rotZ.c), effect, config.get("effect.hurt.data"));
								}
							}
							catch (IllegalArgumentException e) {}
						}
					}
				}
			}
			
			world.methodProfiler.b();
		}
		else {
			// Without a live main, this entity marks itself dead instead of ticking.
			this.dead = true;
			world.methodProfiler.b();
		}
	}
	
	public void updatePassenger(CustomArmorStand stand) {
		// Passes seat -1 to the two-argument form.
		updatePassenger(stand, -1);
	}
	
	public double[] getLocationOf(int seat, CustomArmorStand stand, int offset) {
		// Returns a zero triple when this entity has no main; otherwise calls
		// EntityCommon.getLocationOf with the fixed arguments 1.55 and 0.
		return main == null ? new double[3] : EntityCommon.getLocationOf(getCustom(), seat, offset, 1.55f, 0);
	}
	
	public void updatePassenger(CustomArmorStand stand, int seat) {
		EntityCommon.updatePassenger(getCustom(), stand, seat);
	}

	
	/**
	 * Sprint functions
	 * Runs the configured control-key action of the current seat
	 */
	private boolean jumpPressed = false;
	/**
	 * Fires only while the player sprints, then follows the cooldown and event rules of
	 * doJumpFunctions, reading seats.control.seatN.
	 */
	private void doSprintFunctions(EntityPlayer entityPlayer) {
		if (!entityPlayer.isSprinting()) {
			return;
		}
		// Kept so that a cancelled event can restore it and the cooldown is not used up.
		int sprintDelay = this.sprintDelay;
		int cooldown = AddonManager.combine(getCustom(), "seats.control.seat" + getCustom().getSeat() + ".cooldown", 0, 0, AddonManager.SUM_C).intValue();
		// Example: with cooldown 20 and the last action at tick 100, tick 115 is refused and tick
		// 120 fires. A negative cooldown allows one action and refuses all later ones.
		if (this.sprintDelay != Integer.MIN_VALUE && (cooldown < 0 || main.ticksLived - this.sprintDelay < cooldown)) {
			return;
		}
		this.sprintDelay = main.ticksLived;

		String s = AddonManager.combine(getCustom(), "seats.control.seat" + getCustom().getSeat() + ".action", "", "", AddonManager.STR_C);
		PlayerUseVehicleActionEvent.EnumVehicleAction action = PlayerUseVehicleActionEvent.EnumVehicleAction.fromString(s);
		if (action != null) {
			PlayerUseVehicleActionEvent event = new PlayerUseVehicleActionEvent(entityPlayer.getBukkitEntity(), getCustom(), action);
			Bukkit.getPluginManager().callEvent(event);
			if (event.isCancelled()) {
				this.sprintDelay = sprintDelay;
				return;
			}
		}
		// Runs even when the string names no known EnumVehicleAction; only known actions pass
		// through PlayerUseVehicleActionEvent first.
		EntityCommon.doActions(getCustom(), entityPlayer.getBukkitEntity(), s, "control");
		return;
	}
	
	/**
	 * Last action tick for left (index 0) and right (index 1); MIN_VALUE means none yet.
	 */
	private int[] ASDelay = new int[] { Integer.MIN_VALUE, Integer.MIN_VALUE };
	private void doASFunctions(EntityPlayer entityPlayer, int side) {
		// Side actions also need sprinting; their keys are seats.left.seatN or seats.right.seatN.
		if (!entityPlayer.isSprinting()) {
			return;
		}
		int previousDelay = ASDelay[side];
		int cooldown = AddonManager.combine(getCustom(), "seats." + (side == 0 ? "left" : "right") + ".seat" + getCustom().getSeat() + ".cooldown", 0, 0, AddonManager.SUM_C).intValue();
		if (ASDelay[side] != Integer.MIN_VALUE && (cooldown < 0 || main.ticksLived - ASDelay[side] < cooldown)) {
			return;
		}
		ASDelay[side] = (main.ticksLived);

		String s = AddonManager.combine(getCustom(), "seats." + (side == 0 ? "left" : "right") + ".seat" + getCustom().getSeat() + ".action", "", "", AddonManager.STR_C);
		PlayerUseVehicleActionEvent.EnumVehicleAction action = PlayerUseVehicleActionEvent.EnumVehicleAction.fromString(s);
		if (action != null) {
			PlayerUseVehicleActionEvent event = new PlayerUseVehicleActionEvent(entityPlayer.getBukkitEntity(), getCustom(), action);
			Bukkit.getPluginManager().callEvent(event);
			if (event.isCancelled()) {
				ASDelay[side] = previousDelay;
				return;
			}
		}
		EntityCommon.doActions(getCustom(), entityPlayer.getBukkitEntity(), s, (side == 0 ? "left" : "right"));
	}
	
	/**
	 * Jump function
	 * Runs the configured spacebar action of the current seat
	 */
	private void doJumpFunctions(EntityPlayer entityPlayer) {
		// The saved copies let a cancelled event undo both the press flag and the cooldown.
		boolean jumpPressed = this.jumpPressed;
		int jumpDelay = this.jumpDelay;
		try {
			// The flag comes from Main.nms.jump().getBoolean; any exception skips the action, and
			// a false flag clears jumpPressed.
			if (!Main.nms.jump().getBoolean(entityPlayer)) {
				if (this.jumpPressed) this.jumpPressed = false;
				return;
			}
		}
		catch (Exception e) { return; }
		int cooldown = AddonManager.combine(getCustom(), "seats.spacebar.seat" + getCustom().getSeat() + ".cooldown", 0, 0, AddonManager.SUM_C).intValue();
		// With a non-negative cooldown this is the same time check as for sprint, so a held key
		// repeats once the cooldown passes. A negative cooldown fires once per press: a held key
		// is refused while jumpPressed is set, and the next press after release fires again.
		if (this.jumpDelay != Integer.MIN_VALUE && (cooldown < 0 || this.main.ticksLived - this.jumpDelay < cooldown) && (cooldown >= 0 || this.jumpPressed)) {
			return;
		}
		this.jumpDelay = this.main.ticksLived;
		this.jumpPressed = true;
		
		String s = AddonManager.combine(getCustom(), "seats.spacebar.seat" + getCustom().getSeat() + ".action", "", "", AddonManager.STR_C);
		PlayerUseVehicleActionEvent.EnumVehicleAction action = PlayerUseVehicleActionEvent.EnumVehicleAction.fromString(s);
		if (action != null) {
			PlayerUseVehicleActionEvent event = new PlayerUseVehicleActionEvent(entityPlayer.getBukkitEntity(), getCustom(), action);
			Bukkit.getPluginManager().callEvent(event);
			if (event.isCancelled()) {
				this.jumpPressed = jumpPressed;
				this.jumpDelay = jumpDelay;
				return;
			}
		}
		EntityCommon.doActions(getCustom(), entityPlayer.getBukkitEntity(), s, "spacebar");
		return;
	}
	
	/**
	 * Reads effect settings under effect.<prefix> from the first given section, or from
	 * AddonManager.combine when no section is given. An unknown effect name throws
	 * IllegalArgumentException from Effect.valueOf, and nothing plays.
	 */
	protected void playEffect(String prefix, ConfigurationSection... fromFile) {
		// An empty prefix reads effect.type and the related keys directly.
		if (!prefix.isEmpty()) prefix += ".";
		try {
			Effect effect = Effect.valueOf(fromFile.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "type", "", "", AddonManager.STR_C) : fromFile[0].getString("effect." + prefix + "type"));
			double offsetX = fromFile.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "offset.x", 0, 0, AddonManager.SUM_C).doubleValue() : fromFile[0].getDouble("effect." + prefix + "offset.x", 0);
			double offsetZ = fromFile.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "offset.z", 0, 0, AddonManager.SUM_C).doubleValue() : fromFile[0].getDouble("effect." + prefix + "offset.z", 0);
			double offsetY = fromFile.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "offset.y", 0, 0, AddonManager.SUM_C).doubleValue() : fromFile[0].getDouble("effect." + prefix + "offset.y", 0);
			Vec3D rotX = new Vec3D(offsetX, 0, 0).b(-this.yaw * 0.017453292f - 3.1415927f * 0.5f);
			Vec3D rotZ = new Vec3D(offsetZ, 0, 0).b(-this.yaw * 0.017453292f);
			// Yaw and pitch are in degrees, so 0.017453292 converts them to radians. The vertical
			// offset is scaled by 1 - sin(pitch) unless the sign test on the yaw terms sets
			// sinPitch to 0, in which case the full offset is used.
			float sinPitch = MathHelper.sin(this.pitch * 0.017453292f);
			if (MathHelper.sin(this.yaw * 0.017453292f) * (rotX.a + rotZ.a) > 0 || MathHelper.sin(this.yaw * 0.017453292f - 3.1415927f * 0.5f) * (rotX.c + rotZ.c) > 0) {
				sinPitch = 0;
			}
			// The amount is read again at each loop test, and every particle lands at the same
			// point.
			for (int i = 0; i < (fromFile.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "amount", 0, 0, AddonManager.SUM_C).intValue() : fromFile[0].getInt("effect." + prefix + "amount")); i++) {
				this.getBukkitEntity().getWorld().playEffect(new Location(this.getBukkitEntity().getWorld(), this.locX + rotX.a + rotZ.a, this.locY + offsetY * (1 - sinPitch), this.locZ + rotX.c + rotZ.c), effect, fromFile.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "data", 0, 0, AddonManager.SUM_C).doubleValue() : fromFile[0].get("effect." + prefix + "data"));
			}
		}
		catch (IllegalArgumentException e) {}
	}

	public boolean passB() {
		return passenger != null;
	}
	
	public Object passO() {
		return passenger;
	}

	@Override
	public void g(float strafe, float forward) {
		if (main != null && !main.dead) {
			// When main's burnout tick has passed and EntityCommon.refuel returns true, main is
			// marked unfuelled and no input is applied; otherwise main counts as fuelled.
			if (main.fuelBurnout <= main.ticksLived && EntityCommon.refuel(getCustom(), null)) {
				main.fuelled = false;
				return;
			}
			else {
				main.fuelled = true;
			}
			// Drive sounds play for each part while the main entity moves with a squared speed of
			// at least 0.01.
			if (getCustom().isMain() && motX * motX + motY * motY + motZ * motZ >= 0.01) {
				for (EnumCarPart part : EnumCarPart.values()) {
					FileConfiguration config = getCustom().getConfig(part);
					if (fuelled && config.isSet("sound.drive.sound") && this.ticksLived % Math.max(1, config.getInt("sound.drive.frequency", 20)) == 0) {
						EntityCommon.playSound(getCustom(), config.getString("sound.drive.sound"));
					}
				}
			}
			if (this.passenger instanceof EntityLiving) {
				
				// acceleration
				if (!main.ownControl || !getCustom().hasControlOfSteering(getCustom().getSeat())) return;
				
				// With move.strafe.as_wasd, sideways input turns the vehicle through
				// EntityCommon.turnWasd instead of EntityCommon.turn and a sideways push.
				boolean wasd = AddonManager.combine(getCustom(), "move.strafe.as_wasd", false, false, AddonManager.OR_C);
				if (!wasd) EntityCommon.turn(getCustom());
				
				main.S = AddonManager.combine(getCustom(), "move.climb", 0.0, 0.0, AddonManager.SUM_C).floatValue();
				EntityLiving passenger = (EntityLiving) this.passenger;
				float cos = MathHelper.cos(main.yaw * 0.017453292f);
				int forwardSign = AddonManager.combine(getCustom(), "move.normal.reverse_directions", false, false, AddonManager.OR_C) ? -1 : 1;
				int verticalSign = AddonManager.combine(getCustom(), "move.vertical.reverse_directions", false, false, AddonManager.OR_C) ? -1 : 1;
				double normalAccel = AddonManager.combine(getCustom(), "move.normal.max_acceleration", 0.0, 0.0, AddonManager.SUM_C).doubleValue();
				double strafeAccel = AddonManager.combine(getCustom(), "move.strafe.max_acceleration", 0.0, 0.0, AddonManager.SUM_C).doubleValue();
				// A negative ba applies the backwards multiplier to forward acceleration only.
				if (passenger.ba < 0) normalAccel *= AddonManager.combine(getCustom(), "move.multipliers.backwards", 1.0, 1.0, AddonManager.MULT_C).doubleValue();
				// Example: boost {2, 3} doubles acceleration for four calls, since boost[1] counts
				// 3, 2, 1 down to 0, and the fourth call multiplies before resetting boost[0] to
				// 1.
				if (this.main != null) {
					normalAccel *= this.main.boost[0];
					strafeAccel *= this.main.boost[0];
					if (this.main.boost[1] > 0) this.main.boost[1] -= 1;
					else this.main.boost[0] = 1;
				}
				// Names the status for the multiplier keys. UNDER_FLOWING_WATER and UNDER_WATER
				// share underwater, and any other status leaves the key ending in a dot.
				String statusName = "";
				switch (this.main.generalStatus) {
					case IN_AIR:
						statusName = "in_air";
						break;
					case IN_WATER:
						statusName = "in_water";
						break;
					case ON_LAND:
						statusName = "on_land";
						break;
					case UNDER_FLOWING_WATER:
					case UNDER_WATER:
						statusName = "underwater";
						break;
					default:
						break;
				}
				normalAccel *= AddonManager.combine(getCustom(), "move.multipliers." + statusName, 1.0, 1.0, AddonManager.MULT_C).doubleValue();
				strafeAccel *= AddonManager.combine(getCustom(), "move.multipliers." + statusName, 1.0, 1.0, AddonManager.MULT_C).doubleValue();
				float sinPitch = MathHelper.sin(this.main.pitch * 0.017453292f);
				float sinYaw = MathHelper.sin(-this.yaw * 0.017453292f);
				// Normal mode pushes along main's yaw, with pitch moving part of it vertically.
				// VTOL mode turns a non-zero ba into a force of move.vertical.max_acceleration
				// with ba's sign, split by pitch between vertical and horizontal.
				if (!this.main.vtol) {
					this.main.motX += forwardSign * MathHelper.sin(-this.main.yaw * 0.017453292f) * passenger.ba * normalAccel;
					this.main.motY -= verticalSign * sinPitch * passenger.ba * normalAccel;
					this.main.motZ += forwardSign * cos * passenger.ba * normalAccel;
				}
				else {
					if (passenger.ba != 0) {
						double flyForce = Math.copySign(AddonManager.combine(getCustom(), "move.vertical.max_acceleration", 0d, 0d, AddonManager.SUM_C).doubleValue(), passenger.ba) * AddonManager.combine(getCustom(), "move.fly_multipliers." + statusName, 1.0, 1.0, AddonManager.MULT_C).doubleValue();
						float cosPitch = MathHelper.cos(this.pitch * 0.017453292f);
						this.main.motY += (cosPitch) * flyForce;
						this.main.motX += sinYaw * sinPitch * flyForce;
						this.main.motZ += cos * sinPitch * flyForce;
					}
				}
				// Strafing adds motion scaled by aZ and strafeAccel, or hands it to turnWasd in
				// as_wasd mode.
				if (AddonManager.combine(getCustom(), "move.strafe.enabled", false, false, AddonManager.OR_C)) {
					int strafeSign = AddonManager.combine(getCustom(), "move.strafe.reverse_directions", false, false, AddonManager.OR_C) ? -1 : 1;
					if (!wasd) {
						this.main.motZ -= strafeSign * sinYaw * passenger.aZ * strafeAccel;
						this.main.motY -= verticalSign * sinPitch * passenger.aZ * strafeAccel;
						this.main.motX += strafeSign * cos * passenger.aZ * strafeAccel;
					}
					else {
						EntityCommon.turnWasd(getCustom(), strafeSign * strafeAccel * passenger.aZ);
					}
				}
			}
			
		}
		else {
			this.dead = true;
		}
	}
	
	/**
	 * Order matters: being submerged at the top wins, then water under the bottom, then ground
	 * friction; anything else is IN_AIR.
	 */
	private EntityCommon.EnumStatus getStatus() {
		EntityCommon.EnumStatus positionStatus = getPositionStatus();
		if (positionStatus != null) {
			this.highestSourceY = getBoundingBox().e;
			return positionStatus;
		}
		else if (shouldFloatUp()) {
			return EntityCommon.EnumStatus.IN_WATER;
		}
		else {
			// getFriction averages over the blocks it finds. With none found it divides zero by
			// zero, giving NaN, which fails the > 0 test and yields IN_AIR.
			float friction = this.getFriction();
			if (friction > 0.0F) {
				feltFriction = friction;
				return EntityCommon.EnumStatus.ON_LAND;
			}
			else {
				return EntityCommon.EnumStatus.IN_AIR;
			}
		}
	}
	
	/**
	 * A water block whose level has low three bits of 0 and has water above counts as full height
	 * 1.0; others use 1 - BlockFluids.b(level).
	 */
	private static float getFluidHeight(IBlockData data, IBlockAccess access, BlockPosition position) {
		int level = data.get(BlockFluids.LEVEL);
		return (level & 7) == 0 && access.getType(position.up()).getBlock().getMaterial() == Material.WATER ? 1.0F : 1.0F - BlockFluids.b(level);
	}
	
	/**
	 * Scans block layers from the top of the box upward. The first layer whose highest water
	 * fraction stays below 1 gives the surface as y plus that fraction; for example, layer 64 at
	 * 0.875 gives 64.875. If every layer is full, endY + 1 is returned.
	 */
	private float floatPos() {
		AxisAlignedBB boundingBox = this.getBoundingBox();
		int minX = MathHelper.floor(boundingBox.a);
		int maxX = MathHelper.f(boundingBox.d);
		int startY = MathHelper.floor(boundingBox.e);
		int endY = MathHelper.f(boundingBox.e - this.yMotion);
		int minZ = MathHelper.floor(boundingBox.c);
		int maxZ = MathHelper.f(boundingBox.f);
		for (int y = startY; y < endY; ++y) {
			float fluidFraction = 0.0F;
			int lastY = -1;
			for (int x = minX; x < maxX; ++x) {
				for (int z = minZ; z < maxZ; ++z) {
					lastY = y;
					BlockPosition position = new BlockPosition(x, y, z);
					IBlockData type = world.getType(position);
					if (type.getBlock().getMaterial() == Material.WATER) {
						fluidFraction = Math.max(fluidFraction, getFluidHeight(type, world, position));
					}
					if (fluidFraction >= 1.0f) {
						break;
					}
				}
			}
			if (fluidFraction < 1.0f) {
				return lastY + fluidFraction;
			}
		}
		return endY + 1;
	}
	
	/**
	 * Averages the frictionFactor of blocks found one block beyond the box on every side, keeping
	 * those whose box passes the b(below) test against a 0.001-thick slab under the vehicle.
	 */
	private float getFriction() {
		AxisAlignedBB boundingBox = this.getBoundingBox();
		AxisAlignedBB below = new AxisAlignedBB(boundingBox.a, boundingBox.b - 0.001D, boundingBox.c, boundingBox.d, boundingBox.b, boundingBox.f);
		int minX = MathHelper.floor(boundingBox.a) - 1;
		int maxX = MathHelper.f(boundingBox.d) + 1;
		int minY = MathHelper.floor(boundingBox.b) - 1;
		int maxY = MathHelper.f(boundingBox.e) + 1;
		int minZ = MathHelper.floor(boundingBox.c) - 1;
		int maxZ = MathHelper.f(boundingBox.f) + 1;
		float frictionSum = 0;
		int count = 0;
		for (int x = minX; x < maxX; ++x) {
			for (int z = minZ; z < maxZ; ++z) {
				// edgeCount is 2 only on the four corner columns, which are skipped; on the other
				// edge columns the top and bottom layers are skipped.
				int edgeCount = (x == minX || x == maxX - 1 ? 1 : 0) + (z == minZ || z == maxZ - 1 ? 1 : 0);
				if (edgeCount != 2) {
					for (int y = minY; y < maxY; ++y) {
						if (edgeCount <= 0 || y != minY && y != maxY - 1) {
							BlockPosition position = new BlockPosition(x, y, z);
							IBlockData type = world.getType(position);
							AxisAlignedBB box;
							if (type != null && type.getBlock() != null && (box = type.getBlock().a(world, position, type)) != null && box.b(below)) {
								frictionSum += type.getBlock().frictionFactor;
								count++;
							}
						}
					}
				}
			}
		}
		return frictionSum / count;
	}
	
	/**
	 * True when the bottom of the box lies below the surface of any water block in the bottom
	 * layer.
	 */
	private boolean shouldFloatUp() {
		AxisAlignedBB boundingBox = this.getBoundingBox();
		int minX = MathHelper.floor(boundingBox.a);
		int maxX = MathHelper.f(boundingBox.d);
		int minY = MathHelper.floor(boundingBox.b);
		int maxY = MathHelper.f(boundingBox.b + 0.001);
		int minZ = MathHelper.floor(boundingBox.c);
		int maxZ = MathHelper.f(boundingBox.f);
		boolean floating = false;
		// Reset here, then raised to the highest water surface found, which slowDown uses as the
		// float target.
		this.highestSourceY = Double.MIN_VALUE;
		for (int x = minX; x < maxX; ++x) {
			for (int y = minY; y < maxY; ++y) {
				for (int z = minZ; z < maxZ; ++z) {
					BlockPosition position = new BlockPosition(x, y, z);
					IBlockData type = this.world.getType(position);
					if (type.getBlock().getMaterial() == Material.WATER) {
						float surfaceY = position.getY() + getFluidHeight(type, this.world, position);
						this.highestSourceY = Math.max(surfaceY, this.highestSourceY);
						floating |= boundingBox.b < surfaceY;
					}
				}
			}
		}
		return floating;
	}
	
	@Nullable
	private EntityCommon.EnumStatus getPositionStatus() {
		AxisAlignedBB boundingBox = this.getBoundingBox();
		double probeY = boundingBox.e + 0.001;
		int minX = MathHelper.floor(boundingBox.a);
		int maxX = MathHelper.f(boundingBox.d);
		int minY = MathHelper.floor(boundingBox.e);
		int maxY = MathHelper.f(probeY);
		int minZ = MathHelper.floor(boundingBox.c);
		int maxZ = MathHelper.f(boundingBox.f);
		boolean underwater = false;
		for (int x = minX; x < maxX; ++x) {
			for (int y = minY; y < maxY; ++y) {
				for (int z = minZ; z < maxZ; ++z) {
					BlockPosition position = new BlockPosition(x, y, z);
					IBlockData type = this.world.getType(position);
					// Only water whose surface lies above the probe counts, and any non-zero level
					// returns UNDER_FLOWING_WATER at once.
					if (type.getBlock().getMaterial() != Material.WATER || probeY >= position.getY() + getFluidHeight(type, this.world, position)) continue;
					if (type.get(BlockFluids.LEVEL).compareTo(0) != 0) {
						return EntityCommon.EnumStatus.UNDER_FLOWING_WATER;
					}
					underwater = true;
				}
			}
		}
		return underwater ? EntityCommon.EnumStatus.UNDER_WATER : null;
	}
	
	private double gravity() {
		// slowDown adds this to motY on each call; move.gravity.custom replaces the default when
		// move.gravity.use_custom is set.
		if (AddonManager.combine(getCustom(), "move.gravity.use_custom", false, false, AddonManager.OR_C)) return AddonManager.combine(getCustom(), "move.gravity.custom", 0d, 0d, AddonManager.SUM_C).doubleValue();
		return -0.03999999910593033;
	}
	
	/**
	 * Applies per-status friction, gravity and buoyancy to the main entity's motion before move is
	 * called.
	 */
	private void slowDown() {
		double gravity = gravity();
		double floatRate = 0;
		float floatOffset = AddonManager.combine(getCustom(), "move.float.offset", 1.25f, 0f, AddonManager.SUM_C).floatValue();
		float friction = 0.05f;
        // Dropping from air into water snaps the vehicle so that its bottom sits floatOffset -
        // 0.101 below the surface from floatPos, stops vertical motion and sets the status to
        // IN_WATER for this pass.
        if (this.lastStatus == EntityCommon.EnumStatus.IN_AIR && this.generalStatus != EntityCommon.EnumStatus.IN_AIR && this.generalStatus != EntityCommon.EnumStatus.ON_LAND) {
            this.highestSourceY = this.getBoundingBox().b + floatOffset;
            this.setPosition(this.locX, this.floatPos() - floatOffset + 0.101d, this.locZ);
            this.motY = 0d;
            this.yMotion = 0d;
            this.generalStatus = EntityCommon.EnumStatus.IN_WATER;
        } else {
        	switch (this.generalStatus) {
	            case IN_AIR: {
	                friction = AddonManager.combine(getCustom(), "move.friction.in_air", 0.0, 0.0, AddonManager.SUM_C).floatValue();
	                break;
	            }
	            case IN_WATER: {
	            	// The float rate is the depth below the surface divided by the offset.
	            	// Example: surface 65.0, bottom 64.5 and offset 1.25 give 0.4.
	            	if (AddonManager.combine(getCustom(), "move.float.enabled", false, false, AddonManager.OR_C)) floatRate = (this.highestSourceY - this.getBoundingBox().b) / floatOffset;
	            	friction = AddonManager.combine(getCustom(), "move.friction.in_water", 0.0, 0.0, AddonManager.SUM_C).floatValue();
	                break;
	            }
	            case ON_LAND: {
	                friction = this.feltFriction;
	                if (this.passenger instanceof EntityHuman) this.feltFriction /= 2.0f;
	                break;
	            }
	            case UNDER_FLOWING_WATER: {
	                gravity = -0.0007;
	                friction = AddonManager.combine(getCustom(), "move.friction.underwater", 0.0, 0.0, AddonManager.SUM_C).floatValue();
	                break;
	            }
	            case UNDER_WATER: {
	            	if (AddonManager.combine(getCustom(), "move.float.enabled", false, false, AddonManager.OR_C)) floatRate = 0.009999999776482582;
	            	friction = AddonManager.combine(getCustom(), "move.friction.underwater", 0.0, 0.0, AddonManager.SUM_C).floatValue();
	                break;
	            }
	        }
        	// Friction values are kept fractions: 0.9 keeps 90% of horizontal motion per call, and
        	// 0 stops it.
        	this.motX *= friction;
            this.motZ *= friction;
            this.motY += gravity;
        	if (floatRate > 0) {
        		// While floating, vertical motion gains lift and is damped by 0.75.
        		this.motY += floatRate * 0.06153846016296973;
                this.motY *= 0.75;
                // Pitch moves toward 0 by the fraction motY; motY 0.2 removes a fifth of the
                // pitch. A zero or negative motY clamps the divisor to 1, which sets pitch to 0.
                this.pitch = (float) (this.pitch + -this.pitch / Math.max(1d, (1d / motY)));
                setHeadPose(new Vector3f(pitch, 0, 0));
    			setYawPitch(yaw, pitch);
        	}
        }
	}
}
