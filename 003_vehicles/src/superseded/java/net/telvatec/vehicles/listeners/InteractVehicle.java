/*
 * Ties players to custom vehicle entities: dropping a vehicle item spawns one, right-clicking a
 * vehicle upgrades, refuels, locks, despawns or mounts it, and held fuel is used while riding.
 * Mounting a vehicle whose addons define a custom inventory swaps the player's inventory for it,
 * saving the original under the metadata key vehicleSavedInventory. Quit, death, dismount and
 * vehicle-death handlers call restoreInventory to put it back.
 */
package net.telvatec.vehicles.listeners;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.telvatec.vehicles.AddonManager;
import net.telvatec.vehicles.EnumCarPart;
import net.telvatec.vehicles.Main;
import net.telvatec.vehicles.Tuple;
import net.telvatec.vehicles.nms.CustomVehicle;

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
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.scheduler.BukkitRunnable;
import org.spigotmc.event.entity.EntityDismountEvent;

/**
 * Class for vehicle interaction/entry/exit.
 */
public class InteractVehicle implements Listener {

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    private void onSpawnVehicle(PlayerDropItemEvent e) {
        // A non-null map holding a HELMET entry marks the dropped stack as a vehicle item; other
        // drops are ignored.
        final Map<EnumCarPart, String> vehicle = AddonManager.getAsFile(e.getItemDrop().getItemStack());
        if (vehicle != null && vehicle.containsKey(EnumCarPart.HELMET)) {
            // The 25-tick pickup delay outlasts the 24-tick task delay below, so the item cannot
            // be picked back up before it turns into a vehicle.
            e.getItemDrop().setPickupDelay(25);

            new BukkitRunnable() {
                public void run() {
                    if (!e.getItemDrop().isValid()) return;
                    Location l = e.getItemDrop().getLocation();
                    CustomVehicle v = Main.nms.spawnVehicle(l, null);

                    for (Map.Entry<EnumCarPart, String> entries : vehicle.entrySet())
                        v.setCustomPart(entries.getKey(), entries.getValue());

                    // Only one vehicle spawns per drop; a larger stack loses one item and stays on
                    // the ground.
                    ItemStack rest = e.getItemDrop().getItemStack();
                    if (rest.getAmount() > 1) {
                        rest.setAmount(rest.getAmount() - 1);
                        e.getItemDrop().setItemStack(rest);
                    } else {
                        e.getItemDrop().remove();
                    }
                }

                @Override
                public void cancel() {
                    e.getItemDrop().setPickupDelay(0);
                }
            }.runTaskLater(Main.instance, 24L);
        }
    }

    @EventHandler
    private void onInteract(PlayerArmorStandManipulateEvent e) {
        // Stops players from taking or swapping equipment on vehicle entities.
        if (e.getRightClicked() instanceof CustomVehicle)
            e.setCancelled(true);
    }

    @EventHandler
    private void onInteract(PlayerInteractEvent e) {
        Tuple<Integer, CustomVehicle> v;

        // Only riders are handled; a held item equal to some addon's fuel.item is offered to the
        // ridden vehicle, and a refuel returning false cancels the interaction and stops the
        // search.
        if ((v = Main.nms.getVehicle(e.getPlayer())) != null) {
            ItemStack i = e.getItem();
            if (i != null && i.getType() != Material.AIR) {
                for (EnumCarPart p : EnumCarPart.values()) {
                    for (Tuple<String, FileConfiguration> config : AddonManager.list(p)) {
                        if (i.isSimilar(config.b.getItemStack("fuel.item"))) {
                            if (!v.b.refuel(i)) {
                                e.setCancelled(true);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    @EventHandler
    private void onInteractAt(PlayerInteractAtEntityEvent e) {
        if (e.getRightClicked() instanceof CustomVehicle) {
            // Cancelled up front so the normal entity interaction does not run alongside the
            // handling below.
            e.setCancelled(true);
            CustomVehicle v = (CustomVehicle) e.getRightClicked();

            ItemStack i = e.getPlayer().getItemInHand();
            // Sneaking with full access on an empty vehicle removes it instead of any other
            // action.
            if (e.getPlayer().isSneaking() && v.isTotallyUnlocked(e.getPlayer()) && v.getOccupiedSeats() == 0) {
                v.despawn();
                return;
            } else if (i != null && i.getType() != Material.AIR) {
                // Each addon config is checked in turn for its upgrade.item, fuel.item and key;
                // upgrades and keys end the handler, while fuel ends it only when refueling fails.
                for (EnumCarPart p : EnumCarPart.values()) {
                    for (Tuple<String, FileConfiguration> config : AddonManager.list(p)) {
                        if (i.isSimilar(config.b.getItemStack("upgrade.item"))) {
                            // config.a is treated as a path, and its text after the last
                            // File.separator names the part.
                            String part = config.a.substring(config.a.lastIndexOf(File.separator) + 1);
                            // Refused when the part is already fitted or a non-creative player has
                            // fewer levels than build_cost, which defaults to 0.
                            if (v.hasCustomPart(p, part) || (e.getPlayer().getGameMode() != GameMode.CREATIVE && e.getPlayer().getLevel() < config.b.getInt("build_cost", 0))) {
                                // Messages are optional; & colour codes are translated and {name}
                                // becomes the addon's name.
                                String msg = config.b.getString("upgrade.message.failure");
                                if (msg != null)
                                    e.getPlayer().sendMessage(ChatColor.translateAlternateColorCodes('&', msg).replaceAll("\\{name\\}", config.b.getString("name", "")));
                            } else {
                                // Creative players pay neither levels nor the upgrade item.
                                if (e.getPlayer().getGameMode() != GameMode.CREATIVE)
                                    e.getPlayer().giveExpLevels(-config.b.getInt("build_cost", 0));
                                v.setCustomPart(p, part);
                                String msg = config.b.getString("upgrade.message.success");
                                if (msg != null)
                                    e.getPlayer().sendMessage(ChatColor.translateAlternateColorCodes('&', msg).replaceAll("\\{name\\}", config.b.getString("name", "")));
                                if (e.getPlayer().getGameMode() != GameMode.CREATIVE)
                                    i.setAmount(i.getAmount() - 1);
                            }
                            return;
                        } else if (i.isSimilar(config.b.getItemStack("fuel.item"))) {
                            if (!v.refuel(i))
                                return;
                        } else if (i.isSimilar(config.b.getItemStack("key"))) {
                            v.toggleLock(e.getPlayer());
                            v.getMainVehicle().reload(EnumCarPart.values());
                            return;
                        }
                    }
                }
            }

            // Reached after a successful refuel or with any other item or an empty hand; dummies,
            // locked vehicles and ones without a seat for the player cannot be entered.
            if (v.isDummy() || v.isLocked(e.getPlayer()) || !v.hasSeatFor(e.getPlayer())) {
                if (v.isLocked(e.getPlayer()))
                    v.playSound("sound.lock.locked");
                return;
            }

            Tuple<Integer, CustomVehicle> riding = Main.nms.getVehicle(e.getPlayer());
            if (riding != null) {
                // Clicking the seat this player already holds does nothing; anything else being
                // ridden is ejected first so the player can switch.
                if (riding.a == v.getSeat())
                    return;
                riding.b.getBukkit().eject();
            }

            if (v.getDriver() == null) {
                boolean mounted = false;
                try {
                    // addPassenger is tried first; an Error such as NoSuchMethodError on an API
                    // without it falls back to setPassenger.
                    mounted = e.getRightClicked().addPassenger(e.getPlayer());
                } catch (java.lang.Error err) {
                    mounted = e.getRightClicked().setPassenger(e.getPlayer());
                }

                // Collects the custom_inventory item lists from the vehicle's addons; with none,
                // or if mounting failed, the player keeps their own inventory.
                List<ItemStack> inv = AddonManager.combine(v, "custom_inventory", new ArrayList<>(), new ArrayList<>(), AddonManager.LIST_C);
                if (!mounted || inv.isEmpty()) return;

                // The original contents are saved before clearing, and restoreInventory relies on
                // this metadata entry.
                e.getPlayer().setMetadata("vehicleSavedInventory", new FixedMetadataValue(Main.instance, e.getPlayer().getInventory().getContents()));

                e.getPlayer().getInventory().clear();
                for (int j = 0; j < inv.size(); ++j)
                    if (inv.get(j) != null)
                        e.getPlayer().getInventory().setItem(j, inv.get(j));
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    private void onDropSeatItem(PlayerDropItemEvent e) {
        // the seat's items stay with the seat
        if (e.getPlayer().hasMetadata("vehicleSavedInventory"))
            e.setCancelled(true);
    }

    /**
     * Requires the vehicleSavedInventory metadata, since get(0) fails without it; callers check
     * hasMetadata first. Removing the metadata afterwards keeps later events from restoring twice.
     */
    public static void restoreInventory(Player p) {
        p.getInventory().clear();
        ItemStack[] items = (ItemStack[]) p.getMetadata("vehicleSavedInventory").get(0).value();
        for (int i = 0; i < items.length; ++i)
            if (items[i] != null)
                p.getInventory().setItem(i, items[i]);
        p.removeMetadata("vehicleSavedInventory", Main.instance);
    }

    @EventHandler
    private void onQuit(PlayerQuitEvent e) {
        // Restoring on quit means the player leaves with the saved inventory, not the seat's.
        if (e.getPlayer().hasMetadata("vehicleSavedInventory"))
            restoreInventory(e.getPlayer());
    }

    @EventHandler
    private void onDeath(PlayerDeathEvent e) {
        if (e.getEntity().hasMetadata("vehicleSavedInventory")) {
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
        // Only dismounts from a CustomVehicle count; the cast holds because only players receive
        // this metadata here.
        if (e.getDismounted() instanceof CustomVehicle && e.getEntity().hasMetadata("vehicleSavedInventory"))
            restoreInventory((Player) e.getEntity());
    }

    @EventHandler
    private void onVehicleDeath(EntityDeathEvent e) {
        // If the vehicle dies with a swapped-inventory rider on board, the rider's own items are
        // restored.
        if (e.getEntity() instanceof CustomVehicle && e.getEntity().getPassenger() != null && e.getEntity().getPassenger().hasMetadata("vehicleSavedInventory"))
            restoreInventory((Player) e.getEntity().getPassenger());
    }
}
