/*
 * Turns vehicle items into spawned vehicles, whether the item is dropped or used. It also handles
 * right-clicks on vehicle entities: storing them in a garage, upgrading, refuelling, healing,
 * locking and boarding. Clicks in the shop and garage menus are routed here too. While a player is
 * seated in a vehicle that has a custom inventory, their own inventory is swapped out. The swap
 * state lives in the player metadata keys "vehicleSavedInventory" and "fallingDisabled". Mounting
 * in onInteractAt sets them, and restoreInventory clears them when the player quits, dies or
 * dismounts, or when the vehicle dies.
 */
package net.telvatec.vehicles.listeners;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.telvatec.vehicles.AddonManager;
import net.telvatec.vehicles.EnumCarPart;
import net.telvatec.vehicles.GarageManager;
import net.telvatec.vehicles.Main;
import net.telvatec.vehicles.Tuple;
import net.telvatec.vehicles.Vault;
import net.telvatec.vehicles.VehicleManager;
import net.telvatec.vehicles.api.events.PlayerChangeSeatEvent;
import net.telvatec.vehicles.api.events.VehicleUpgradeEvent;
import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.scheduler.BukkitRunnable;
import org.spigotmc.event.entity.EntityDismountEvent;

public class InteractVehicle implements Listener {
	/**
	 * Runs at MONITOR only for uncancelled drops. A dropped item whose addon part map contains
	 * HELMET becomes a vehicle 24 ticks later, at the spot where the item entity then lies.
	 */
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	private void onSpawnVehicle(PlayerDropItemEvent e) {
		Map<EnumCarPart, String> vehicle = AddonManager.getAsFile(e.getItemDrop().getItemStack());
		if (vehicle != null && vehicle.containsKey(EnumCarPart.HELMET)) {
			// A pickup delay of 25 ticks is one tick longer than the 24-tick task delay, so nobody
			// can pick the item up before the task runs.
			e.getItemDrop().setPickupDelay(25);
			new BukkitRunnable() {
				@Override
				public void run() {
					// If the item entity was picked up, merged or removed in the meantime, it is
					// no longer valid and nothing spawns.
					if (!e.getItemDrop().isValid())
						return;
					Location l = e.getItemDrop().getLocation();
					CustomVehicle v = Main.nms.spawnVehicle(l, null);
					// Each part from the item's map is fitted to the new vehicle, so the spawned
					// vehicle matches the item.
					for (Map.Entry<EnumCarPart, String> entries : vehicle.entrySet()) {
						v.setCustomPart(entries.getKey(), entries.getValue());
					}
					ItemStack rest = e.getItemDrop().getItemStack();
					// Only one vehicle spawns per drop. A stack of 3 leaves 2 items on the ground;
					// a stack of 1 removes the item entity.
					if (rest.getAmount() > 1) {
						rest.setAmount(rest.getAmount() - 1);
						e.getItemDrop().setItemStack(rest);
					} else {
						e.getItemDrop().remove();
					}
				}

				// Replaces cancel so that calling it resets the item's pickup delay to 0.
				public void cancel() {
					e.getItemDrop().setPickupDelay(0);
				}
			}.runTaskLater(Main.instance, 24);

		}
	}

	/**
	 * Stops players from editing a vehicle's armor stand by hand.
	 */
	@EventHandler
	private void onInteract(PlayerArmorStandManipulateEvent e) {
		if (e.getRightClicked() instanceof CustomVehicle) {
			e.setCancelled(true);
		}
	}

	/**
	 * Runs at LOWEST. A held item with a HELMET part spawns a vehicle directly, and the event is
	 * not cancelled in that case.
	 */
	@EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
	private void onInteract(PlayerInteractEvent e) {
		if (e.getItem() != null) {
			Map<EnumCarPart, String> vehicle = AddonManager.getAsFile(e.getItem());
			if (vehicle != null && vehicle.containsKey(EnumCarPart.HELMET)) {
				// Clicking a block at (10, 64, 5) spawns the vehicle at (10, 65, 5). Clicking air
				// uses the player's own location.
				CustomVehicle v = Main.nms.spawnVehicle(e.getClickedBlock() == null ? e.getPlayer().getLocation()
						: e.getClickedBlock().getLocation().add(0, 1, 0), null);
				for (Map.Entry<EnumCarPart, String> entries : vehicle.entrySet()) {
					v.setCustomPart(entries.getKey(), entries.getValue());
				}
				// Creative players keep the item; everyone else loses one from the held stack.
				if (e.getPlayer().getGameMode() != GameMode.CREATIVE)
					e.getItem().setAmount(e.getItem().getAmount() - 1);
				return;
			}
		}
		// When the player rides a vehicle, the held item is compared against every addon config of
		// every part. A match on a fuel item or heal item uses that item on the ridden vehicle.
		Tuple<Integer, CustomVehicle> v = null;
		if ((v = Main.nms.getVehicle(e.getPlayer())) != null) {
			ItemStack i = e.getItem();
			if (i != null && i.getType() != Material.AIR) {
				for (EnumCarPart p : EnumCarPart.values()) {
					for (Tuple<String, FileConfiguration> config : AddonManager.list(p)) {
						if (i.isSimilar(config.b.getItemStack("fuel.item"))) {
							// A failed refuel cancels the event and stops the scan. A successful
							// refuel lets the scan continue through later configs.
							if (!v.b.refuel(i)) {
								e.setCancelled(true);
								return;
							}
						} else if (i.isSimilar(config.b.getItemStack("heal.item"))) {
							// A heal that succeeds cancels the event and stops; one that fails
							// keeps scanning.
							if (v.b.heal(p, (float) config.b.getDouble("heal.amount"))) {
								e.setCancelled(true);
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Both menus are identified only by their exact title, and every click inside them is
	 * cancelled so that no items can be taken out.
	 */
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	private void onInventoryClick(InventoryClickEvent e) {
		if (e.getClickedInventory() == null)
			return;
		if ((ChatColor.GOLD + "Craftmoto Shop").equals(e.getInventory().getTitle())) {
			e.setCancelled(true);
			ItemStack clicked = e.getCurrentItem();
			if (clicked != null && clicked.hasItemMeta()) {
				ItemMeta meta = clicked.getItemMeta();
				// A shop product has a display name and exactly two lore lines, the first starting
				// with RESET then GOLD. Its colour-stripped name is matched first against vehicle
				// configs, then against addon configs.
				if (meta.hasLore() && meta.hasDisplayName() && meta.getLore().size() == 2
						&& meta.getLore().get(0).startsWith(ChatColor.RESET + "" + ChatColor.GOLD)) {
					for (Map.Entry<String, FileConfiguration> f : VehicleManager.configs.entrySet()) {
						FileConfiguration fc = f.getValue();
						if (ChatColor
								.stripColor(
										ChatColor.translateAlternateColorCodes('&', fc.getString("name", "")))
								.equals(ChatColor.stripColor(meta.getDisplayName()))) {
							// With buy_cost 500 and spawn_cost 50, a player holding the spawn
							// permission for that name pays 50. Without spawn_cost the price stays
							// at 500.
							double cost = fc.getDouble("buy_cost");
							if (e.getWhoClicked().hasPermission("Craftmoto.spawn." + fc.getString("name")))
								cost = fc.getDouble("spawn_cost", cost);
							// If the player cannot afford the price or the withdrawal fails, the
							// scan moves on to the next config, and the click otherwise does
							// nothing.
							if (Vault.canAfford((Player) e.getWhoClicked(), cost)
									&& Vault.withdraw((Player) e.getWhoClicked(), cost)) {
								Main.nms.spawnVehicle(e.getWhoClicked().getLocation(), f.getKey());
								e.getWhoClicked().closeInventory();
								return;
							}
						}
					}
					for (Map.Entry<String, FileConfiguration> f : AddonManager.configs.entrySet()) {
						FileConfiguration fc = f.getValue();
						if (ChatColor
								.stripColor(
										ChatColor.translateAlternateColorCodes('&', fc.getString("name", "")))
								.equals(ChatColor.stripColor(meta.getDisplayName()))) {
							double cost = fc.getDouble("buy_cost");
							if (e.getWhoClicked().hasPermission("Craftmoto.spawn." + fc.getString("name")))
								cost = fc.getDouble("spawn_cost", cost);
							if (Vault.canAfford((Player) e.getWhoClicked(), cost)
									&& Vault.withdraw((Player) e.getWhoClicked(), cost)) {
								// Buying an addon grants its spawn permission, so that player's
								// later purchases of it are charged spawn_cost.
								if (!e.getWhoClicked().hasPermission("Craftmoto.spawn." + fc.getString("name")))
									Vault.givePermission((Player) e.getWhoClicked(),
											"Craftmoto.spawn." + fc.getString("name"));
								// Because only one stack is added, any leftover sits under key 0
								// and is dropped at the player's feet when the inventory is full.
								Map<Integer, ItemStack> add = e.getWhoClicked().getInventory()
										.addItem(fc.getItemStack("upgrade.item").clone());
								if (!add.isEmpty())
									e.getWhoClicked().getWorld().dropItem(e.getWhoClicked().getLocation(),
											add.get(0));
								e.getWhoClicked().closeInventory();
								return;
							}
						}
					}
				}
				else if (meta.hasDisplayName() && meta.getDisplayName().contains("Page")) {
					try {
						int page = Integer.parseInt(meta.getDisplayName().split("Page ")[1]);
						String style = "";
						if (meta.getDisplayName().contains(" Page"))
							style = meta.getDisplayName().split(" Page")[0] + " ";
						Bukkit.dispatchCommand(e.getWhoClicked(), "vshop " + style + page);
					} catch (Exception exc) {
						Main.error("Unable to change page.");
						exc.printStackTrace();
					}
				}
			}

		} else if ((ChatColor.GOLD + "Craftmoto Garage").equals(e.getInventory().getTitle())) {
			e.setCancelled(true);
			ItemStack clicked = e.getCurrentItem();
			// Only clicks in the top inventory count. Names starting with RESET then BLUE are
			// stored vehicles, and "Vehicle 2" selects index 1 of the garage data.
			if (clicked != null && e.getClickedInventory().equals(e.getView().getTopInventory()) && clicked.hasItemMeta()
					&& clicked.getItemMeta().hasDisplayName()) {
				ItemMeta meta = clicked.getItemMeta();
				if (meta.getDisplayName().startsWith(ChatColor.RESET + "" + ChatColor.BLUE)) {
					GarageManager.Garage garage = GarageManager.getGarage((Player) e.getWhoClicked());
					String data = garage.getVehicleData()
							.get(Integer.parseInt(meta.getDisplayName().split("Vehicle ")[1]) - 1);
					// The vehicle is spawned from its stored data before that entry is removed
					// from the garage.
					Main.nms.spawnVehicle(data);
					garage.remove(data);
					e.getWhoClicked().closeInventory();
					return;
				} else if (meta.hasDisplayName() && meta.getDisplayName().contains("Page")) {
					try {
						// A garage page button named "Page 4" runs "vgarage 4".
						int page = Integer.parseInt(meta.getDisplayName().split("Page ")[1]);
						Bukkit.dispatchCommand(e.getWhoClicked(), "vgarage " + page);
					} catch (Exception exc) {
						Main.error("Unable to change page.");
						exc.printStackTrace();
					}
				}
			}

		}
	}

	/**
	 * Every right-click on a vehicle is cancelled here at LOWEST, and this handler then decides
	 * alone what happens.
	 */
	@EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
	private void onInteractAt(PlayerInteractAtEntityEvent e) {
		if (e.getRightClicked() instanceof CustomVehicle) {
			e.setCancelled(true);
			CustomVehicle v = (CustomVehicle) e.getRightClicked();
			ItemStack i = null;
			try {
				// Picks the item in the hand that clicked. The Error fallback reads the single
				// hand on servers without an off-hand.
				switch (e.getHand()) {
				case OFF_HAND:
					i = e.getPlayer().getEquipment().getItemInOffHand();
					break;
				case HAND:
					i = e.getPlayer().getEquipment().getItemInMainHand();
					break;
				default:
					break;
				}
			} catch (Error err) {
				// Servers without off-hand support
				i = e.getPlayer().getItemInHand();
			}
			// Sneaking on an empty, driverless vehicle the player has fully unlocked stores it in
			// the garage and removes the entity. If storing fails, despawn is called instead.
			if (e.getPlayer().isSneaking() && v.isTotallyUnlocked(e.getPlayer()) && v.getOccupiedSeats() == 0 && v.getDriver() == null) {
				if (GarageManager.store(e.getPlayer(), "right_click", v.getMainVehicle())) {
					v.getBukkit().remove();
				} else {
					v.despawn();
				}
				return;
			}
			// For each config, the held item is checked in this order: upgrade item, fuel, key,
			// heal item.
			if (i != null && i.getType() != Material.AIR) {
				for (EnumCarPart p : EnumCarPart.values()) {
					for (Tuple<String, FileConfiguration> config : AddonManager.list(p)) {
						if (i.isSimilar(config.b.getItemStack("upgrade.item"))) {
							// The part name is the text after the last path separator, so
							// "addons/wheels/sport" with "/" as separator gives "sport".
							String part = config.a.substring(config.a.lastIndexOf(File.separator) + 1);
							// An upgrade needs the part not to be fitted yet, and the player to be
							// in creative or have at least build_cost levels (default 0). Anything
							// else sends the failure message and stops.
							if (!v.hasCustomPart(p, part)
									&& (e.getPlayer().getGameMode() == GameMode.CREATIVE
											|| e.getPlayer().getLevel() >= config.b.getInt("build_cost", 0))) {
								VehicleUpgradeEvent event = new VehicleUpgradeEvent(v, e.getPlayer(), config.a);
								Bukkit.getPluginManager().callEvent(event);
								if (!event.isCancelled()) {
									if (e.getPlayer().getGameMode() != GameMode.CREATIVE)
										e.getPlayer().giveExpLevels(-config.b.getInt("build_cost", 0));
									v.setCustomPart(p, part);
									String msg = config.b.getString("upgrade.message.success");
									if (msg != null)
										e.getPlayer().sendMessage(ChatColor.translateAlternateColorCodes('&', msg)
												.replaceAll("\\{name\\}", config.b.getString("name", "")));
									if (e.getPlayer().getGameMode() != GameMode.CREATIVE)
										i.setAmount(i.getAmount() - 1);
									return;
								}
							} else {
								String msg = config.b.getString("upgrade.message.failure");
								if (msg != null)
									e.getPlayer()
											.sendMessage(ChatColor.translateAlternateColorCodes('&', msg)
													.replaceAll("\\{name\\}", config.b.getString("name", "")));
								return;
							}
							// Reached only when another plugin cancelled the upgrade event. This
							// skips the fuel, key and heal checks for this config and goes on
							// scanning.
							continue;
						}
						if (i.isSimilar(config.b.getItemStack("fuel.item"))) {
							// A successful refuel falls through, so the same click can still go on
							// to board the vehicle below.
							if (!v.refuel(i)) {
								return;
							}
						} else if (i.isSimilar(config.b.getItemStack("key"))) {
							// A key toggles the lock, then reloads every part of the main vehicle.
							v.toggleLock(e.getPlayer());
							v.getMainVehicle().reload(EnumCarPart.values());
							return;
						} else if (i.isSimilar(config.b.getItemStack("heal.item"))) {
							if (v.heal(p, (float) config.b.getDouble("heal.amount"))) {
								return;
							}
						}
					}
				}
			}
			// Boarding needs a non-dummy vehicle that is not locked for this player and has a seat
			// for them.
			if (!v.isDummy() && !v.isLocked(e.getPlayer()) && v.hasSeatFor(e.getPlayer())) {
				CustomVehicle from = null;
				Tuple<Integer, CustomVehicle> riding = Main.nms.getVehicle(e.getPlayer());
				if (riding != null) {
					// Clicking the seat the player already occupies does nothing. Otherwise the
					// player is ejected from their current vehicle, which is passed to the event
					// as the seat they came from.
					if (riding.a == v.getSeat())
						return;
					from = riding.b;
					riding.b.getBukkit().eject();
				}
				if (v.getDriver() == null) {
					PlayerChangeSeatEvent event = new PlayerChangeSeatEvent(e.getPlayer(), from, v);
					Bukkit.getPluginManager().callEvent(event);
					if (!event.isCancelled()) {
						boolean mounted = false;
						// The flag is set before mounting, and restoreInventory clears it again.
						e.getPlayer().setMetadata("fallingDisabled", new FixedMetadataValue(Main.instance, true));
						try {
							// The Error fallback uses setPassenger on servers without
							// multi-passenger support.
							mounted = e.getRightClicked().addPassenger(e.getPlayer());
						} catch (Error err) {
							// Servers without multi-passenger support
							mounted = e.getRightClicked().setPassenger(e.getPlayer());
						}
						// The player's inventory is swapped only if mounting succeeded and the
						// combined custom inventory is non-empty. Their contents are saved in
						// metadata first.
						List<ItemStack> inv = AddonManager.combine(v, "custom_inventory", new ArrayList<ItemStack>(),
								new ArrayList<ItemStack>(), AddonManager.LIST_C);
						if (mounted && !inv.isEmpty()) {
							e.getPlayer().setMetadata("vehicleSavedInventory",
									new FixedMetadataValue(Main.instance, e.getPlayer().getInventory().getContents()));
							e.getPlayer().getInventory().clear();
							// Entry j goes into slot j; null entries leave that slot empty.
							for (int j = 0; j < inv.size(); j++) {
								if (inv.get(j) != null)
									e.getPlayer().getInventory().setItem(j, inv.get(j));
							}
						}
					}
				}
			} else if (v.isLocked(e.getPlayer())) {
				v.playSound("sound.lock.locked");
			}
		}
	}

	/**
	 * Runs at LOWEST, so a seated player's drop is cancelled before the MONITOR spawn handler,
	 * which ignores cancelled events.
	 */
	@EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
	private void onDropSeatItem(PlayerDropItemEvent e) {
		// the seat's items stay with the seat
		if (e.getPlayer().hasMetadata("vehicleSavedInventory")) {
			e.setCancelled(true);
		}
	}

	/**
	 * Callers must check that "vehicleSavedInventory" exists first, since get(0) is read without a
	 * check. Seat items are cleared before the saved contents are written back by slot.
	 */
	public static void restoreInventory(Player p) {
		p.getInventory().clear();
		ItemStack[] items = (ItemStack[]) p.getMetadata("vehicleSavedInventory").get(0).value();
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				p.getInventory().setItem(i, items[i]);
			}
		}
		p.removeMetadata("vehicleSavedInventory", Main.instance);
		p.removeMetadata("fallingDisabled", Main.instance);
	}

	@EventHandler
	private void onQuit(PlayerQuitEvent e) {
		// Restoring before the player leaves means their own items, not the seat's, are the ones
		// kept.
		if (e.getPlayer().hasMetadata("vehicleSavedInventory")) {
			restoreInventory(e.getPlayer());
		}

	}

	@EventHandler
	private void onDeath(PlayerDeathEvent e) {
		if (e.getEntity().hasMetadata("vehicleSavedInventory")) {
			// Restoring has to come before the drops are rebuilt, because the rebuilt drops are
			// read from the restored inventory.
			restoreInventory(e.getEntity());
			if (!e.getKeepInventory()) {
				// the drops were taken from the seat's inventory: the player's own items drop instead
				e.getDrops().clear();
				for (ItemStack item : e.getEntity().getInventory().getContents())
					if (item != null)
						e.getDrops().add(item);
			}
		}
	}

	@EventHandler
	private void onVehicleExit(EntityDismountEvent e) {
		// Only players carry this metadata in this class, which is what makes the Player cast
		// hold.
		if (e.getDismounted() instanceof CustomVehicle && e.getEntity().hasMetadata("vehicleSavedInventory")) {
			restoreInventory((Player) e.getEntity());
		}
	}

	@EventHandler
	private void onVehicleDeath(EntityDeathEvent e) {
		// Checks only the passenger returned by getPassenger, and restores that rider when the
		// vehicle entity dies.
		if (e.getEntity() instanceof CustomVehicle && e.getEntity().getPassenger() != null && e.getEntity().getPassenger().hasMetadata("vehicleSavedInventory")) {
			restoreInventory((Player) e.getEntity().getPassenger());
		}
	}
}
