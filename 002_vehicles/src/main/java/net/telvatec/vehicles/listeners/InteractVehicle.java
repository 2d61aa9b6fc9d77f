/*
 * Listens to Bukkit events to tie player actions to the plugin's vehicles. Dropping, placing or
 * using an item whose addon part map has a HELMET entry spawns a vehicle owned by that player,
 * within the garage world limit. Shop and garage inventories, recognised by their configured
 * titles, handle purchases, garage retrieval and paging. Right-clicking a vehicle entity can store
 * it, upgrade, refuel, heal, toggle its lock or seat the player. While seated with a custom seat
 * inventory, the player's own items are kept in "vehicleSavedInventory" metadata until
 * restoreInventory puts them back on quit, death or vehicle death; "fallingDisabled" is set on
 * seating and cleared on those same events.
 */
package net.telvatec.vehicles.listeners;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.telvatec.vehicles.AddonManager;
import net.telvatec.vehicles.EnumCarPart;
import net.telvatec.vehicles.GarageManager;
import net.telvatec.vehicles.Main;
import net.telvatec.vehicles.Tuple;
import net.telvatec.vehicles.Updater;
import net.telvatec.vehicles.Vault;
import net.telvatec.vehicles.VehicleManager;
import net.telvatec.vehicles.api.VehicleAPI;
import net.telvatec.vehicles.api.events.PlayerChangeSeatEvent;
import net.telvatec.vehicles.api.events.PlayerUseVehicleActionEvent;
import net.telvatec.vehicles.api.events.VehicleUpgradeEvent;
import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.scheduler.BukkitRunnable;

public class InteractVehicle implements Listener {
	
	/**
	 * Runs at MONITOR after other handlers have had their say, so it only configures a spawner
	 * block whose placement actually stands.
	 */
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	private void onPlaceSpawner(BlockPlaceEvent event) {		
		// Only a mob spawner item whose display name is exactly the blue-coloured spawner name
		// qualifies; its lore is what initializeSpawner reads to set the block up.
		if(event.getItemInHand().getType() == Material.MOB_SPAWNER && event.getItemInHand().hasItemMeta() && event.getItemInHand().getItemMeta().hasDisplayName() && event.getItemInHand().getItemMeta().getDisplayName().equals(ChatColor.BLUE + "Craftmoto Spawner")){
			Block block = event.getBlock();
			try {
				Main.nms.initializeSpawner(block, event.getItemInHand().getItemMeta().getLore());
			}catch(Exception e){
				event.getPlayer().sendMessage(ChatColor.RED + "Craftmoto spawner is invalid.");
			}
		}
	}
	
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	private void onSpawnVehicle(PlayerDropItemEvent e) {
		// getAsFile maps each part to an addon file name; a map holding a HELMET entry is treated
		// as a whole vehicle to spawn, and null means the item is not an addon item.
		final Map<EnumCarPart, String> asFile = AddonManager.getAsFile(e.getItemDrop().getItemStack());
		if(asFile != null && asFile.containsKey(EnumCarPart.HELMET)) {
			// The pickup delay of 25 ticks outlasts the 24-tick wait below, so the dropper cannot
			// pick the item back up before the task decides.
			e.getItemDrop().setPickupDelay(25);
			new BukkitRunnable() {
				@Override
				public void run() {
					// isValid turns false once the item entity is gone, for example picked up or
					// merged away; 100 is the fallback world limit passed to GarageManager.
					if(e.getItemDrop().isValid() && VehicleAPI.getVehiclesOf(e.getPlayer()) < GarageManager.getWorldLimit(e.getPlayer().getUniqueId(), 100)) {
						Location location = e.getItemDrop().getLocation();
						CustomVehicle vehicle;
						// Spawned with a null type and then built entirely from the item's part
						// map.
						vehicle = Main.nms.spawnVehicle(location, null);
						vehicle.setOwnerUUID(e.getPlayer().getUniqueId());
						for(Entry<EnumCarPart, String> entry : asFile.entrySet()) {
							vehicle.setCustomPart(entry.getKey(), entry.getValue());
						}
						// Only one item is used per drop: a stack of 3 becomes 2 and stays on the
						// ground, a single item is removed.
						ItemStack rest = e.getItemDrop().getItemStack();
						if(rest.getAmount() > 1) {
							rest.setAmount(rest.getAmount() - 1);
							e.getItemDrop().setItemStack(rest);
						}else {
							e.getItemDrop().remove();
						}
					}
				}
				@Override
				public void cancel() {
					e.getItemDrop().setPickupDelay(0);
				}
			}.runTaskLater(Main.instance, 24);
		}
	}
	
	@EventHandler
	private void onOpenAnvil(InventoryOpenEvent event) {
		// Without Main.protocol the anvil opens normally.
		if(Main.protocol == null)
			return;
		// The flag is held only for the duration of openAnvil; if that call raises another open
		// event for the same player, it takes the else branch, is let through and clears the flag,
		// so the custom anvil cannot recurse.
		if(event.getInventory().getType() == InventoryType.ANVIL && !event.getPlayer().hasMetadata("CustomAnvilFlag")) {
			event.setCancelled(true);
			AnvilInventory inventory = (AnvilInventory)event.getInventory();
			event.getPlayer().setMetadata("CustomAnvilFlag", new FixedMetadataValue(Main.instance, true));
			Main.nms.openAnvil(event.getPlayer(), inventory);
			event.getPlayer().removeMetadata("CustomAnvilFlag", Main.instance);
		}else if(event.getPlayer().hasMetadata("CustomAnvilFlag")) {
			event.getPlayer().removeMetadata("CustomAnvilFlag", Main.instance);
		}
	}
	
	@EventHandler
	private void onInteract(PlayerArmorStandManipulateEvent event) {
		// Keeps players from taking or swapping equipment on vehicle entities.
		if(event.getRightClicked() instanceof CustomVehicle)
			event.setCancelled(true);
	}
	
	/**
	 * LOWEST runs before other plugins so the block placement is cancelled early; vehicle items
	 * are never placed as blocks, even when the limit blocks spawning.
	 */
	@EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
	private void onPlace(BlockPlaceEvent event) {
		if(event.getItemInHand() != null) {
			Map<EnumCarPart, String> asFile = AddonManager.getAsFile(event.getItemInHand());
			if(asFile != null && asFile.containsKey(EnumCarPart.HELMET)) {
				if(VehicleAPI.getVehiclesOf(event.getPlayer()) < GarageManager.getWorldLimit(event.getPlayer().getUniqueId(), 100)) {
					// Spawns one block above the block placed against, or at the player's feet
					// when there is none.
					CustomVehicle vehicle = Main.nms.spawnVehicle(event.getBlockAgainst() == null ? event.getPlayer().getLocation() : event.getBlockAgainst().getLocation().add(0, 1, 0), null);
					vehicle.setOwnerUUID(event.getPlayer().getUniqueId());
					for(Entry<EnumCarPart, String> entry : asFile.entrySet()) {
						vehicle.setCustomPart(entry.getKey(), entry.getValue());
					}
					// Creative players keep the item; others lose one from the stack in hand.
					if(event.getPlayer().getGameMode() != GameMode.CREATIVE)
						event.getItemInHand().setAmount(event.getItemInHand().getAmount() - 1);
				}
				event.setCancelled(true);
			}
		}
	}
	
	/**
	 * Same spawning rules as onPlace; afterwards, a player already in a vehicle can refuel or heal
	 * it with an item in hand.
	 */
	@EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
	private void onInteract(PlayerInteractEvent event) {
		if(event.getItem() != null) {
			Map<EnumCarPart, String> asFile = AddonManager.getAsFile(event.getItem());
			if(asFile != null && asFile.containsKey(EnumCarPart.HELMET)) {
				if(VehicleAPI.getVehiclesOf(event.getPlayer()) < GarageManager.getWorldLimit(event.getPlayer().getUniqueId(), 100)) {
					CustomVehicle vehicle = Main.nms.spawnVehicle(event.getClickedBlock() == null ? event.getPlayer().getLocation() : event.getClickedBlock().getLocation().add(0, 1, 0), null);
					vehicle.setOwnerUUID(event.getPlayer().getUniqueId());
					for(Entry<EnumCarPart, String> entry : asFile.entrySet()) {
						vehicle.setCustomPart(entry.getKey(), entry.getValue());
					}
					if(event.getPlayer().getGameMode() != GameMode.CREATIVE)
						event.getItem().setAmount(event.getItem().getAmount() - 1);
				}
				event.setCancelled(true);
				return;
			}
		}
		Tuple vehicle;
		// getVehicle returns a Tuple whose a is the seat index and whose b is the CustomVehicle
		// the player is in, or null when not riding.
		if((vehicle = Main.nms.getVehicle(event.getPlayer())) != null) {
			ItemStack item = event.getItem();
			if(item != null && item.getType() != Material.AIR) {
				for(EnumCarPart part : EnumCarPart.values()) {
					// Each addon Tuple holds the config file path in a and its FileConfiguration
					// in b; every config of every part is tested against the held item.
					for(Tuple tuple : AddonManager.list(part)) {
						if(item.isSimilar(((FileConfiguration)tuple.b).getItemStack("fuel.item"))) {
							// A failed refuel cancels the interaction and stops; a successful one
							// lets the scan go on to further configs.
							if(!((CustomVehicle)vehicle.b).refuel(item)) {
								event.setCancelled(true);
								return;
							}
						}else if(item.isSimilar(((FileConfiguration)tuple.b).getItemStack("heal.item"))) {
							// A successful heal of that part cancels the interaction so the item's
							// own use does not also happen.
							if(((CustomVehicle)vehicle.b).heal(part, (float)((FileConfiguration)tuple.b).getDouble("heal.amount"))) {
								event.setCancelled(true);
								return;
							}
						}
					}
				}
			}
		}
	}
	
	@EventHandler
	private void onJoin(PlayerJoinEvent event) {
		// Operators are told about an available update when they join.
		if(event.getPlayer().isOp() && Updater.hasUpdate())
			Updater.alert(event.getPlayer());
	}
	
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	private void onInventoryClick(final InventoryClickEvent e) {
		// top stays false unless the server lacks getClickedInventory, in which case the click is
		// assumed to be in the top inventory.
		boolean top = false;
		try {
			if(e.getClickedInventory() == null)
				return;
		}catch(Error error) {
			// older server versions lack getClickedInventory()
			if(e.getRawSlot() < 0)
				return;
			top = true;
		}
		// The shop is recognised only by its title, the configured shop.name with '&' colour codes
		// translated.
		if(ChatColor.translateAlternateColorCodes('&', Main.instance.getConfig().getString("shop.name", ChatColor.GOLD + "Craftmoto Shop")).equals(e.getInventory().getTitle())) {
			e.setCancelled(true);
			// Cancelling and denying the result keeps any item from moving out of the shop.
			e.setResult(Event.Result.DENY);
			ItemStack currentItem = e.getCurrentItem();
			if(currentItem != null && currentItem.hasItemMeta()) {
				ItemMeta meta = currentItem.getItemMeta();
				// Shop entries carry exactly two lore lines, the first starting with reset plus
				// gold; other named items fall through to paging.
				if(meta.hasLore() && meta.hasDisplayName() && meta.getLore().size() == 2 && meta.getLore().get(0).startsWith(ChatColor.RESET + "" + ChatColor.GOLD)) {
					// Vehicle types are matched first, by display name with colours stripped from
					// both sides.
					for(Entry<String, FileConfiguration> entry : VehicleManager.configs.entrySet()) {
						FileConfiguration config = entry.getValue();
						if(ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', config.getString("name", ""))).equals(ChatColor.stripColor(meta.getDisplayName()))) {
							double price = config.getDouble("buy_cost");
							// Holders of the spawn permission pay spawn_cost instead; with
							// buy_cost 500 and spawn_cost 50, such a player pays 50, and a missing
							// spawn_cost keeps 500.
							if(e.getWhoClicked().hasPermission("craftmoto.spawn." + config.getString("name")))
								price = config.getDouble("spawn_cost", price);
							if(Vault.canAfford((Player)e.getWhoClicked(), price)) {
								if(Vault.withdraw((Player)e.getWhoClicked(), price)) {
									// The config key selects the vehicle type; a null result means
									// nothing spawned, so the price is deposited back.
									final CustomVehicle vehicle = Main.nms.spawnVehicle(e.getWhoClicked().getLocation(), entry.getKey());
									if(vehicle == null) {
										Vault.deposit((Player)e.getWhoClicked(), price);
										e.getWhoClicked().sendMessage(ChatColor.RED + "Unable to purchase. Your vehicle may be missing a chassis!");
										return;
									}
									vehicle.setOwnerUUID(e.getWhoClicked().getUniqueId());
									// Storing waits 2 ticks; once the garage accepts it, the
									// callback removes the spawned entity, so the purchase ends up
									// in the garage rather than the world.
									new BukkitRunnable() {
										@Override
										public void run() {
											try {
											GarageManager.store((Player)e.getWhoClicked(), "purchase", vehicle.getMainVehicle(), new GarageManager.GarageCallback() {
												@Override
												public void call() {
													vehicle.getMainVehicle().getBukkit().remove();
												}
											});
											}catch(NullPointerException e) {}
										}
									}.runTaskLater(Main.instance, 2); // after the vehicle's first tick has put its parts on
									e.getWhoClicked().closeInventory();
									return;
								}
							}else {
								// If formatting the price throws, a message without the price is
								// sent instead.
								try {
									e.getWhoClicked().sendMessage(ChatColor.translateAlternateColorCodes('&', Main.instance.getConfig().getString("cannot_afford", ChatColor.RED + "You cannot afford {price} for this.").replace("{price}", Vault.format(price))));
								}catch(Exception ex) {
									e.getWhoClicked().sendMessage(ChatColor.translateAlternateColorCodes('&', Main.instance.getConfig().getString("cannot_afford", ChatColor.RED + "You cannot afford this.")));
								}
							}
						}
					}
					// Addon parts are bought as an upgrade item rather than a vehicle, and the
					// purchase grants the spawn permission so later buys use spawn_cost.
					for(Entry<String, FileConfiguration> entry : AddonManager.configs.entrySet()) {
						FileConfiguration config = entry.getValue();
						if(ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', config.getString("name", ""))).equals(ChatColor.stripColor(meta.getDisplayName()))) {
							double price = config.getDouble("buy_cost");
							if(e.getWhoClicked().hasPermission("craftmoto.spawn." + config.getString("name")))
								price = config.getDouble("spawn_cost", price);
							if(Vault.canAfford((Player)e.getWhoClicked(), price)) {
								if(Vault.withdraw((Player)e.getWhoClicked(), price)) {
									if(!e.getWhoClicked().hasPermission("craftmoto.spawn." + config.getString("name"))) {
										Vault.givePermission((Player)e.getWhoClicked(), "craftmoto.spawn." + config.getString("name"));
									}
									// addItem returns what did not fit, keyed by argument index;
									// only one item is passed, so index 0 holds any leftover,
									// which is dropped at the player's feet.
									Map<Integer, ItemStack> map = e.getWhoClicked().getInventory().addItem(config.getItemStack("upgrade.item").clone());
									if(!map.isEmpty()) {
										e.getWhoClicked().getWorld().dropItem(e.getWhoClicked().getLocation(), map.get(0));
									}
									e.getWhoClicked().closeInventory();
									// Stops at the first matching addon; the vehicle loop above
									// returns instead.
									break;
								}
							}else {
								try {
									e.getWhoClicked().sendMessage(ChatColor.translateAlternateColorCodes('&', Main.instance.getConfig().getString("cannot_afford", ChatColor.RED + "You cannot afford {price} for this.").replace("{price}", Vault.format(price))));
								}catch(Exception ex) {
									e.getWhoClicked().sendMessage(ChatColor.translateAlternateColorCodes('&', Main.instance.getConfig().getString("cannot_afford", ChatColor.RED + "You cannot afford this.")));
								}
							}
						}
					}
				}else if(meta.hasDisplayName() && meta.getDisplayName().contains("Page")){
					try {
						// A name like "Cars Page 2" gives page 2 and type "Cars ", running "vshop
						// Cars 2"; a plain "Page 3" runs "vshop 3".
						final int page = Integer.parseInt(meta.getDisplayName().split("Page ")[1]);
						String type = meta.getDisplayName().contains(" Page") ? meta.getDisplayName().split(" Page")[0] + " " : "";
						Bukkit.dispatchCommand(e.getWhoClicked(), "vshop " + type + page);
					}catch(Exception ex) {
						Main.error("Unable to change page.");
						ex.printStackTrace();
					}
				}
			}
		}else if(ChatColor.translateAlternateColorCodes('&', Main.instance.getConfig().getString("garage.name", ChatColor.GOLD + "Craftmoto Garage")).equals(e.getInventory().getTitle())) {
			// Garage clicks are always cancelled, but only clicks in the garage's own top
			// inventory act.
			e.setCancelled(true);
			ItemStack currentItem = e.getCurrentItem();
			Inventory inventory = top ? e.getInventory() : e.getClickedInventory();
			if(currentItem != null && inventory.equals(e.getView().getTopInventory())) {
				if(currentItem.hasItemMeta() && currentItem.getItemMeta().hasDisplayName()) {
					final ItemMeta meta = currentItem.getItemMeta();
				// Vehicle entries start with reset plus blue and end in "Vehicle N", where N is
				// 1-based: "Vehicle 3" reads index 2 of the garage's vehicle data.
				if(meta.getDisplayName().startsWith(ChatColor.RESET + "" + ChatColor.BLUE)) {
					GarageManager.getGarage((Player)e.getWhoClicked(), new GarageManager.GarageCallback() {
						@Override
						public void call() {
							final String data = garage.getVehicleData().get(Integer.parseInt(meta.getDisplayName().split("Vehicle ")[1]) - 1);
							// Spawning is handed to a task scheduled on the server thread, while
							// the entry is removed from the garage straight away.
							new BukkitRunnable() {
								@Override
								public void run() {
									Main.nms.spawnVehicle(data, e.getWhoClicked().getLocation());	
								}
							}.runTask(Main.instance);
							garage.remove(data);
							// The inventory is closed only for a player still online and alive.
							if(((Player)e.getWhoClicked()).isOnline() && !e.getWhoClicked().isDead())
								e.getWhoClicked().closeInventory();
						}
					});
				}else if(meta.hasDisplayName() && meta.getDisplayName().contains("Page")){
					try {
						final int page = Integer.parseInt(meta.getDisplayName().split("Page ")[1]);
						// Garage pages are changed by running "vgarage N" as the player.
						Bukkit.dispatchCommand(e.getWhoClicked(), "vgarage " + page);
					}catch(Exception ex) {
						Main.error("Unable to change page.");
						ex.printStackTrace();
					}
				}
				}
			}
		}
	}
	
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	private void onDamage(EntityDamageEvent event) {
		if(event.getCause() == EntityDamageEvent.DamageCause.FALL) {
			CustomVehicle v;
			// Fall damage is cancelled when combine with OR_C over the vehicle's parts yields true
			// for either the shield or invulnerable fall key, each defaulting to false.
			if((v = VehicleAPI.getVehicleOf(event.getEntity())) != null) {
				if(AddonManager.combine(v, "shield.from.fall", false, false, AddonManager.OR_C) || AddonManager.combine(v, "invulnerable.fall", false, false, AddonManager.OR_C)) {
					event.setCancelled(true);
				}
			}
		}
	}
	
	@EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
	private void onInteractAt(PlayerInteractAtEntityEvent event) {
		if(event.getRightClicked() instanceof CustomVehicle) {
			// Every right-click on a vehicle is cancelled so vanilla handling never sees it.
			event.setCancelled(true);
			CustomVehicle V = ((CustomVehicle)event.getRightClicked());
			ItemStack stack = null;
			try {
				// Picks the stack from the hand that clicked; servers without two hands throw an
				// Error and the single held item is used.
				switch(event.getHand()) {
				case OFF_HAND:
					stack = event.getPlayer().getEquipment().getItemInOffHand();
					break;
				case HAND:
					stack = event.getPlayer().getEquipment().getItemInMainHand();
				}
			}catch(Error e) {
				// older server versions have a single hand
				stack = event.getPlayer().getItemInHand();
			}
			try {
				final CustomVehicle V1 = V;
				// Sneaking stores the vehicle only if the player has full access, no seat is
				// taken, there is no driver and the main vehicle lacks "despawnTest"; when store
				// succeeds the callback removes the entity and nothing else happens.
				if(event.getPlayer().isSneaking() && V.isTotallyUnlocked(event.getPlayer()) && V.getOccupiedSeats() == 0 && V.getDriver() == null && !V.getMainVehicle().getBukkit().hasMetadata("despawnTest") && GarageManager.store(event.getPlayer(), "right_click", V.getMainVehicle(), new GarageManager.GarageCallback() {
					@Override
					public void call() {
						V1.getMainVehicle().getBukkit().remove();
					}	
				})) {
					return;
				}
			}catch(NullPointerException e) {}
			if(stack != null && stack.getType() != Material.AIR) {
				for(EnumCarPart part : EnumCarPart.values()) {
					for(Tuple tuple : AddonManager.list(part)) {
						if(stack.isSimilar(((FileConfiguration)tuple.b).getItemStack("upgrade.item"))) {
							// The part name is the file name after the last path separator, e.g. a
							// path ending in "sport.yml" gives "sport.yml".
							String s = ((String)tuple.a).substring(((String) tuple.a).lastIndexOf(File.separator) + 1);
							// Upgrading fails if the part is already fitted, or if a non-creative
							// player's level is below build_cost, which defaults to 0.
							if(V.hasCustomPart(part, s) || !(event.getPlayer().getGameMode() == GameMode.CREATIVE || event.getPlayer().getLevel() >= ((FileConfiguration)tuple.b).getInt("build_cost", 0))) {
								String msg = ((FileConfiguration)tuple.b).getString("upgrade.message.failure");
								if(msg != null)
									event.getPlayer().sendMessage(ChatColor.translateAlternateColorCodes('&', msg).replaceAll("\\{name\\}", ((FileConfiguration)tuple.b).getString("name", "")));
								return;
							}
							final VehicleUpgradeEvent event1 = new VehicleUpgradeEvent(V, event.getPlayer(), (String)tuple.a);
							Bukkit.getPluginManager().callEvent(event1);
							// A cancelled upgrade event skips only this config; later configs are
							// still tested.
							if(event1.isCancelled())
								continue;
							if(event.getPlayer().getGameMode() != GameMode.CREATIVE)
								event.getPlayer().giveExpLevels(-((FileConfiguration)tuple.b).getInt("build_cost", 0));
							// Non-creative players pay build_cost in levels and one item; creative
							// players pay nothing.
							V.setCustomPart(part, s);
							String msg = ((FileConfiguration)tuple.b).getString("upgrade.message.success");
							if(msg != null)
								event.getPlayer().sendMessage(ChatColor.translateAlternateColorCodes('&', msg).replaceAll("\\{name\\}", ((FileConfiguration)tuple.b).getString("name", "")));
							if(event.getPlayer().getGameMode() != GameMode.CREATIVE)
								stack.setAmount(stack.getAmount() - 1);
							return;
						}else if(stack.isSimilar(((FileConfiguration)tuple.b).getItemStack("fuel.item"))) {
							// A failed refuel ends the click; a successful one keeps scanning, so
							// the player may still be seated below.
							if(!V.refuel(stack)) {
								return;
							}
						}else if(stack.isSimilar(((FileConfiguration)tuple.b).getItemStack("key"))) {
							// Toggling the lock reloads every part of the main vehicle.
							V.toggleLock(event.getPlayer());
							V.getMainVehicle().reload(EnumCarPart.values());
							return;
						}else if(stack.isSimilar(((FileConfiguration)tuple.b).getItemStack("heal.item"))) {
							// A successful heal ends the click; otherwise scanning and seating
							// continue.
							if(V.heal(part, (float)((FileConfiguration)tuple.b).getDouble("heal.amount"))) {
								return;
							}
						}
					}
				}
			}
			// Seating needs the seat unlocked for the player with room for them; a locked seat
			// only plays the locked sound.
			if(!V.isLocked(event.getPlayer()) && V.hasSeatFor(event.getPlayer())) {
				// A dummy seat can't be used itself; only with seats.dummy_fallback set does the
				// click redirect, to the main vehicle if usable, else to the first usable
				// non-dummy seat.
				if(V.isDummy()) {
					if(AddonManager.combine(V, "seats.dummy_fallback", false, false, AddonManager.OR_C)) {
						if(V.getMainVehicle().isDummy() || V.getMainVehicle().isLocked(event.getPlayer()) || !V.getMainVehicle().hasSeatFor(event.getPlayer())) {
							boolean found = false;
							// The labelled block only lets the loop exit as soon as a usable seat
							// is found.
							endLoop: {
								for(CustomVehicle v : V.getMainVehicle().seats()) {
									if(!v.isDummy() && !v.isLocked(event.getPlayer()) && v.hasSeatFor(event.getPlayer())) {
										V = v;
										found = true;
										break endLoop;
									}
								}
							}
							if(!found) {
								return;
							}
						}else {
							V = V.getMainVehicle();
						}
					}else {
						return;
					}
				}
				CustomVehicle vehicle = null;
				Tuple vehicle1;
				// A player already riding is left alone when the target has the same seat index;
				// otherwise they are ejected and their old seat is passed to the event as the
				// origin.
				if((vehicle1 = Main.nms.getVehicle(event.getPlayer())) != null) {
					if((Integer)vehicle1.a == V.getSeat())
						return;
					vehicle = ((CustomVehicle)vehicle1.b);
					((CustomVehicle)vehicle1.b).getBukkit().eject();
				}
				// Seating happens only while the target has no driver, and the change event can
				// veto it.
				if(V.getDriver() == null) {
					final PlayerChangeSeatEvent event1 = new PlayerChangeSeatEvent(event.getPlayer(), vehicle, V);
					Bukkit.getPluginManager().callEvent(event1);
					if(!event1.isCancelled()) {
						// fallingDisabled is set before mounting and cleared again on quit, death
						// or vehicle death.
						event.getPlayer().setMetadata("fallingDisabled", new FixedMetadataValue(Main.instance, true));
						boolean add;
						try {
							// Newer servers use addPassenger; where it is missing, the Error falls
							// back to setPassenger.
							add = event1.getTo().getBukkit().addPassenger(event.getPlayer());
						}catch(Error e) {
							add = event1.getTo().getBukkit().setPassenger(event.getPlayer());
						}
						// If a custom seat inventory applies and mounting worked, the player's
						// contents are saved to metadata and slot i takes item i of the list; null
						// entries leave that slot as it was.
						List<ItemStack> list = AddonManager.combine(V, "custom_inventory", new ArrayList<ItemStack>(), new ArrayList<ItemStack>(), AddonManager.LIST_C);
						if(add && !list.isEmpty()) {
							event.getPlayer().setMetadata("vehicleSavedInventory", new FixedMetadataValue(Main.instance, event.getPlayer().getInventory().getContents()));
							for(int i = 0; i < list.size(); i++) {
								if(list.get(i) != null) {
									event.getPlayer().getInventory().setItem(i, list.get(i));
								}
							}
						}
					}
				}
			}else if(V.isLocked(event.getPlayer())) {
				V.playSound("sound.lock.locked");
			}
		}
	}
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	private void onTryToOpenInventory(PlayerUseVehicleActionEvent event) {
		// While a seat inventory is active, the vehicle's inventory action is refused.
		if(event.getAction() == PlayerUseVehicleActionEvent.EnumVehicleAction.INVENTORY && event.getPlayer().hasMetadata("vehicleSavedInventory")) {
			event.setCancelled(true);
		}
	}
	@EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
	private void onDropSeatItem(PlayerDropItemEvent event) {
		// the seat's items stay with the seat
		if(event.getPlayer().hasMetadata("vehicleSavedInventory")) {
			event.setCancelled(true);
		}
	}
	/**
	 * Requires "vehicleSavedInventory" to be set, or get(0) fails; it wipes the seat items, puts
	 * back every saved non-null slot and removes the metadata so it restores only once.
	 */
	public static void restoreInventory(Player player) {
		player.getInventory().clear();
		ItemStack[] items = (ItemStack[])player.getMetadata("vehicleSavedInventory").get(0).value();
		for(int i = 0; i < items.length; i++) {
			if(items[i] != null)
				player.getInventory().setItem(i, items[i]);
		}
		player.removeMetadata("vehicleSavedInventory", Main.instance);
	}
	@EventHandler
	private void onQuit(PlayerQuitEvent event) {
		if(event.getPlayer().hasMetadata("vehicleSavedInventory")) {
			restoreInventory(event.getPlayer());
		}
		event.getPlayer().removeMetadata("fallingDisabled",Main.instance);
	}
	@EventHandler
	private void onDeath(PlayerDeathEvent event) {
		if(event.getEntity().hasMetadata("vehicleSavedInventory")) {
			restoreInventory(event.getEntity());
			// When inventory is kept, the drop list is left untouched.
			if(!event.getKeepInventory()) {
				// the drops were taken from the seat's inventory: the player's own items drop instead
				event.getDrops().clear();
				for(ItemStack item : event.getEntity().getInventory().getContents())
					if(item != null)
						event.getDrops().add(item);
			}
		}
		event.getEntity().removeMetadata("fallingDisabled",Main.instance);
	}
	@EventHandler
	private void onVehicleDeath(EntityDeathEvent event) {
		// When a vehicle dies, the passenger from getPassenger gets their own items back and loses
		// fallingDisabled.
		if(event.getEntity() instanceof CustomVehicle) {
			if(event.getEntity().getPassenger() != null && event.getEntity().getPassenger().hasMetadata("vehicleSavedInventory")) {
				restoreInventory((Player)event.getEntity().getPassenger());
			}
			if(event.getEntity().getPassenger() instanceof Player) {
				event.getEntity().getPassenger().removeMetadata("fallingDisabled",Main.instance);
			}
		}
	}
}
