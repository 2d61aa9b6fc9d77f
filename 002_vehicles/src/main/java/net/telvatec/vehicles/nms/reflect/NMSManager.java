/*
 * Implements the version-neutral Manager by reaching server internals through reflection: class
 * templates such as {nms}, {cb} and {me} are resolved by getRefClass, and methods, fields and
 * constructors are looked up once as instance fields. Each public method turns Bukkit objects into
 * internal handles (world, player), calls the looked-up members and casts the results back.
 * Several methods choose member names by NMSu.NUMERICAL_VERSION. The static b, a and data are
 * filled on the first handleAnvilPacket call and then shared by every instance.
 */
package net.telvatec.vehicles.nms.reflect;

import static net.telvatec.vehicles.nms.NMSu.getRefClass;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import net.telvatec.vehicles.AddonManager;
import net.telvatec.vehicles.EnumCarPart;
import net.telvatec.vehicles.Main;
import net.telvatec.vehicles.Tuple;
import net.telvatec.vehicles.VehicleManager;
import net.telvatec.vehicles.nms.CustomVehicle;
import net.telvatec.vehicles.nms.Manager;
import net.telvatec.vehicles.nms.NMSu;
import net.telvatec.vehicles.nms.NMSu.RefClass;
import net.telvatec.vehicles.nms.NMSu.RefConstructor;
import net.telvatec.vehicles.nms.NMSu.RefField;
import net.telvatec.vehicles.nms.NMSu.RefMethod;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * NMSManager is an implementation of NMSu Reflection to get access to Minecraft NMS resources. 
 */
public class NMSManager extends Manager {
	
	/* Reflective implementation */
	
	private final RefClass
		worldClass = getRefClass("{cb}.CraftWorld"),
		craftPlayer = getRefClass("{cb}.entity.CraftPlayer"),
		nbtTagCompound = getRefClass("{nms}.NBTTagCompound"),
		craftItemStack = getRefClass("{cb}.inventory.CraftItemStack"),
		mojangsonParser = getRefClass("{nms}.MojangsonParser"),
		itemstack = getRefClass("{nms}.ItemStack"),
		vehicleClass = getRefClass("{me}.EntityVehicle"),
		customArmorStand = getRefClass("{me}.CustomArmorStand"),
		packetClass = getRefClass("{nms}.PacketPlayInCustomPayload"),
		customAnvil = getRefClass("{me}.CustomContainerAnvil"),
		entity = getRefClass("{nms}.Entity"),
		tileEntityMobSpawner = getRefClass("{nms}.TileEntityMobSpawner"),
		customAnvilTile = getRefClass("{me}.CustomContainerAnvil.CustomTileEntityContainerAnvil"),
		entityHuman = getRefClass("{nms}.EntityHuman");
	
	/**
	 * Field initializers run in textual order, so each lookup built from another member's return
	 * class (getList from parse, getListGet from getList, spawnerSetData from getSpawner) must
	 * stay below the member it reads.
	 */
	private final RefMethod
		worldHandle = worldClass.findMethodByName("getHandle"),
		handleMethod = craftPlayer.findMethodByName("getHandle"),
		parse = mojangsonParser.findMethodByName("parse"),
		getList = parse.getReturnRefClass().findMethodByName("getList"),
		getNbtLong = nbtTagCompound.findMethodByName("getLong"),
		setPosRot = vehicleClass.findMethodByName("setPositionRotation", 5),
		customClass = vehicleClass.findMethodByName("getCustom"),
		getSeat = customArmorStand.findMethodByName("getSeat"),
		openTileEntity = entityHuman.findMethodByName("openTileEntity"),
		setAnvilText = customAnvil.findMethodByName("a"),
		getTile = worldHandle.getReturnRefClass().findMethodByName("getTileEntity"),
		setString = nbtTagCompound.findMethodByName("setString"),
		setShort = nbtTagCompound.findMethodByName("setShort"),
		set = nbtTagCompound.findMethodByName("set"),
		getSpawner = tileEntityMobSpawner.findMethodByName("getSpawner"),
		spawnerSetData = getSpawner.getReturnRefClass().findMethodByName("a"),
		getListGet = getList.getReturnRefClass().findMethodByName("get"),
		save = itemstack.findMethodByName("save"),
		asNMSCopy = craftItemStack.findMethodByName("asNMSCopy"),
		addEntity = worldHandle.getReturnRefClass().findMethodByName("addEntity");
	
	/**
	 * Typed with the Bukkit ItemStack so its call results need no cast.
	 */
	private final RefMethod<ItemStack> bukkitCopy = craftItemStack.findMethodByName("asBukkitCopy");
	
	private final RefField activeContainer = entityHuman.getField("activeContainer");
	
	/**
	 * nbtTagConstructor and tagConstructor both resolve the no-argument compound constructor;
	 * vehicleConstructor takes a world handle and x, y, z, and blockPos takes three block
	 * coordinates.
	 */
	private final RefConstructor
		nbtTagConstructor = nbtTagCompound.findConstructor(0),
		vehicleConstructor = vehicleClass.findConstructor(4),
		anvilConstructor = customAnvilTile.findConstructor(3),
		blockPos = getRefClass("{nms}.BlockPosition").findConstructor(3),
		tagConstructor = nbtTagCompound.findConstructor(0);
	
	/**
	 * Left null until the first anvil packet; below version 13 b and a are set, from 13 on data
	 * and a, so a holds whichever byte getter that path needs.
	 */
	private static RefMethod b, a;
	
	private static RefField data;
	
	/* Returns an NMS World handle from CraftWorld. */
	
	private Object toWorld(World world) {
		// The cast throws ClassCastException if the world is not the server's CraftWorld class.
		return worldHandle.of(worldClass.getRealClass().cast(world)).call();
	}
	
	/* Returns an NMS Player handle from CraftPlayer. */
	
	private Object toPlayer(HumanEntity player) {
		return handleMethod.of(craftPlayer.getRealClass().cast(player)).call();
	}
	
	/**
	 * Creates the {me}.NMSManager delegate with its no-argument constructor and binds its load and
	 * jump methods to that single instance.
	 */
	public NMSManager() {
		RefClass rc = getRefClass("{me}.NMSManager");
		Object instance = rc.findConstructor(0).create();
		
		load = rc.findMethodByName("load").of(instance);
		jump = rc.findMethodByName("jump").of(instance);
	}

	@Override
	public Class<? extends Entity> vehicleClass() {
		return customArmorStand.getRealClass();
	}

	@Override
	public CustomVehicle spawnVehicle(Location loc, String name) {
		// A null name skips validation; a non-null name must match a registered vehicle whose
		// stock.helmet is a known helmet part, otherwise null is returned and nothing is spawned.
		if (name != null) {
			if (VehicleManager.get(name) == null) {
				return null;
			} else {
				if (AddonManager.get(EnumCarPart.HELMET, VehicleManager.get(name).getString("stock.helmet")) == null)
					return null;
			}
		}
		
		Object world = toWorld(loc.getWorld());
		Object vehicle = vehicleConstructor.create(world, loc.getX(), loc.getY(), loc.getZ());
		
		// Yaw and pitch are not constructor arguments, so they are applied here after
		// construction.
		setPosRot
			.of(vehicle)
			.call(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
		
		((CustomVehicle) customClass.of(vehicle).call()).load(name);
		
		// The custom part has already loaded its name, so the entity enters the world configured.
		addEntity
			.of(world)
			.call(vehicle, CreatureSpawnEvent.SpawnReason.CUSTOM);
		
		return (CustomVehicle) customClass.of(vehicle).call();
	}
	
	/**
	 * Bound in the constructor to the delegate instance; load() and jump() only forward to them.
	 */
	private final RefMethod.RefExecutor load, jump;
	
	@SuppressWarnings("unchecked")
	@Override
	public void load() {
		Main.log("Using reflexive NMS management for " + NMSu.VERSION + ".");
		load.call();
	}
	
	@Override
	public Field jump() {
		// The delegate's result is cast to Field; a different return type fails with
		// ClassCastException.
		return (Field) jump.call();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Tuple<Integer, CustomVehicle> getVehicle(Entity e) {
		final Object notchEntity;
		
		// Null is returned when the entity is null, rides nothing, or rides something other than
		// the custom armor stand; otherwise the seat number is paired with the stand itself as the
		// CustomVehicle.
		if (e == null || e.getVehicle() == null) {
			return null;
		} else if (customArmorStand.isInstance(e.getVehicle())) {
			notchEntity = customArmorStand.getRealClass().cast(e.getVehicle());
		} else {
			return null;
		}
		
		return new Tuple(getSeat.of(notchEntity).call(), (CustomVehicle) notchEntity);
	}
	
	@Override
	public void openAnvil(HumanEntity player, Inventory inv) {
		final Object playerEntity = toPlayer(player);
		World w = player.getWorld();
		Location loc = player.getLocation();
		// By default the anvil is marked fake and placed at the player; a real AnvilInventory
		// supplies its own world and location and clears the flag.
		boolean fake = true;

		if (inv instanceof AnvilInventory) {
			w = inv.getLocation().getWorld();
			loc = inv.getLocation();
			fake = false;
		}
		
		final Object container = anvilConstructor.create(w, loc, fake);
		openTileEntity.of(playerEntity).call(container);
	}
	
	@Override
	public void handleAnvilPacket(HumanEntity player, Object genericPacket) {
		String customName = "";
		
		// Both statics are null only before the first call, so the version branch resolves members
		// once.
		if (b == null && data == null)
			if (NMSu.NUMERICAL_VERSION < 13) {
				b = packetClass.findMethodByName("b");
				a = b.getReturnRefClass().findMethodByName("a");
			} else {
				data = packetClass.getField("data");
				a = data.getFieldRefClass().findMethodByName("a");
			}
		
		// Below 13 the packet's b() result yields the bytes through a(); from 13 on the data
		// field's a() does. The bytes are decoded with the platform default charset.
		if (NMSu.NUMERICAL_VERSION < 13)
			customName = new String((byte[]) a.of(b.of(packetClass.getRealClass().cast(genericPacket)).call()).call());
		else
			customName = new String((byte[]) a.of(data.of(packetClass.getRealClass().cast(genericPacket)).get()).call());
		
		Object container = activeContainer.of(player).get();
		
		// The text is applied only if the player's active container is the custom anvil; other
		// containers ignore the packet.
		if (customAnvil.isInstance(container)) {
			setAnvilText.of(customAnvil.getRealClass().cast(container)).call(customName);
		}
	}

	@Override
	public void initializeSpawner(Block block, List<String> data) {
		final Object world = toWorld(block.getWorld());
		final Object nms = getTile.of(world).call(blockPos.create(block.getX(), block.getY(), block.getZ()));
		final Object tag = tagConstructor.create();
		final Object saveTag = tagConstructor.create();
		
		// The spawned type goes into saveTag under "EntityId" on v1_8_R1 and "id" otherwise, and
		// saveTag is later nested as SpawnData.
		String id = "id";
		
		if (NMSu.VERSION.equals("v1_8_R1"))
			id = "EntityId";
		
		setString.of(saveTag).call(id, "custom_vehicle");
		if (NMSu.NUMERICAL_VERSION < 9) setString.of(tag).call("EntityId", "custom_vehicle"); // 1.8 reads the type at the top
		
		// Entries from index 7 on are extra string tags, each prefixed by the reset colour code;
		// for that prefix plus "Name: Car" the key is "Name" and the value "Car". An entry with no
		// ": " throws ArrayIndexOutOfBoundsException.
		if (data.size() > 7) {
			for (String s : data.subList(7, data.size())) {
				String realString = s.substring(ChatColor.RESET.toString().length());
				setString.of(saveTag).call(realString.split(": ")[0], realString.split(": ")[1]);
			}
		}
		
		RefMethod.RefExecutor se = setShort.of(tag);
		
		// Entries 0 to 6 hold "Label: value"; the value starts two characters after the first
		// colon, so "Delay: 20" gives indexOf 5, substring(7) and 20. A value outside the short
		// range throws NumberFormatException.
		se.call("Delay", Short.valueOf(data.get(0).substring(data.get(0).indexOf(":") + 2)));
		se.call("MinSpawnDelay", Short.valueOf(data.get(1).substring(data.get(1).indexOf(":") + 2)));
		se.call("MaxSpawnDelay", Short.valueOf(data.get(2).substring(data.get(2).indexOf(":") + 2)));
		se.call("SpawnCount", Short.valueOf(data.get(3).substring(data.get(3).indexOf(":") + 2)));
		se.call("MaxNearbyEntities", Short.valueOf(data.get(4).substring(data.get(4).indexOf(":") + 2)));
		se.call("RequiredPlayerRange", Short.valueOf(data.get(5).substring(data.get(5).indexOf(":") + 2)));
		se.call("SpawnRange", Short.valueOf(data.get(6).substring(data.get(6).indexOf(":") + 2)));
		
		set.of(tag).call("SpawnData", saveTag);
		
		// If the block's tile entity is not a mob spawner, the built tags are dropped without
		// effect.
		if (tileEntityMobSpawner.isInstance(nms)) {
			Object spawner = tileEntityMobSpawner.getRealClass().cast(nms);
			spawnerSetData.of(getSpawner.of(spawner).call()).call(tag);
		}
	}

	@Override
	public ItemStack parseItemStack(String nbtData) {
		// 10 is the NBT compound type id; below version 9 entry 4 of "Equipment" is read,
		// otherwise entry 3 of "ArmorItems".
		final Object tag = NMSu.NUMERICAL_VERSION < 9 ? getListGet.of(getList.of(parse.call(nbtData)).call("Equipment", 10)).call(4)
				: getListGet.of(getList.of(parse.call(nbtData)).call("ArmorItems", 10)).call(3);
		final Object nmsCopy;
		
		// Below 11 the stack comes from the static createStack factory, from 11 from a constructor
		// taking a compound; both are looked up on every call.
		if (NMSu.NUMERICAL_VERSION < 11)
			nmsCopy = itemstack.findMethodByName("createStack").call(tag);
		else
			nmsCopy = itemstack.findConstructorWithTypes(1, nbtTagCompound.getRealClass()).create(tag);
		
		return bukkitCopy.call(nmsCopy);
	}

	@Override
	public CustomVehicle spawnVehicle(String nbtData, Location overrideLocation) {
		try {
			// the vehicle cache (restoreBackup) gives no location: it always comes back where it was saved
			boolean atOverride = overrideLocation != null && !Main.instance.getConfig().getBoolean("garage.save_location", true);
			Object element = parse.call(nbtData);
			// 6 and 5 are the NBT list types for doubles and floats, matching Pos and Rotation.
			Object pos = getList.of(element).call("Pos", 6);
			
			//Yaw-Pitch
			Object rotation = getList.of(element).call("Rotation", 5);
			
			// The world is rebuilt from the two stored UUID halves; an unloaded world yields null.
			UUID worldKey = new UUID((Long) getNbtLong.of(element).call("WorldUUIDMost"), (Long) getNbtLong.of(element).call("WorldUUIDLeast"));
			World dimension = Bukkit.getWorld(worldKey);
			
			if (dimension == null) //Not available
				return null;
			
			RefMethod r, q;
			
			if (NMSu.NUMERICAL_VERSION < 9) {
				r = nbtList.findMethodByName("d");				//Double getter
				q = nbtList.findMethodByName("e");				//Float getter
			} else if (NMSu.NUMERICAL_VERSION < 12) {
				r = nbtList.findMethodByName("e");				//Double getter
				q = nbtList.findMethodByName("f");				//Float getter
			} else if (NMSu.NUMERICAL_VERSION < 13) {
				r = nbtList.findMethodByName("f");				//Double getter
				q = nbtList.findMethodByName("g", 1);			//Float getter
			} else {
				r = nbtList.findMethodByName("k");				//Double getter
				q = nbtList.findMethodByName("l");				//Float getter
			}
			
			// All three position executors wrap the same Pos list; the index passed to call (0, 1,
			// 2) picks the coordinate, and likewise 0 and 1 pick yaw and pitch.
			RefMethod.RefExecutor rX = r.of(pos);														//Pos X
			RefMethod.RefExecutor rY = r.of(pos);														//Pos Y
			RefMethod.RefExecutor rZ = r.of(pos);														//Pos Z
			RefMethod.RefExecutor qX = q.of(rotation);													//Yaw
			RefMethod.RefExecutor qY = q.of(rotation);													//Pitch
			
			final Object vehicle = vehicleConstructor.create(
					toWorld(dimension),
					(atOverride ? (Double) overrideLocation.getX() : rX.call(0)),
					(atOverride ? (Double) overrideLocation.getY() : rY.call(1)),
					(atOverride ? (Double) overrideLocation.getZ() : rZ.call(2)) 
			);
			
			// Loads the saved compound into the new entity before it is positioned and added.
			readNbt.of(vehicle).call(element);
			
			// Position is read back from the entity's own fields after the NBT load, so whatever
			// that load set is kept; only yaw and pitch follow the override.
			setPosRot
				.of(vehicle)
				.call(
					locX.of(vehicle).get(),
					locY.of(vehicle).get(),
					locZ.of(vehicle).get(),
					(atOverride ? (Float) overrideLocation.getYaw() : qX.call(0)),
					(atOverride ? (Float) overrideLocation.getPitch() : qY.call(1))
			);
			
			addEntity
				.of(toWorld(dimension))
				.call(vehicle, CreatureSpawnEvent.SpawnReason.CUSTOM);
			
			return (CustomVehicle) customClass.of(vehicle).call();
		} catch (Exception e) {
			Main.error("Unable to spawn a vehicle from garage data: " + e.getMessage());
			e.printStackTrace();
			
			return null;
		}
	}

	/**
	 * Instance fields are initialized before the constructor body runs, so these are ready for the
	 * methods above despite their position.
	 */
	private final RefClass nbtList = getRefClass("{nms}.NBTTagList");
	private final RefMethod readNbt = vehicleClass.getMethod("a", nbtTagCompound);
	private final RefField<Double> locX = entity.getField("locX"), locY = entity.getField("locY"), locZ = entity.getField("locZ");

	@Override
	public String getLocationOf(String nbtData) {
		try {
			RefMethod m;
			
			// Uses the same version-specific double getter names as spawnVehicle.
			if (NMSu.NUMERICAL_VERSION < 9)
				m = nbtList.findMethodByName("d");				//Double getter
			else if (NMSu.NUMERICAL_VERSION < 12)
				m = nbtList.findMethodByName("e");				//Double getter
			else if (NMSu.NUMERICAL_VERSION < 13)
				m = nbtList.findMethodByName("f");				//Double getter
			else
				m = nbtList.findMethodByName("k");				//Double getter
			
			Object element = parse.call(nbtData);
			Object pos = getList.of(element).call("Pos", 6);
			
			UUID worldKey = new UUID((Long) getNbtLong.of(element).call("WorldUUIDMost"), (Long) getNbtLong.of(element).call("WorldUUIDLeast"));
			World dimension = Bukkit.getWorld(worldKey);
			
			if (dimension == null) //Not available
				return "?";
			
			RefMethod.RefExecutor x = m.of(pos);
			RefMethod.RefExecutor y = m.of(pos);
			RefMethod.RefExecutor z = m.of(pos);
			
			// Coordinates are truncated toward zero by intValue: Pos 10.7, 64.0, -3.2 in world
			// "world" gives "world (10, 64, -3)".
			return dimension.getName() + " (" + ((Double) x.call(0)).intValue() + ", " + ((Double) y.call(1)).intValue() + ", " + ((Double) z.call(2)).intValue() + ")";
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// "?" is returned both for an unloaded world and after any exception.
		return "?";
	}
	
	@Override
	public ItemStack stringItem(String nbtData) {
		try {
			// Unlike parseItemStack, the whole string is treated as the item compound; any failure
			// returns null.
			final Object tag = parse.call(nbtData);
			final Object nmsCopy;
			
			if (NMSu.NUMERICAL_VERSION < 11)
				nmsCopy = itemstack.findMethodByName("createStack").call(tag);
			else
				nmsCopy = itemstack.findConstructorWithTypes(1, nbtTagCompound.getRealClass()).create(tag);
			
			return bukkitCopy.call(nmsCopy);
		} catch (Exception e) {
			return null;
		}
	}
	
	@Override
	public String itemString(ItemStack item) {
		final Object tag = nbtTagConstructor.create();
		// The Bukkit item is turned into an internal copy, which writes itself into the fresh
		// compound.
		save.of(asNMSCopy.call(item)).call(tag);
		// Returns the compound's own string form.
		return nbtTagCompound.getRealClass().cast(tag).toString();
	}

}
