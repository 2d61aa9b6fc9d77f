/*
 * Implements a vehicle as a group of armor-stand entities: one instance is the main body, and the
 * others are seats that point to it through main and are held in its passengers list. The main
 * instance writes its parts, part healths, owner, locks and inventories to NBT and reads them back
 * in a. It finishes that restore in loadLater, but only after A_ has reloaded the part configs.
 * Each A_ call on the main classifies the surroundings by scanning nearby blocks for water and
 * ground, applies friction, gravity and buoyancy in slowDown, moves, and then runs fuel, docking,
 * seat placement and shield regeneration, while g turns a seat rider's input into motion on main.
 * Damage is split across accessory shields before the rest reaches base health, and death either
 * hands the vehicle to GarageManager or kills every seat with it.
 */
package net.telvatec.vehicles.nms.v1_11_R1;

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
import net.telvatec.vehicles.api.events.AccessoryBreakEvent;
import net.telvatec.vehicles.api.events.AccessoryTakeDamageEvent;
import net.telvatec.vehicles.api.events.PlayerUseVehicleActionEvent;
import net.telvatec.vehicles.nms.CustomVehicle;
import net.telvatec.vehicles.nms.NMSu;
import net.telvatec.vehicles.nms.reflect.EntityCommon;
import net.minecraft.server.v1_11_R1.AxisAlignedBB;
import net.minecraft.server.v1_11_R1.BlockFluids;
import net.minecraft.server.v1_11_R1.BlockPosition;
import net.minecraft.server.v1_11_R1.DamageSource;
import net.minecraft.server.v1_11_R1.Entity;
import net.minecraft.server.v1_11_R1.EntityArmorStand;
import net.minecraft.server.v1_11_R1.EntityDamageSource;
import net.minecraft.server.v1_11_R1.EntityDamageSourceIndirect;
import net.minecraft.server.v1_11_R1.EntityHuman;
import net.minecraft.server.v1_11_R1.EntityLiving;
import net.minecraft.server.v1_11_R1.EntityPlayer;
import net.minecraft.server.v1_11_R1.EnumMoveType;
import net.minecraft.server.v1_11_R1.IBlockData;
import net.minecraft.server.v1_11_R1.IEntitySelector;
import net.minecraft.server.v1_11_R1.Material;
import net.minecraft.server.v1_11_R1.MathHelper;
import net.minecraft.server.v1_11_R1.NBTTagCompound;
import net.minecraft.server.v1_11_R1.NBTTagList;
import net.minecraft.server.v1_11_R1.SoundEffect;
import net.minecraft.server.v1_11_R1.SoundEffects;
import net.minecraft.server.v1_11_R1.Vec3D;
import net.minecraft.server.v1_11_R1.Vector3f;
import net.minecraft.server.v1_11_R1.World;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.craftbukkit.v1_11_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_11_R1.event.CraftEventFactory;
import org.bukkit.craftbukkit.v1_11_R1.inventory.CraftItemStack;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Each instance is either the vehicle's main body or one of its seats; physics, fuel and health
 * state that matters is read through main, so a seat without a live main removes itself.
 */
public class EntityVehicle extends EntityArmorStand {

	public String file; // The CarConfig file name associated with this Vehicle
	public String[] customParts = new String[6]; //The CarParts of this Vehicle
	public Float[] customPartHealths = new Float[6]; //All parts plus base vehicle
	/**
	 * Written to the Custom0Inventory tag by b and refilled by loadLater; when null both steps are
	 * skipped.
	 */
	protected Inventory inventory;
	/**
	 * Only the display name of its item is persisted, under the GunDisplay key.
	 */
	protected CrackShot.Gun gun;
	/**
	 * Display name read back from the GunDisplay tag in a.
	 */
	private String cachedGun;
	/**
	 * Stored as two longs under the OwnerUUIDMost/Least keys; a non-null owner is one of the
	 * conditions for die to store the vehicle through GarageManager instead of destroying it.
	 */
	protected UUID owner;
	/**
	 * Set on main by g: false once the burnout tick is reached and EntityCommon.refuel returns
	 * true, true otherwise; idle sounds, drive sounds and periodic effects only run while it is
	 * true.
	 */
	private boolean fuelled;
	/**
	 * When true, g turns forward input into thrust along the pitch-tilted vertical axis instead of
	 * pushing along the facing direction.
	 */
	private boolean vtol;
	private boolean ownControl = true; //Could be overridden by a docking seat with no player
	/**
	 * Main's flag is saved as Custom0Locked and each seat's as Custom<seat>Locked; only true
	 * values are written, so a missing key reads back as unlocked.
	 */
	protected boolean locked;
	protected EntityVehicle main; //The main of this Vehicle which others link to
	protected int seatNumber = 0; //The seat this Vehicle is in
	/**
	 * Integer.MIN_VALUE marks that no custom data was set, so b writes CustomData only after
	 * something assigned it.
	 */
	protected int data = Integer.MIN_VALUE;
	/**
	 * main.ticksLived at the last accepted spacebar action; Integer.MIN_VALUE means none yet,
	 * which lets the first press skip the cooldown check.
	 */
	private int jumpDelay = Integer.MIN_VALUE;
	/**
	 * Same scheme as jumpDelay for the sprint-triggered control action.
	 */
	private int sprintDelay = Integer.MIN_VALUE;
	protected boolean despawning; //Field to despawn a Vehicle without saving it
	protected boolean waitForValidation; //The CarConfig file may not have loaded the first time around
	/**
	 * When set, the vehicle is invulnerable and skips entity contact, fuel updates, health
	 * display, sounds and periodic effects.
	 */
	protected boolean display;
	/**
	 * Compound kept by a until loadLater can apply inventories and seat locks; non-null means that
	 * step is still pending.
	 */
	private NBTTagCompound waitForLoad;
	// Docking info
	private Map<Integer,CustomVehicle.DockingInfo> dockedPorts = new HashMap<>();
	protected List<CustomArmorStand> passengers = new ArrayList<>(); //The passenger Vehicles of this Vehicle
	private int fuelBurnout; //The time at which fuel will run out
	private float feltFriction; //The friction the main entity experiences on land
	private double highestSourceY; //The highest water source block's Y level activated by collision
	private double yMotion; //An accurate [de]acceleration as float positions and water levels can affect motY
	private double[] boost = {1, 0}; //Current boost multiplier, if any
	private EntityCommon.EnumStatus generalStatus; //The type of environment the Vehicle is traveling in
	private EntityCommon.EnumStatus lastStatus; //The type of environment before the current one
	
	/**
	 * Creates the wrapper lazily and caches it, so later calls return the same CustomArmorStand.
	 */
	public CraftEntity getBukkitEntity() {
		if (this.bukkitEntity == null) this.bukkitEntity = new CustomArmorStand(this.world.getServer(), this);
		return this.bukkitEntity;
	}
	
	/**
	 * The cast relies on getBukkitEntity having created a CustomArmorStand for this entity.
	 */
	public CustomArmorStand getCustom() {
		return ((CustomArmorStand) getBukkitEntity());
	}
	
	public EntityVehicle(World world) {
		super(world);
	}
	
	public EntityVehicle(World world, double x, double y, double z) {
		super(world, x, y, z);
	}
	
	/**
	 * On the main vehicle, applies part keys from the compound through CustomArmorStand; seats
	 * ignore the compound apart from the super call. Any exception is logged and die is called, so
	 * a compound that fails partway does not leave a live, half-set-up vehicle.
	 */
	@Override
	public void f(NBTTagCompound compound) {
		super.f(compound);
		if (getCustom().isMain()) {
			try {
				if (compound.hasKey("vehicle")) getCustom().load(compound.getString("vehicle"));
				else if (!compound.hasKey("CustomFile")) getCustom().load(null);
				if (compound.hasKey("Helmet")) getCustom().setCustomPart(EnumCarPart.HELMET, compound.getString("Helmet"));
				if (compound.hasKey("Boots")) getCustom().setCustomPart(EnumCarPart.ACCESSORY_BOOTS, compound.getString("Boots"));
				if (compound.hasKey("Left arm")) getCustom().setCustomPart(EnumCarPart.ACCESSORY_LEFT_ARM, compound.getString("Left arm"));
				if (compound.hasKey("Right arm")) getCustom().setCustomPart(EnumCarPart.ACCESSORY_RIGHT_ARM, compound.getString("Right arm"));
				if (compound.hasKey("Chestplate")) getCustom().setCustomPart(EnumCarPart.ACCESSORY_CHEST, compound.getString("Chestplate"));
				if (compound.hasKey("Leggings")) getCustom().setCustomPart(EnumCarPart.ACCESSORY_LEGS, compound.getString("Leggings"));
				// Both halves must be present; one alone leaves owner as it was.
				if (compound.hasKey("CustomVehicleOwnerUUIDMost") && compound.hasKey("CustomVehicleOwnerUUIDLeast"))
					owner = new UUID(compound.getLong("CustomVehicleOwnerUUIDMost"), compound.getLong("CustomVehicleOwnerUUIDLeast"));
			} catch (Throwable t) {Main.error("Unable to load a vehicle from NBT data: " + t); die();}
		}
	}
	
	/**
	 * Only the main vehicle writes anything, including the super data; a seat leaves the compound
	 * untouched.
	 */
	@Override
	public void b(NBTTagCompound compound) {
		if (getCustom().isMain()) {
			super.b(compound);
			// Marker that a checks first; compounds without it take the seat or legacy path there.
			compound.setByte("CustomVehicleMain", (byte) 1);
			// Six slots, matching the two part arrays; slot x writes Custom<name> and
			// Custom<name>Health, with the name from EnumCarPart.nameOf(x).
			for (int x = 0; x < 6; x++) {
				if (customParts[x] != null) compound.setString("Custom" + EnumCarPart.nameOf(x), customParts[x]);
				if (customPartHealths[x] != null) compound.setFloat("Custom" + EnumCarPart.nameOf(x) + "Health", customPartHealths[x]);
			}
			if (file != null) compound.setString("CustomFile", file);
			// The whole chain must be non-null and have a display name, otherwise no GunDisplay
			// key is written.
			if (gun != null && gun.item != null && gun.item.hasItemMeta() && gun.item.getItemMeta().hasDisplayName())
				compound.setString("GunDisplay", gun.item.getItemMeta().getDisplayName());
			if (data != Integer.MIN_VALUE) compound.setInt("CustomData", data);
			if (owner != null) {
				compound.setLong("CustomVehicleOwnerUUIDLeast", owner.getLeastSignificantBits());
				compound.setLong("CustomVehicleOwnerUUIDMost", owner.getMostSignificantBits());
			}
			if (locked) compound.setBoolean("Custom0Locked", true);
			// Null stacks are skipped, so stored items are packed together: items in slots 0 and 5
			// come back in slots 0 and 1 when loadLater refills from slot 0.
			if (inventory != null) { //Save inventory to entity
				NBTTagList list = new NBTTagList();
				
				for (ItemStack stack : inventory.getContents()) {
					if (stack != null) {
						NBTTagCompound c = new NBTTagCompound();
						
						CraftItemStack.asNMSCopy(stack).save(c);
						list.add(c);
					}
				}
				compound.set("Custom0Inventory", list);
			}
			//Save seat inventories and locks
			for (int x = 0; x < passengers.size(); x++) {
				CustomArmorStand entity;
				
				if ((entity = passengers.get(x)) != null) {
					if (entity.getHandle().locked) //Save the lock option
						compound.setBoolean("Custom" + entity.getSeat() + "Locked", true);
					Inventory inventory;
					
					if ((inventory = entity.getInventory()) != null) { //Save inventory to entity
						NBTTagList list = new NBTTagList();
						
						for (ItemStack stack : inventory.getContents()) {
							if (stack != null) {
								NBTTagCompound c = new NBTTagCompound();
								
								CraftItemStack.asNMSCopy(stack).save(c);
								list.add(c);
							}
						}
						// Unlike the main inventory, an empty seat inventory writes no tag at all.
						if (!list.isEmpty()) compound.set("Custom" + entity.getSeat() + "Inventory", list);
					}
				}
			}
		}
	}
	
	/**
	 * Restores the fields that b writes; anything that needs seats or freshly loaded configs is
	 * kept in waitForLoad for loadLater.
	 */
	@Override
    public void a(NBTTagCompound compound) {
		super.a(compound);
		// Without the main marker, the entity survives only if it carries at least one of the keys
		// that f reads; otherwise die is called.
		if (!compound.hasKey("CustomVehicleMain")) {
			if (!compound.hasKey("vehicle") && !compound.hasKey("Helmet") && !compound.hasKey("Boots")
					&& !compound.hasKey("Left arm") && !compound.hasKey("Right arm")
					&& !compound.hasKey("Chestplate") && !compound.hasKey("Leggings"))
				die();
			return;
		}
		// Any restored part name, or a CustomFile, sets waitForValidation so that the next A_ call
		// reloads all part configs before the rest of the restore runs.
		for (EnumCarPart part : EnumCarPart.values()) {
			if (compound.hasKey("Custom" + part.toString())) {
				customParts[part.ordinal()] = compound.getString("Custom" + part.toString());
				waitForValidation = true;
			}
			if (compound.hasKey("Custom" + part.toString() + "Health"))
				customPartHealths[part.ordinal()] = compound.getFloat("Custom" + part.toString() + "Health");
		}
		if (compound.hasKey("CustomFile")) {
			file = compound.getString("CustomFile");
			waitForValidation = true;
		}
		if (compound.hasKey("GunDisplay")) cachedGun = compound.getString("GunDisplay");
		if (compound.hasKey("CustomData")) data = compound.getInt("CustomData");
		if (compound.hasKey("CustomVehicleOwnerUUIDMost") && compound.hasKey("CustomVehicleOwnerUUIDLeast"))
			owner = new UUID(compound.getLong("CustomVehicleOwnerUUIDMost"), compound.getLong("CustomVehicleOwnerUUIDLeast"));
		if (compound.hasKey("Custom0Locked")) locked = true;
		// The compound is kept whole; A_ calls loadLater only after validation has finished, and
		// loadLater clears it.
		waitForLoad = compound;
	}
	
	private void loadLater() { //Called once the vehicle is loaded fully and passengers accessible
		// Type 10 is the NBT compound tag id, so only compound entries are returned; items are
		// placed from slot 0 in list order.
		if (waitForLoad.hasKey("Custom0Inventory") && inventory != null) { //Load inventory if it exists
			NBTTagList list = waitForLoad.getList("Custom0Inventory", 10);
			
			for (int x = 0; x < list.size(); x++)
				inventory.setItem(x, CraftItemStack.asBukkitCopy(new net.minecraft.server.v1_11_R1.ItemStack(list.get(x))));
		}
		// Seat keys are built from the passenger's list position plus one, so the first entry in
		// passengers reads Custom1Locked and Custom1Inventory.
		for (int x = 0; x < passengers.size(); x++) {
			CustomArmorStand entity = passengers.get(x);
			
			if (entity != null) {
				if (waitForLoad.hasKey("Custom" + (x + 1) + "Locked")) entity.getHandle().locked = true;
				
				Inventory inventory = entity.getInventory();
				
				if (waitForLoad.hasKey("Custom" + (x + 1) + "Inventory") && inventory != null) { //Load inventory if it exists
					NBTTagList list = waitForLoad.getList("Custom" + (x + 1) + "Inventory", 10);
					
					for (int y = 0; y < list.size(); y++)
						inventory.setItem(y, CraftItemStack.asBukkitCopy(new net.minecraft.server.v1_11_R1.ItemStack(list.get(y))));
				}
			}
		}
		// Clearing the field stops A_ from calling this again.
		waitForLoad = null;
	}
	
	@Nullable
    protected SoundEffect bW() {
        return SoundEffects.cY; //Armor stand sound
    }
	
	@Nullable
    protected SoundEffect bX() {
        return SoundEffects.cX; //Armor stand sound
    }
    
    /**
     * Display vehicles and seats always report invulnerable, so seat damage reaches main only
     * through the redirect in damageEntity.
     */
    @Override
    public boolean isInvulnerable(DamageSource damagesource) {
    	if (display || !getCustom().isMain()) return true;
    	// An entity that Main.nms maps to a vehicle whose main is this one cannot hurt it, which
    	// blocks damage coming from the vehicle's own occupants.
    	if ((damagesource instanceof EntityDamageSourceIndirect || damagesource instanceof EntityDamageSource) && damagesource.getEntity() != null) { //Damage caused by an entity
    		Tuple entry = Main.nms.getVehicle(damagesource.getEntity().getBukkitEntity());
    		
    		if (entry != null && getBukkitEntity().equals(((CustomVehicle) entry.b).getMainVehicle().getBukkit())) return true;
    	}
    	// Otherwise immune if the base rule says so or if any config merged by OR sets the key
    	// invulnerable. plus damagesource.p() to true.
    	return super.isInvulnerable(damagesource) || AddonManager.combine(getCustom(), "invulnerable." + damagesource.p(), false, false, AddonManager.OR_C);
    }
	
	/**
	 * Searches every seat of main, not just this one, comparing the given entity to each seat's
	 * bw() result; main must be non-null.
	 */
	public boolean hasPassenger(org.bukkit.entity.Entity entity) {
		for (CustomArmorStand stand : main.passengers) {
			if (stand != null && stand.getHandle().bw() != null && stand.getHandle().bw().getBukkitEntity().equals(entity))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns false when the hit is ignored or redirected; otherwise shields absorb part of the
	 * damage, base health takes the rest, and the vehicle dies at zero health or when hit by a
	 * creative player.
	 */
	@Override
	public boolean damageEntity(DamageSource source, float damage) {
		// STUCK damage on a seat is dropped rather than redirected to main.
		if (source == DamageSource.STUCK && !getCustom().isMain()) return false;
		if (isInvulnerable(source)) { //Redirect passenger damage to the main vehicle
			if (!getCustom().isMain() && main != null) main.damageEntity(source, damage);
			return false;
		} else if (this.world.isClientSide || dead) return true;
		if (source instanceof EntityDamageSourceIndirect && source.getEntity() != null && (main.passengers.contains(source.getEntity()) || hasPassenger(source.getEntity().getBukkitEntity()))) return false; //Ignore indirect damage from this vehicle's passengers
		// A creative attacker skips the shield split below and goes straight to die.
		boolean creative = source.getEntity() instanceof EntityHuman && ((EntityHuman) source.getEntity()).abilities.canInstantlyBuild;
		// While noDamageTicks is positive, the whole split is skipped and only the hurt effects
		// below play.
		if (!creative && this.noDamageTicks <= 0) {
			Set<EnumCarPart> set = new HashSet<>();
			
			// HELMET is left out because its slot mirrors base health; a part takes a share unless
			// its config sets shield.from.<source id> to false, and only while it still has
			// health.
			for (EnumCarPart part : EnumCarPart.values()) {
				if (part != EnumCarPart.HELMET && getCustom().getConfig(part).getBoolean("shield." + "from." + source.p(), true)
						&& customPartHealths[part.ordinal()] > 0) set.add(part);
			}
			float amount = set.size();
			boolean changed = false;
			boolean damaged = false;
			
			// Each share is recomputed from what is left. For damage 9 over parts at 10, 2 and 10
			// health in that order: 3 is deflected; then min(6/3, 2) = 2 breaks the second part
			// and drops amount to 2; then min(4/2, 10) = 2, leaving 2 for base health. HashSet
			// iteration decides the order.
			for (EnumCarPart part : set) {
				float deflect = Math.min(damage / amount, customPartHealths[part.ordinal()]);
				// Listeners can change the deflected amount or cancel, and a cancelled part
				// absorbs nothing this hit.
				AccessoryTakeDamageEvent event = new AccessoryTakeDamageEvent(main.getCustom(), part, (int) amount, deflect, damage);
				Bukkit.getPluginManager().callEvent(event);
				
				if (!event.isCancelled()) {
					deflect = event.getDeflectedDamage();
					customPartHealths[part.ordinal()] -= deflect;
					// Math.min keeps damage from going negative if a listener raises the
					// deflection above what is left.
					damage -= Math.min(deflect, damage);
					if (customPartHealths[part.ordinal()] <= 0) {
						changed = true;
						a(bX(), ci(), cj());
						Bukkit.getPluginManager().callEvent(new AccessoryBreakEvent(main.getCustom(), part));
						// The broken message goes to each player riding one of the seats, with
						// {name} replaced by the part's name key.
						String broken = getCustom().getConfig(part).getString("broken");
						
						if (broken != null) for (org.bukkit.entity.Entity entity : getCustom().getPassengers()) {
							if (entity != null && entity.getPassenger() instanceof Player) {
								broken = broken.replaceAll("\\{name\\}", getCustom().getConfig(part).getString("name", "Craftmoto add-on"));
								entity.getPassenger().sendMessage(ChatColor.translateAlternateColorCodes('&', broken));
							}
						}
						// An empty name clears the broken part through CustomArmorStand.
						getCustom().setCustomPart(part, "");
						amount--;
					} else damaged = true;
				}
			}
			if (changed) //Effect: Major damage
				world.broadcastEntityEffect(this, (byte) 30);
			if (damaged) //Effect: Minor damage
				world.broadcastEntityEffect(this, (byte) 29);
			// Base health takes whatever the shields did not absorb, and the HELMET slot is kept
			// equal to it, which is how b persists base health.
			setHealth(getHealth() - damage);
			customPartHealths[EnumCarPart.HELMET.ordinal()] = getHealth();
			lastDamage = damage;
			// Starts the window that the noDamageTicks check above reads on later hits.
			noDamageTicks = maxNoDamageTicks;
		}
		if (creative || getHealth() <= 0) {
			a(bX(), ci(), cj());
			die(source);
		} else {
			this.world.broadcastEntityEffect(this, (byte) 32); //Effect: Metallic hurt sound
			this.world.broadcastEntityEffect(this, (byte) 2); //Effect: Human hurt sound
			c(source);
		}
		return true;
	}
	
	/**
	 * On an owned main vehicle that is not dead and has no despawnTest metadata, a successful
	 * GarageManager.store call returns early; its callback marks the entity dead later. Otherwise
	 * the death event fires with EntityCommon's drops, every seat dies with the same source, and
	 * the links are cleared before the base death.
	 */
	@Override
	public void die(DamageSource source) {
		if (main != null && getCustom().isMain() && owner != null && !dead && !getBukkitEntity().hasMetadata("despawnTest") && //Intercept despawn events
				GarageManager.store(owner, "death", getCustom(), new GarageManager.GarageCallback() {@Override public void call() { EntityVehicle.this.dead = true; }})) return;
		CraftEventFactory.callEntityDeathEvent(this, EntityCommon.getDrops(getCustom()));
		for (CustomArmorStand entity : passengers) {
			if (entity != null) {
				// Health is set to 0 before die so each seat goes through its own death path in a
				// dead state.
				entity.getHandle().setHealth(0);
				if (source == null) entity.getHandle().die();
				else entity.getHandle().die(source);
			}
		}
		passengers.clear();
		// With main null, any later A_ or g call on this entity marks it dead at once.
		main = null;
		if (source == null) super.die();
		else super.die(source);
	}
	
	/**
	 * Goes through die(null), so plain removal also gets the garage check and seat cleanup.
	 */
	@Override
	public void die() {
		die(null);
	}
    
    /**
     * Looked up once when the class loads and passed to EntityCommon.p below.
     */
    private static final NMSu.RefField vehicleField = NMSu.getRefClass(Entity.class).getField("au");
    long lastOccupiedTick;
	
	@Override
	public void p(Entity entity) {
		// The base behaviour is skipped only when the entity is an EntityLiving,
		// entity.a(Material.WATER) is true, and EntityCommon.p accepts it.
		if (!(entity instanceof EntityLiving && entity.a(Material.WATER) && EntityCommon.p(getCustom(), (LivingEntity) entity.getBukkitEntity(), vehicleField)))
			super.p(entity);
	}
	
	@Override
    public String getName() {
        // The custom name comes first, then the config's name key, and the literal Vehicle both as
        // that key's fallback and when no config is loaded.
        if (hasCustomName()) return getCustomName();
        else return getCustom().getCarConfig() == null ? "Vehicle" : getCustom().getCarConfig().getString("name", "Vehicle");
    }
	
	/**
	 * Each call first settles validation and deferred loading; physics runs on the main only, then
	 * contact with nearby entities and rider input apply to every instance, and fuel, docking,
	 * seat placement, shields and visuals run on the main.
	 */
	@Override
	public void A_() {
		world.methodProfiler.a("entityCraftmotoTick");
		// A seat whose main is gone or dead marks itself dead; every early return calls
		// methodProfiler.b() to match the a() call above.
		if (main == null || main.dead) {
			this.dead = true;
			world.methodProfiler.b();
			return;
		}
		// Motion before the move, compared with motion after it for the speed threshold check.
		double motX = this.motX, motY = this.motY, motZ = this.motZ;
		
		// The reload waits for the valid flag, and only the main reloads its configs.
		if (waitForValidation && getCustom().isMain() && valid) {
			getCustom().reload(EnumCarPart.values()); //Make sure meta settings are set
			waitForValidation = false;
		}
		if (waitForLoad != null && !waitForValidation) loadLater(); //Wait until the configs have reloaded to give seat items
		if (getCustom().isMain()) {
			// doUnoccupied is told whether bw() returns null; a true result ends this call before
			// any physics.
			if (EntityCommon.doUnoccupied(getCustom(), bw() == null)) {
				world.methodProfiler.b();
				return;
			}
			// The previous status feeds slowDown, which snaps the vehicle to the water surface
			// when it goes from IN_AIR to a water status.
			lastStatus = generalStatus;
			generalStatus = getStatus();
			super.A_();
			// slowDown changes motX, motY and motZ in place, so it has to run before move reads
			// them.
			slowDown();
			this.move(EnumMoveType.SELF, this.motX, this.motY, this.motZ);
			// The move can kill the vehicle, and die clears main, so nothing after this point may
			// run on a dead vehicle.
			if (this.main == null) { // it died while moving: the fall or a collision killed it
				this.world.methodProfiler.b();
				return;
			}
			// Squared speeds before and after the move are compared; a true result reloads every
			// part's config.
			if (Utils.crossesSpeedThresholds(getCustom(), motX * motX + motY * motY + motZ * motZ, this.motX * this.motX + this.motY * this.motY + this.motZ * this.motZ))
				getCustom().reload(EnumCarPart.values());
		} else super.A_();
		checkBlockCollisions();
		if (!display) {
			// The box is widened by 0.2 horizontally and shrunk by 0.01 vertically, so only
			// entities beside the vehicle or touching it are considered.
			for (Entity entity : world.getEntities(this, getBoundingBox().grow(0.20000000298023224D, -0.009999999776482582D, 0.20000000298023224D),
					IEntitySelector.a(this))) {
				// Skips main, this seat's rider, the vehicle's other seats and anyone riding one
				// of them.
				if (main != null && !main.equals(entity) && !entity.equals(bw()) && (!(entity instanceof EntityVehicle) || !main.passengers.contains(((EntityVehicle) entity).getCustom())) && !hasPassenger(entity.getBukkitEntity())) {
					// An empty seat whose config enables pickup of players or mobs for its seat
					// number takes the entity as a passenger instead of hitting it.
					if (bw() == null && AddonManager.combine(getCustom(), "seats.pickup_" + (entity.getBukkitEntity() instanceof Player ? "players" : "mobs") + ".seat" + getCustom().getSeat(),
							false, false, AddonManager.OR_C)) { //Allow seats to pick up players/mobs
						getBukkitEntity().addPassenger(entity.getBukkitEntity());
						continue;
					} else if (main != null) {
						// A squared speed of 0.16 is 0.4 blocks per tick; above it, touching
						// entities take the summed damage config, credited to main's bw() when
						// that is a player or other living entity.
						if (main.motX * main.motX + main.motY * main.motY + main.motZ * main.motZ > 0.16d) {
							float damage = AddonManager.combine(getCustom(), "damage", 1, 0, AddonManager.SUM_C).floatValue();

							if (main.bw() instanceof EntityPlayer)
								entity.damageEntity(DamageSource.playerAttack((EntityHuman) main.bw()), damage);
							else if (main.bw() instanceof EntityLiving)
								entity.damageEntity(DamageSource.mobAttack((EntityLiving) main.bw()), damage);
							else
								entity.damageEntity(DamageSource.GENERIC, damage);
						}
						if (AddonManager.combine(getCustom(), "move.collide_with_mobs", false, false, AddonManager.OR_C))
							main.collide(entity);
					}
				}
			}
			EntityCommon.fuelUpdate(getCustom());
		}
		// Only a player in the seat can trigger spacebar, sprint or left/right actions.
		if (bw() instanceof EntityPlayer) {
			doJumpFunctions((EntityPlayer) bw());
			doSprintFunctions((EntityPlayer) bw());
			// A positive be selects direction 0, which doASFunctions keys as left, and a negative
			// be selects direction 1, right.
			if (((EntityPlayer) bw()).be != 0) doASFunctions((EntityPlayer) bw(), ((EntityPlayer) bw()).be > 0 ? 0 : 1);
		}
		if (getCustom().isMain()) {
			// Solar charging needs enough light at the vehicle's block. For burn_time 1200 and
			// rate 5, ceil(1200 * 5 / 100) = 60 ticks are added to fuelBurnout, but never past
			// ticksLived + 1200.
			if (AddonManager.combine(getCustom(), "fuel.solar_panels.enabled", false, false, AddonManager.OR_C) && getWorld()
					.getLightLevel(new BlockPosition(locX, locY, locZ)) >= AddonManager.combine(getCustom(), "fuel.solar_panels.light", 0, 0, AddonManager.SUM_C).intValue()) {
				int burn = AddonManager.combine(getCustom(), "fuel.burn_time", 0, 0, AddonManager.SUM_C).intValue();
				int add = (int) Math.ceil(burn * AddonManager.combine(getCustom(), "fuel.solar_panels.rate", 0, 0, AddonManager.SUM_C).doubleValue() / 100D);
				
				main.fuelBurnout = Math.min(main.ticksLived + burn, main.fuelBurnout + add);
			}
			EntityCommon.showFuel(getCustom(), false);
			// A false result stops g from applying steering input from any seat.
			ownControl = EntityCommon.updateDocking(getCustom(), dockedPorts.entrySet().iterator());
			for (CustomArmorStand entity : passengers) updatePassenger(entity);
			// Each slot regenerates by regen_speed toward its shield.health, and HELMET's value is
			// copied into base health while the vehicle is alive. The totals feed the health bar:
			// maxima 20 and 10 with current 10 and 10 show 20 / 30.
			float recentTotalHealth = 0, totalHealth = 0;
			
			for (int x = 0; x < customPartHealths.length; x++) {
				FileConfiguration config = getCustom().getConfig(EnumCarPart.fromOrdinal(x));
				
				totalHealth += config.getDouble("shield.health", 0D);
				if (customPartHealths[x] < config.getDouble("shield.health", 0D)) {
					customPartHealths[x] += (float) config.getDouble("shield.regen_speed", 0D);
					customPartHealths[x] = Math.min(customPartHealths[x], (float) config.getDouble("shield.health")); //Adjust max health automatically if the config is updated
					if (!dead && getHealth() > 0 && x == EnumCarPart.HELMET.ordinal())
						setHealth(customPartHealths[x]);
				}
				recentTotalHealth += customPartHealths[x];
			}
			if (!display && totalHealth > 0 && AddonManager.combine(getCustom(), "appearance.show_health", false, false, AddonManager.OR_C)) //Don't show in inventories
				EntityCommon.healthUpdate(getCustom(), recentTotalHealth / totalHealth);
			// Periodic features test ticksLived modulo their frequency, and Math.max(1, ...) keeps
			// a frequency of 0 from causing a division by zero.
			if (!display) for (EnumCarPart part : EnumCarPart.values()) {
				FileConfiguration config = getCustom().getConfig(part);
				
				// Idle sounds play only below a squared speed of 0.01, which is 0.1 blocks per
				// tick; g plays the drive sound at or above that.
				if (fuelled && config.isSet("sound.idle.sound") && ticksLived % Math.max(1, config.getInt("sound.idle.frequency", 20)) == 0
						&& main.motX * main.motX + main.motY * main.motY + main.motZ * main.motZ < 0.01D) //Move sound overrides idle sound
					EntityCommon.playSound(getCustom(), config.getString("sound.idle.sound"));
				if (fuelled && config.isSet("effect.type") && ticksLived % Math.max(1, config.getInt("effect.frequency", 20)) == 0)
					playEffect("", config);
				// Shown while health is positive and at or below health_cutoff.
				if (config.isSet("effect.hurt.type") && getHealth() > 0 && getHealth() <= config.getDouble("effect.hurt.health_cutoff")
						&& ticksLived % Math.max(1, config.getInt("effect.hurt.frequency", 20)) == 0) {
					try {
						Particle effect = Particle.valueOf(config.getString("effect.hurt.type"));
						double ofsX = config.getDouble("effect.hurt.offset.x", 0);
						double ofsZ = config.getDouble("effect.hurt.offset.z", 0);
						double ofsY = config.getDouble("effect.hurt.offset.y", 0);
						// 0.017453292F converts degrees to radians; the x offset uses the yaw
						// angle minus a quarter turn, and the z offset uses the yaw angle itself.
						Vec3D vector1 = (new Vec3D(ofsX, 0, 0)).b(-yaw * 0.017453292F - ((float) Math.PI / 2F));
						Vec3D vector2 = (new Vec3D(ofsZ, 0, 0)).b(-yaw * 0.017453292F);
						// cos holds the sine of pitch and scales the y offset by (1 - cos); it is
						// set to 0, which keeps the full y offset, when either product below is
						// positive.
						float cos = MathHelper.sin(pitch * 0.017453292F);
						
						if (MathHelper.sin(yaw * 0.017453292F) * (vector1.x + vector2.x) > 0D || MathHelper.sin(yaw * 0.017453292F - ((float) Math.PI / 2F)) * (vector1.z + vector2.z) > 0D)
							cos = 0;
						// The count grows as health falls: a multiplier of 20 at health 4 gives 5
						// particles, and counts outside 1 to 999 spawn nothing.
						int amount = (int) (config.getDouble("effect.hurt.amount_multiplier") / getHealth());
						
						if (amount < 1000 && amount > 0) {
							// The call with the data value is tried first; if it throws, the
							// particle is spawned again without data. An unknown particle name
							// makes valueOf throw IllegalArgumentException, which skips the
							// effect.
							try {
								getBukkitEntity().getWorld().spawnParticle(effect, locX + vector1.x + vector2.x, locY + ofsY * (1 - cos), locZ + vector1.z + vector2.z,
										amount, 0, 0, 0, config.getDouble("effect.hurt.extra", 0.2), config.get("effect.hurt.data"));
							} catch (Exception e) {getBukkitEntity().getWorld().spawnParticle(effect, locX + vector1.x + vector2.x, locY + ofsY * (1 - cos), locZ + vector1.z + vector2.z,
									amount, 0, 0, 0, config.getDouble("effect.hurt.extra", 0.2));}
						}
					} catch (IllegalArgumentException ignore) {}
				}
			}
		}
		world.methodProfiler.b();
	}
	
	/**
	 * True only while bw() returns null; the argument is not consulted.
	 */
	protected boolean q(Entity entity) {
        return bw() == null;
    }
	
	/**
	 * Updates the given passenger's location to keep it in place
	 * 
	 * @param stand the {@link CustomArmorStand} to update
	 */
	public void updatePassenger(CustomArmorStand stand) {
		updatePassenger(stand, -1);
	}
	
	public double[] getLocationOf(int seat, CustomArmorStand stand, int index) {
		// Without main, returns three zeros; otherwise EntityCommon works it out from main.ay()
		// and the stand's ax().
		if (main == null) return new double[3];
		return EntityCommon.getLocationOf(getCustom(), seat, index, main.ay(), stand.getHandle().ax());
	}
	
	/**
	 * Updates the given seat's location to keep it in place
	 * <p>
	 * 
	 * The int seat is the seat's index, or -1 to find it among the main vehicle's passengers
	 * 
	 * @param stand the {@link CustomArmorStand} to update
	 * @param seat the seat's index, or -1
	 */
	public void updatePassenger(CustomArmorStand stand, int seat) {
		EntityCommon.updatePassenger(getCustom(), stand, seat);
	}
	
	/**
	 * Remembers whether jump was already held on the previous call, so a negative cooldown fires
	 * once per press.
	 */
	private boolean jumpPressed = false;
	
	/**
	 * The cooldown counts main.ticksLived: with cooldown 20 and the last trigger at tick 100, the
	 * action is refused at 115 and allowed again at 120. A negative cooldown refuses every trigger
	 * after the first.
	 */
	private void doSprintFunctions(EntityPlayer playerEntity) {
		if (!playerEntity.isSprinting()) return;
		
		int lastTest = this.sprintDelay;
		int cooldown = AddonManager.combine(getCustom(), "seats.control.seat" + getCustom().getSeat() + ".cooldown", 0, 0, AddonManager.SUM_C).intValue();
		
		if (sprintDelay != Integer.MIN_VALUE && (cooldown < 0 || main.ticksLived - sprintDelay < cooldown)) return;
		this.sprintDelay = main.ticksLived;
		String action = AddonManager.combine(getCustom(), "seats.control.seat" + getCustom().getSeat() + ".action", "", "", AddonManager.STR_C);
		
		// Only action strings that map to an enum value raise PlayerUseVehicleActionEvent; any
		// other string goes straight to doActions.
		if (PlayerUseVehicleActionEvent.EnumVehicleAction.fromString(action) != null) {
			PlayerUseVehicleActionEvent event = new PlayerUseVehicleActionEvent(playerEntity.getBukkitEntity(), getCustom(), PlayerUseVehicleActionEvent.EnumVehicleAction.fromString(action));
			
			Bukkit.getPluginManager().callEvent(event);
			// Cancelling restores the previous timestamp, so a cancelled action does not start a
			// cooldown.
			if (event.isCancelled()) {
				this.sprintDelay = lastTest;
				return;
			}
		}
		EntityCommon.doActions(getCustom(), playerEntity.getBukkitEntity(), action, "control");
	}
	
	private int[] ASDelay = new int[] { Integer.MIN_VALUE, Integer.MIN_VALUE };
	/**
	 * Same cooldown scheme as sprint, with a separate timestamp per direction in ASDelay and
	 * seats.left or seats.right config keys; it also requires the rider to be sprinting.
	 */
	private void doASFunctions(EntityPlayer playerEntity, int direction) {
		if (!playerEntity.isSprinting()) return;
		
		int lastTest = ASDelay[direction];
		int cooldown = AddonManager.combine(getCustom(), "seats." + (direction == 0 ? "left" : "right") + ".seat" + getCustom().getSeat() + ".cooldown", 0, 0, AddonManager.SUM_C).intValue();
		
		if (ASDelay[direction] != Integer.MIN_VALUE && (cooldown < 0 || main.ticksLived - ASDelay[direction] < cooldown)) return;
		ASDelay[direction] = main.ticksLived;
		String action = AddonManager.combine(getCustom(), "seats." + (direction == 0 ? "left" : "right") + ".seat" + getCustom().getSeat() + ".action", "", "", AddonManager.STR_C);
		
		if (PlayerUseVehicleActionEvent.EnumVehicleAction.fromString(action) != null) {
			PlayerUseVehicleActionEvent event = new PlayerUseVehicleActionEvent(playerEntity.getBukkitEntity(), getCustom(), PlayerUseVehicleActionEvent.EnumVehicleAction.fromString(action));
			
			Bukkit.getPluginManager().callEvent(event);
			if (event.isCancelled()) {
				ASDelay[direction] = lastTest;
				return;
			}
		}
		EntityCommon.doActions(getCustom(), playerEntity.getBukkitEntity(), action, direction == 0 ? "left" : "right");
	}
	
	private void doJumpFunctions(EntityPlayer playerEntity) {
		boolean lastPressed = this.jumpPressed;
		int lastTest = this.jumpDelay;
		
		try {
			// Jump state is read through Main.nms.jump(); releasing the key clears jumpPressed,
			// and any exception skips the action for this call.
			if (!Main.nms.jump().getBoolean(playerEntity)) {
				if (this.jumpPressed) this.jumpPressed = false;
				return;
			}
		} catch (Exception ignore) {return;}
		int cooldown = AddonManager.combine(getCustom(), "seats.spacebar.seat" + getCustom().getSeat() + ".cooldown", 0, 0, AddonManager.SUM_C).intValue();
		
		// With a non-negative cooldown, holding the key repeats the action every cooldown ticks.
		// With a negative one, the last clause lets a trigger through only when jumpPressed is
		// false, so each new press fires once.
		if (jumpDelay != Integer.MIN_VALUE && (cooldown < 0 || main.ticksLived - jumpDelay < cooldown) && (cooldown >= 0 || jumpPressed)) return;
		this.jumpDelay = main.ticksLived;
		this.jumpPressed = true;
		String action = AddonManager.combine(getCustom(), "seats.spacebar.seat" + getCustom().getSeat() + ".action", "", "", AddonManager.STR_C);
		
		if (PlayerUseVehicleActionEvent.EnumVehicleAction.fromString(action) != null) {
			PlayerUseVehicleActionEvent event = new PlayerUseVehicleActionEvent(playerEntity.getBukkitEntity(), getCustom(), PlayerUseVehicleActionEvent.EnumVehicleAction.fromString(action));
			
			Bukkit.getPluginManager().callEvent(event);
			if (event.isCancelled()) {
				// Both fields go back to their earlier values, so a cancelled press neither counts
				// as held nor starts a cooldown.
				this.jumpPressed = lastPressed;
				this.jumpDelay = lastTest;
				return;
			}
		}
		EntityCommon.doActions(getCustom(), playerEntity.getBukkitEntity(), action, "spacebar");
	}
	
	/**
	 * With no section, every value comes from AddonManager.combine across all configs; with a
	 * section, only section[0] is read. A non-empty prefix nests the keys, so the prefix hurt
	 * reads effect.hurt.type.
	 */
	protected void playEffect(String prefix, ConfigurationSection... section) {
		if (!prefix.isEmpty()) prefix += ".";
		try {
			Particle effect = Particle.valueOf(section.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "type", "", "", AddonManager.STR_C) : section[0].getString("effect." + prefix + "type"));
			double ofsX = section.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "offset.x", 0, 0, AddonManager.SUM_C).doubleValue() : section[0].getDouble("effect." + prefix + "offset.x", 0);
			double ofsZ = section.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "offset.z", 0, 0, AddonManager.SUM_C).doubleValue() : section[0].getDouble("effect." + prefix + "offset.z", 0);
			double ofsY = section.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "offset.y", 0, 0, AddonManager.SUM_C).doubleValue() : section[0].getDouble("effect." + prefix + "offset.y", 0);
			Vec3D vector1 = (new Vec3D(ofsX, 0, 0)).b(-yaw * 0.017453292F - ((float) Math.PI / 2F));
			Vec3D vector2 = (new Vec3D(ofsZ, 0, 0)).b(-yaw * 0.017453292F);
			// Same offset and pitch handling as the hurt effect in A_.
			float cos = MathHelper.sin(pitch * 0.017453292F);
			
			if (MathHelper.sin(yaw * 0.017453292F) * (vector1.x + vector2.x) > 0D || MathHelper.sin(yaw * 0.017453292F - ((float) Math.PI / 2F)) * (vector1.z + vector2.z) > 0D)
				cos = 0;
			// The call with the data value is tried first; if it throws, the particle is spawned
			// again without data.
			try {
				getBukkitEntity().getWorld().spawnParticle(effect, locX + vector1.x + vector2.x, locY + ofsY * (1 - cos), locZ + vector1.z + vector2.z,
						section.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "amount", 0, 0, AddonManager.SUM_C).intValue() : section[0].getInt("effect." + prefix + "amount"),
								0, 0, 0, section.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "extra", 0, 0, AddonManager.SUM_C).doubleValue() :
									section[0].getDouble("effect." + prefix + "extra", 0.2), section.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "data", 0, 0, AddonManager.SUM_C).doubleValue() : section[0].get("effect." + prefix + "data"));
			} catch (Exception e) {getBukkitEntity().getWorld().spawnParticle(effect, locX + vector1.x + vector2.x, locY + ofsY * (1 - cos), locZ + vector1.z + vector2.z,
					section.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "amount", 0, 0, AddonManager.SUM_C).intValue() : section[0].getInt("effect." + prefix + "amount"),
							0, 0, 0, section.length == 0 ? AddonManager.combine(getCustom(), "effect." + prefix + "extra", 0, 0, AddonManager.SUM_C).doubleValue() :
								section[0].getDouble("effect." + prefix + "extra", 0.2));}
		} catch (IllegalArgumentException ignore) {}
	}
	
	/**
	 * Applies the controlling rider's input to main's motion; the caller's strafe and forward
	 * arguments are ignored in favour of the controller's be and bf.
	 */
	public void g(float moveStrafing, float moveForward) {
		if (main == null || main.dead) {
			this.dead = true;
			return;
		}
		// Once main's fuelBurnout tick is reached, a true result from refuel marks main unfuelled
		// and ignores input for this call.
		if (main.fuelBurnout <= this.main.ticksLived && EntityCommon.refuel(getCustom(), null)) {
			main.fuelled = false;
			return;
		}
		main.fuelled = true;
		if (getCustom().isMain()) {
			// The drive sound plays only at or above a squared speed of 0.01, the same limit below
			// which A_ plays the idle sound.
			if (motX * motX + motY * motY + motZ * motZ >= 0.01d) for (EnumCarPart part : EnumCarPart.values()) {
				FileConfiguration config = getCustom().getConfig(part);
				
				if (fuelled && config.isSet("sound.drive.sound") && ticksLived % Math.max(1, config.getInt("sound.drive.frequency", 20)) == 0)
					EntityCommon.playSound(getCustom(), config.getString("sound.drive.sound"));
			}
		}
		if (bw() != null && bw() instanceof EntityLiving) {
			// Input counts only when main has control, which docking can take away, and this seat
			// has steering rights.
			if (!main.ownControl || !getCustom().hasControlOfSteering(getCustom().getSeat())) return;
			boolean as_wasd = AddonManager.combine(getCustom(), "move.strafe.as_wasd", false, false, AddonManager.OR_C);
			
			// In strafe-as-WASD mode, turning is left to turnWasd below instead of turn.
			if (!as_wasd) EntityCommon.turn(getCustom());
			main.P = AddonManager.combine(getCustom(), "move.climb", 0.0, 0.0, AddonManager.SUM_C).floatValue();
			EntityLiving controller = (EntityLiving) this.bw();
			float cos = MathHelper.cos(main.yaw * 0.017453292F);
			int forwardSign = AddonManager.combine(getCustom(), "move.normal.reverse_directions", false, false, AddonManager.OR_C) ? -1 : 1;
			int verticalSign = AddonManager.combine(getCustom(), "move.vertical.reverse_directions", false, false, AddonManager.OR_C) ? -1 : 1;
			double acceleration = AddonManager.combine(getCustom(), "move.normal.max_acceleration", 0.0, 0.0, AddonManager.SUM_C).doubleValue();
			double strafe_acceleration = AddonManager.combine(getCustom(), "move.strafe.max_acceleration", 0.0, 0.0, AddonManager.SUM_C).doubleValue();
			// A negative bf applies the backwards multiplier.
			if (controller.bf < 0) acceleration *= AddonManager.combine(getCustom(), "move.multipliers.backwards", 1.0, 1.0, AddonManager.MULT_C).doubleValue();
			// Boost scales both accelerations while boost[1] counts down, once per call. Boost {2,
			// 3} doubles acceleration for this call and the next three, and then boost[0] goes
			// back to 1.
			acceleration = acceleration * main.boost[0];
			strafe_acceleration = strafe_acceleration * main.boost[0];
			if (main.boost[1] > 0) main.boost[1]--;
			else main.boost[0] = 1;
			String modifier = "";
			
			// Both underwater statuses share the underwater key, and the same key picks the fly
			// multiplier in VTOL mode.
			switch (main.generalStatus) {
			case IN_AIR:
				modifier = "in_air";
				break;
			case IN_WATER:
				modifier = "in_water";
				break;
			case ON_LAND:
				modifier = "on_land";
				break;
			case UNDER_FLOWING_WATER:
			case UNDER_WATER:
				modifier = "underwater";
				break;
			}
			acceleration *= AddonManager.combine(getCustom(), "move.multipliers." + modifier, 1.0, 1.0, AddonManager.MULT_C).doubleValue();
			strafe_acceleration *= AddonManager.combine(getCustom(), "move.multipliers." + modifier, 1.0, 1.0, AddonManager.MULT_C).doubleValue();
			float sinPitch = MathHelper.sin(main.pitch * 0.017453292F);
			float sinYaw = MathHelper.sin(-yaw * 0.017453292F);
			
			// For yaw 0, pitch 0, bf 1 and acceleration 0.1: sin(0) adds nothing to motX, the
			// pitch term leaves motY unchanged, and cos(0) adds 0.1 to motZ; the sign flags
			// reverse these.
			if (!main.vtol) {
				main.motX += (double)(forwardSign * (MathHelper.sin(-main.yaw * 0.017453292F) * controller.bf)) * acceleration;
				main.motY -= (double)(verticalSign * (sinPitch * controller.bf)) * acceleration;
				main.motZ += (double)(forwardSign * (cos * controller.bf)) * acceleration;
			} else if (controller.bf != 0) {
				// Thrust takes vertical.max_acceleration with bf's sign and splits it into
				// cos(pitch) upward and sin(pitch) along the facing; at pitch 0 it all goes into
				// motY.
				double vertical = Math.copySign(AddonManager.combine(getCustom(), "move.vertical.max_acceleration", 0d, 0d, AddonManager.SUM_C).doubleValue(), controller.bf);
				
				vertical = vertical * AddonManager.combine(getCustom(), "move.fly_multipliers." + modifier, 1.0, 1.0, AddonManager.MULT_C).doubleValue();
				float cosPitch = MathHelper.cos(pitch * 0.017453292F);
				
				main.motY += (double) cosPitch * vertical;
				main.motX += (double) (sinYaw * sinPitch) * vertical;
				main.motZ += (double) (cos * sinPitch) * vertical;
			}
			if (AddonManager.combine(getCustom(), "move.strafe.enabled", false, false, AddonManager.OR_C)) {
				int strafeSign = AddonManager.combine(getCustom(), "move.strafe.reverse_directions", false, false, AddonManager.OR_C) ? -1 : 1;
				
				if (!as_wasd) {
					// Strafe uses be and pushes sideways from the facing; with WASD mode on,
					// turnWasd gets the signed strafe value instead.
					main.motZ -= (double)(strafeSign * (sinYaw * controller.be)) * strafe_acceleration;
					main.motY -= (double)(verticalSign * (sinPitch * controller.be)) * strafe_acceleration;
					main.motX += (double)(strafeSign * (cos * controller.be)) * strafe_acceleration;
				} else EntityCommon.turnWasd(getCustom(), (double)strafeSign * strafe_acceleration * controller.be);
			}
		}
	}
	
	/**
	 * Checks in order: a submerged status from getPositionStatus, then IN_WATER if shouldFloatUp,
	 * then ON_LAND when getFriction is positive (which also caches it for slowDown), else IN_AIR.
	 */
	private EntityCommon.EnumStatus getStatus() {
		EntityCommon.EnumStatus state = getPositionStatus();
		
		if (state != null) {
			highestSourceY = getBoundingBox().e; //Return early, the status seems accurate already
			return state;
		}
		if (shouldFloatUp()) return EntityCommon.EnumStatus.IN_WATER;
		float recentFeltFriction = getFriction();
		
		// A zero or NaN average, which happens when no block was found, counts as no ground.
		if (recentFeltFriction > 0) {
			this.feltFriction = recentFeltFriction;
			return EntityCommon.EnumStatus.ON_LAND;
		}
		return EntityCommon.EnumStatus.IN_AIR;
	}
	
	/**
	 * Scans block layers from floor(e) up to ceiling(e - yMotion) for water. It returns the first
	 * layer whose highest BlockFluids.f value is below 1, plus that value, or endY + 1 if no layer
	 * qualifies.
	 */
	private float floatPos() {
		AxisAlignedBB axisalignedbb = getBoundingBox();
		int startX = MathHelper.floor(axisalignedbb.a);
		int endX = MathHelper.f(axisalignedbb.d);
		int startY = MathHelper.floor(axisalignedbb.e);
		int endY = MathHelper.f(axisalignedbb.e - yMotion);
		int startZ = MathHelper.floor(axisalignedbb.c);
		int endZ = MathHelper.f(axisalignedbb.f);
		BlockPosition.PooledBlockPosition blockposition_pooledblockposition = BlockPosition.PooledBlockPosition.s();

		try {
			for (int y = startY; y < endY; ++y) {
				float maxHeight = 0F;
				
				for (int x = startX; x < endX; ++x) {
					for (int z = startZ; z < endZ; ++z) {
						blockposition_pooledblockposition.f(x, y, z);
						IBlockData block = this.world.getType(blockposition_pooledblockposition);
						
						if (block.getMaterial() == Material.WATER) maxHeight = Math.max(maxHeight, BlockFluids.f(block, this.world, blockposition_pooledblockposition));
						// The break only leaves the z loop; the x loop carries on with the next
						// column.
						if (maxHeight >= 1.0F) break;
					}
				}
				// A layer at y 62 whose highest value is 0.9 returns 62.9.
				if (maxHeight < 1) return (float) (blockposition_pooledblockposition.getY() + maxHeight);
			}
		} finally {
			blockposition_pooledblockposition.t();
		}
		return endY + 1F;
    }
	
	/**
	 * Averages frictionFactor over the blocks whose iblockdata.a call adds a box to list, tested
	 * against a slab from b - 0.001 up to b. The scan reaches one block past the box on each side.
	 */
	private float getFriction() {
		AxisAlignedBB axisalignedbb = getBoundingBox();
		AxisAlignedBB axisalignedbb1 = new AxisAlignedBB(axisalignedbb.a, axisalignedbb.b - 0.001D, axisalignedbb.c, axisalignedbb.d, axisalignedbb.b, axisalignedbb.f);
		int i = MathHelper.floor(axisalignedbb.a) - 1;
		int j = MathHelper.f(axisalignedbb.d) + 1;
		int k = MathHelper.floor(axisalignedbb.b) - 1;
		int l = MathHelper.f(axisalignedbb.e) + 1;
		int i1 = MathHelper.floor(axisalignedbb.c) - 1;
		int j1 = MathHelper.f(axisalignedbb.f) + 1;
		List<AxisAlignedBB> list = Lists.newArrayList();
		float total = 0;
		int iterations = 0;
		BlockPosition.PooledBlockPosition blockposition_pooledblockposition = BlockPosition.PooledBlockPosition.s();
		
		try {
			for (int k1 = i; k1 < j; ++k1) {
				for (int l1 = i1; l1 < j1; ++l1) {
					// i2 counts how many axes sit on the scan border: corner columns (2) are
					// skipped, and edge columns (1) skip the first and last layer.
					int i2 = (k1 == i || k1 == j - 1 ? 1 : 0) + (l1 == i1 || l1 == j1 - 1 ? 1 : 0);
					
					if (i2 != 2) {
						for (int j2 = k; j2 < l; ++j2) {
							if (i2 <= 0 || j2 != k && j2 != l - 1) {
								blockposition_pooledblockposition.f(k1, j2, l1);
								IBlockData iblockdata = this.world.getType(blockposition_pooledblockposition);
								iblockdata.a(this.world, blockposition_pooledblockposition, axisalignedbb1, list, this, false);
								if (!list.isEmpty()) {
									total += iblockdata.getBlock().frictionFactor;
									iterations++;
								}
								list.clear();
							}
						}
					}
				}
			}
		} finally {
			blockposition_pooledblockposition.t();
		}
		// With no matching block this is 0 / 0, which is NaN.
		return total / iterations;
	}
	
	/**
	 * True when any water block in the layer from floor(b) to ceiling(b + 0.001) has a
	 * BlockFluids.g value above b. It also keeps the highest such value in highestSourceY, which
	 * starts at Double.MIN_VALUE, the smallest positive double.
	 */
	private boolean shouldFloatUp() {
		AxisAlignedBB axisalignedbb = getBoundingBox();
		int i = MathHelper.floor(axisalignedbb.a);
		int j = MathHelper.f(axisalignedbb.d);
		int k = MathHelper.floor(axisalignedbb.b);
		int l = MathHelper.f(axisalignedbb.b + 0.001D);
		int i1 = MathHelper.floor(axisalignedbb.c);
		int j1 = MathHelper.f(axisalignedbb.f);
		boolean flag = false;
		
		highestSourceY = Double.MIN_VALUE;
		BlockPosition.PooledBlockPosition blockposition_pooledblockposition = BlockPosition.PooledBlockPosition.s();
		
		try {
			for (int k1 = i; k1 < j; ++k1) {
				for (int l1 = k; l1 < l; ++l1) {
					for (int i2 = i1; i2 < j1; ++i2) {
						blockposition_pooledblockposition.f(k1, l1, i2);
						IBlockData iblockdata = this.world.getType(blockposition_pooledblockposition);
						
						if (iblockdata.getMaterial() == Material.WATER) {
							float f = BlockFluids.g(iblockdata, this.world, blockposition_pooledblockposition);
							
							highestSourceY = Math.max(f, highestSourceY);
							flag |= axisalignedbb.b < f;
						}
					}
				}
			}
		} finally {
			blockposition_pooledblockposition.t();
		}
		return flag;
	}
	
	/**
	 * Checks the layer at e + 0.001. Water whose BlockFluids.g value is above that height returns
	 * UNDER_FLOWING_WATER at once when its LEVEL is not 0, otherwise UNDER_WATER after the scan;
	 * with no such water it returns null so getStatus checks further.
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
		BlockPosition.PooledBlockPosition blockposition_pooledblockposition = BlockPosition.PooledBlockPosition.s();
		try {
			for (int k1 = i; k1 < j; ++k1) {
				for (int l1 = k; l1 < l; ++l1) {
					for (int i2 = i1; i2 < j1; ++i2) {
						blockposition_pooledblockposition.f(k1, l1, i2);
						IBlockData iblockdata = this.world.getType(blockposition_pooledblockposition);
						if (iblockdata.getMaterial() == Material.WATER && d0 < BlockFluids.g(iblockdata, this.world, blockposition_pooledblockposition))
							if (iblockdata.get(BlockFluids.LEVEL) != 0) return EntityCommon.EnumStatus.UNDER_FLOWING_WATER;
							else flag = true;
					}
				}
			}
			return flag ? EntityCommon.EnumStatus.UNDER_WATER : null;
		} finally {
			blockposition_pooledblockposition.t();
		}
	}
	
	/**
	 * The configured value is used when move.gravity.use_custom is on, otherwise -0.04.
	 */
	private double gravity() {
		if (AddonManager.combine(getCustom(), "move.gravity.use_custom", false, false, AddonManager.OR_C))
			return AddonManager.combine(getCustom(), "move.gravity.custom", 0.0, 0.0, AddonManager.SUM_C).doubleValue();
		return -0.04F;
	}
	
	/**
	 * Exact comparison, so only a gravity of exactly 0 counts.
	 */
	public boolean isNoGravity() {
		return gravity() == 0;
	}
	
	private void slowDown() {
		double gravity = gravity();
		double drag = 0;
		float area = AddonManager.combine(getCustom(), "move.float.offset", 1.25F, 0F, AddonManager.SUM_C).floatValue();
		float friction = 0.05F;
		
		// Going from air into a water status places the vehicle at the surface floatPos finds
		// minus area plus 0.101, zeroes vertical motion and forces IN_WATER, skipping friction and
		// gravity for this call.
		if (lastStatus == EntityCommon.EnumStatus.IN_AIR && generalStatus != EntityCommon.EnumStatus.IN_AIR && generalStatus != EntityCommon.EnumStatus.ON_LAND) {
			highestSourceY = getBoundingBox().b + area;
			setPosition(locX, floatPos() - area + 0.101d, locZ);
			motY = 0.0D;
			yMotion = 0.0D;
			generalStatus = EntityCommon.EnumStatus.IN_WATER;
		} else {
			switch (generalStatus) {
			case UNDER_WATER:
				if (AddonManager.combine(getCustom(), "move.float.enabled", false, false, AddonManager.OR_C)) drag = 0.009999999776482582D;
				friction = AddonManager.combine(getCustom(), "move.friction.underwater", 0.0, 0.0, AddonManager.SUM_C).floatValue();
				break;
			case UNDER_FLOWING_WATER:
				gravity = -0.0007D;
				friction = AddonManager.combine(getCustom(), "move.friction.underwater", 0.0, 0.0, AddonManager.SUM_C).floatValue();
				break;
			case IN_WATER:
				if (AddonManager.combine(getCustom(), "move.float.enabled", false, false, AddonManager.OR_C)) {
					double start = getBoundingBox().b;
					
					// Buoyancy grows with depth: drag is how far highestSourceY sits above b, in
					// units of area, so 0.625 with area 1.25 gives 0.5.
					drag = (highestSourceY - start) / (double) area;
				}
				friction = AddonManager.combine(getCustom(), "move.friction.in_water", 0.0, 0.0, AddonManager.SUM_C).floatValue();
				break;
			case IN_AIR:
				friction = AddonManager.combine(getCustom(), "move.friction.in_air", 0.0, 0.0, AddonManager.SUM_C).floatValue();
				break;
			case ON_LAND:
				friction = feltFriction;
				if (bw() instanceof EntityHuman) feltFriction /= 2F;
				break;
			}
			// Horizontal motion is multiplied by friction, so 0.6 turns a speed of 0.5 into 0.3, 1
			// keeps it and 0 stops it.
			motX *= friction;
			motZ *= friction;
			motY += gravity;
			// With buoyancy, motY gains drag times 0.0615 and is then cut by a quarter, and pitch
			// eases toward 0. At motY 0.5 the divisor is 2 and pitch halves; when motY is negative
			// or at least 1 the divisor is 1 and pitch becomes 0.
			if (drag > 0) {
				motY += drag * 0.06153846016296973D;
				motY *= 0.75D;
				pitch += -pitch / Math.max(1, 1 / motY);
				setHeadPose(new Vector3f(pitch, 0F, 0F));
				setYawPitch(yaw, pitch);
			}
		}
	}
	
	/**
	 * Returns the first entry of bx(), or null when that list is empty; the null case is what q
	 * and the seat pickup check treat as an empty seat.
	 */
	@Nullable
	public Entity bw() {
		List<Entity> list = bx();
		
		return list.isEmpty() ? null : list.get(0);
	}
}
