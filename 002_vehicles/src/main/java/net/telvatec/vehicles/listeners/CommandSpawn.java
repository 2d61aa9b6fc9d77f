/*
 * Spawns a vehicle, or hands out a spawner item describing one, from arguments of the form [world]
 * [x y z [yaw pitch] | yaw pitch] followed by JSON. Positional arguments are read left to right,
 * with ind pointing at the next unread one. When they are omitted, the sender's own world and
 * position are used. The remaining words are joined and parsed as a JSON object. Its vehicle,
 * accessories, owner, locked and spawner keys decide what is spawned or written into the spawner's
 * lore. Seat locks are applied by a task two ticks later.
 */
package net.telvatec.vehicles.listeners;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.telvatec.vehicles.AddonManager;
import net.telvatec.vehicles.EnumCarPart;
import net.telvatec.vehicles.Main;
import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Handles spawning vehicles, or giving vehicle spawners, from a JSON description
 */

@SuppressWarnings("deprecation")
public class CommandSpawn implements CommandExecutor {

    /**
     * A single parser is reused by every run of the command.
     */
    private static final JSONParser parser = new JSONParser();

    @Override
    @SuppressWarnings("unchecked")
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Returning false makes Bukkit show the command's usage.
        if (args.length < 1) {
            return false;
        }

        float yaw = 0, pitch = 0;
        int ind = 0;
        double x, y, z;
        World w;

        // A console has no position, so it must give a world plus x, y and z, which is four
        // arguments before any JSON.
        if (sender instanceof ConsoleCommandSender && args.length < 4) {
            // Must specify coordinates as console
            sender.sendMessage(ChatColor.RED + "You must specify coordinates as a console.");
            return true;
        }

        // The first argument counts as a world only if a loaded world has that name. Otherwise it
        // stays unread and the sender's own world is used.
        w = Bukkit.getWorld(args[ind]); // Check if it's a world we know
        if (w == null) {
            if (sender instanceof BlockCommandSender) {
                w = ((BlockCommandSender)sender).getBlock().getWorld();
            } else if (sender instanceof Player) {
                w = ((Player)sender).getWorld();
            } else {
                // No world can be inferred from this sender, fail
                sender.sendMessage(ChatColor.RED + "World '" + args[ind] + "' doesn't exist.");
                return true;
            }
        } else {
            ++ind; // First element was a world
        }

        // Check if a location was specified
        try {
            // Any failure here, whether a non-number or running out of arguments, means no
            // coordinates were given. Example: a world name, then 10 64 -5, then JSON reads three
            // numbers; the yaw parse then fails on the JSON, so ind advances by 3 and yaw and
            // pitch stay 0.
            x = Double.parseDouble(args[ind]);
            y = Double.parseDouble(args[ind + 1]);
            z = Double.parseDouble(args[ind + 2]);
            try {
                yaw = Float.parseFloat(args[ind + 3]);
                pitch = Float.parseFloat(args[ind + 4]);
                ind += 5;
            } catch (Exception ignored) {
                ind += 3;
            }
        } catch (Exception e) {
            // No location specified
            if (sender instanceof BlockCommandSender) {
                // Command blocks use their block's integer coordinates, while players use their
                // exact position.
                x = ((BlockCommandSender)sender).getBlock().getX();
                y = ((BlockCommandSender)sender).getBlock().getY();
                z = ((BlockCommandSender)sender).getBlock().getZ();
            } else if (sender instanceof Player) {
                x = ((Player)sender).getLocation().getX();
                y = ((Player)sender).getLocation().getY();
                z = ((Player)sender).getLocation().getZ();
            } else {
                // Don't know what else to do
                sender.sendMessage(ChatColor.RED + "Unable to parse coordinate set (" + args[ind] + ", " +
                        args[ind + 1] + ", " + args[ind + 2] + ")");
                return true;
            }

            // Check if yaw and pitch were specified without coordinates
            try {
                // Lets a player or command block give only a facing, e.g. "90 0" followed by the
                // JSON.
                yaw = Float.parseFloat(args[ind]);
                pitch = Float.parseFloat(args[ind + 1]);
                ind += 2;
            } catch (Exception ignored) {
            }
        }

        if (w == null) {
            Main.error("Didn't know how to handle vehicle spawn command from " + sender.getName());
            return false;
        }

        // If nothing is left after the positional arguments, no JSON was given.
        if (args.length <= ind) {
            sender.sendMessage(ChatColor.RED + "Not enough arguments were specified to spawn a vehicle!");
            return false;
        }

        boolean spawner;
        List<String> spawnerInfo;

        // Read JSON parameters
        try {
            StringBuilder builder = new StringBuilder();
            JSONObject json;
            for (int i = ind; i < args.length; ++i) {
                builder.append(args[i]).append(" ");
            }
            // The arguments were split on spaces, so they are rejoined with spaces and the
            // trailing one is dropped before parsing.
            json = (JSONObject) parser.parse(builder.substring(0, builder.length() - 1));

            // A spawner key switches the command from spawning to building spawner lore, and in
            // that mode nothing is placed in the world.
            spawner = json.containsKey("spawner");
            spawnerInfo = spawner ? new ArrayList<>() : null;

            if (spawner) {
                try {
                    // Parse spawner settings
                    JSONObject spawnerJson = (JSONObject) json.get("spawner");
                    // Each setting becomes a lore line, using the listed default when it is
                    // missing. A spawner value that is not an object fails here and is answered
                    // with the expected shape.
                    spawnerInfo.add(ChatColor.RESET + "Delay: " + spawnerJson.getOrDefault("delay", 20));
                    spawnerInfo.add(ChatColor.RESET + "Min Delay: " + spawnerJson.getOrDefault("min_delay", 200));
                    spawnerInfo.add(ChatColor.RESET + "Max Delay: " + spawnerJson.getOrDefault("max_delay", 800));
                    spawnerInfo.add(ChatColor.RESET + "Spawn Count: " + spawnerJson.getOrDefault("count", 1));
                    spawnerInfo.add(ChatColor.RESET + "Max Nearby: " + spawnerJson.getOrDefault("max_nearby", 1));
                    spawnerInfo.add(ChatColor.RESET + "Player Range: " + spawnerJson.getOrDefault("player_range", 16));
                    spawnerInfo.add(ChatColor.RESET + "Spawn Range: " + spawnerJson.getOrDefault("range", 2));
                } catch (Exception e) {
                    sender.sendMessage(ChatColor.RED + "Unable to initialize spawner data. Should look like:");
                    sender.sendMessage("\"spawner\": {\"delay\": 20, \"min_delay\": 200, \"max_delay\": 800, " +
                            "\"count\": 1, \"max_nearby\": 1, \"player_range\": 16, \"range\": 2}");
                    return true;
                }
            }

            String veh = (String) json.get("vehicle");
            JSONObject accessories = (JSONObject) json.get("accessories");
            String owner = (String) json.get("owner");
            UUID ownerId = null;

            if (owner != null) {
                // Determine if owner was a UUID or a player name
                Entity o;
                try {
                    // An owner that parses as a UUID is looked up first among online players, then
                    // among all entities. A string that is not a UUID makes fromString throw, and
                    // it is then looked up as an exact player name.
                    o = Bukkit.getPlayer(UUID.fromString(owner));
                    if (o == null) {
                        o = Bukkit.getEntity(UUID.fromString(owner));
                    }
                } catch (Exception e) {
                    o = Bukkit.getPlayerExact(owner);
                }
                if (o != null) {
                    ownerId = o.getUniqueId();
                } else {
                    // An owner that cannot be found only triggers a warning; the vehicle still
                    // spawns, with no owner.
                    sender.sendMessage(ChatColor.RED + "Owner " + owner + " could not be found. Ignoring.");
                }
            }

            List<Integer> locked = new ArrayList<>(); // Seats to lock
            if (json.containsKey("locked")) {
                try {
                    // Keys are expected as seatN, and substring(4) drops "seat", so "seat2": true
                    // locks seat 2. A bad entry reports the expected format, but the command goes
                    // on with the seats collected so far.
                    JSONObject lockedJson = (JSONObject) json.get("locked");
                    for (String key : (Set<String>)lockedJson.keySet()) {
                        if ((boolean)lockedJson.getOrDefault(key, false)) {
                            locked.add(Integer.parseInt(key.substring(4)));
                        }
                    }
                } catch (Exception e) {
                    sender.sendMessage(ChatColor.RED + "Lock data wasn't specified correctly. Should look like:");
                    sender.sendMessage("\"locked\": {\"seat0\": true, \"seat1\": true}");
                }
            }

            if (veh == null && accessories == null) {
                sender.sendMessage(ChatColor.RED +
                        "JSON does not specify 'vehicle' or 'accessories' property. Must specify at least one.");
                return true;
            }

            CustomVehicle car = null;

            if (veh != null) {
                if (!spawner) {
                    // A null result is reported as a setup problem and ends the command before any
                    // accessories are applied.
                    car = Main.nms.spawnVehicle(new Location(w, x, y, z, yaw, pitch), veh);
                    if (car == null) {
                        sender.sendMessage(ChatColor.RED + "Vehicle " + veh + " is " +
                                "not setup properly. Must exist and specify a stock helmet.");
                        return true;
                    }
                } else {
                    spawnerInfo.add(ChatColor.RESET + "vehicle: " + veh);
                }
            }

            if (accessories != null) {
                boolean hasHelmet = veh != null; // the vehicle, spawned or in the spawner, has its stock helmet
                if (!hasHelmet) {
                    // Without a vehicle, one of the accessories must be a helmet; this is checked
                    // before anything is spawned.
                    for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>)accessories.entrySet()) {
                        if (EnumCarPart.fromDir(entry.getKey()) == EnumCarPart.HELMET) {
                            hasHelmet = true;
                            break;
                        }
                    }
                }
                if (!hasHelmet) {
                    sender.sendMessage(ChatColor.RED + "Must specify a helmet accessory.");
                    return true;
                }

                // Unknown part names, and files that AddonManager cannot find, are skipped with a
                // message instead of aborting.
                for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>)accessories.entrySet()) {
                    EnumCarPart part = EnumCarPart.fromDir(entry.getKey());
                    if (part == null) {
                        sender.sendMessage(ChatColor.RED + "Invalid JSON tag: " + entry.getKey() + ". Skipping.");
                        continue;
                    }
                    if (AddonManager.get(part, entry.getValue()) == null) {
                        sender.sendMessage(ChatColor.RED + "File " + entry.getValue() + " does not exist in " +
                                part.dir + ". Skipping.");
                        continue;
                    }
                    if (!spawner) {
                        if (car == null) {
                            // Without a vehicle name, a bare vehicle is spawned at the first valid
                            // accessory and then built up from parts.
                            car = Main.nms.spawnVehicle(new Location(w, x, y, z, yaw, pitch), null);
                        }
                        car.setCustomPart(part, entry.getValue());
                    } else {
                        // In spawner mode each part becomes a lore line: the part name with
                        // underscores turned into spaces, then the file name.
                        spawnerInfo.add(ChatColor.RESET.toString() + part.toString().replaceAll("_", " ") +
                                ": " + entry.getValue());
                    }
                }
            }

            if (car != null) {
                car.setOwnerUUID(ownerId);
                final CustomVehicle finalCar = car;
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        // Seat number 0 refers to the main vehicle, and higher numbers are matched
                        // against each seat's getSeat().
                        if (locked.contains(0)) {
                            finalCar.getMainVehicle().toggleLock(null);
                        }
                        for (CustomVehicle seat : finalCar.seats()) {
                            if (locked.contains(seat.getSeat())) {
                                seat.toggleLock(null);
                            }
                        }
                    }
                }.runTaskLater(Main.instance, 2); // Delay to let mount hit server, after the vehicle's first tick has made its seats
            }
        } catch (ParseException e) {
            sender.sendMessage(ChatColor.RED + "Unable to parse JSON. Make sure you use quotation marks (\")" +
                    " before and after each tag/value.");
            return true;
        } catch (ClassCastException e) {
            // A value of the wrong JSON type lands here, such as a top-level value that is not an
            // object or a vehicle name that is not a string. Returning false also shows the usage,
            // unlike the parse error above.
            sender.sendMessage(ChatColor.RED + "You must specify valid JSON.");
            return false;
        }

        // spawner is read here only after the try block completed, by which point it has been
        // assigned.
        if (!spawner) {
            sender.sendMessage("Vehicle successfully spawned.");
        } else if (sender instanceof Player) {
            sender.sendMessage("Vehicle spawner placed in your inventory.");
            // The spawner item's lore is the list of lines built above; senders other than players
            // receive only a message.
            ItemStack item = new ItemStack(Material.MOB_SPAWNER, 1);
            ItemMeta meta = item.getItemMeta();
            meta.setLore(spawnerInfo);
            meta.setDisplayName(ChatColor.BLUE + "Craftmoto Spawner");
            item.setItemMeta(meta);
            ((Player) sender).getInventory().addItem(item);
        } else {
            sender.sendMessage("Can only give spawners to players.");
        }

        return true;
    }
}
