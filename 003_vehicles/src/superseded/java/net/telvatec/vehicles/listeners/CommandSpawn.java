/*
 * Spawns a vehicle from a JSON description passed as command arguments, optionally preceded by x y
 * z coordinates. The sender type decides the world and whether coordinates are required: command
 * blocks must give them, players fall back to their own position, and other senders are refused.
 * The remaining arguments are joined back into one JSON string whose 'vehicle' and 'accessories'
 * keys drive spawning, the vehicle being created before its accessory parts are applied.
 */
package net.telvatec.vehicles.listeners;

import java.util.Map;

import net.telvatec.vehicles.AddonManager;
import net.telvatec.vehicles.EnumCarPart;
import net.telvatec.vehicles.Main;
import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Class for spawning vehicles.
 */
public class CommandSpawn implements CommandExecutor {

    /**
     * Shared by all invocations; parses the rejoined argument text.
     */
    private static final JSONParser parser = new JSONParser();

    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (args.length < 1) return false;

        // Index of the first JSON argument; it stays 0 when a player gives no coordinates.
        int offset = 0;
        World world;
        double x, y, z;
        if (sender instanceof BlockCommandSender) {
            // Three coordinates plus at least one JSON word are needed, so fewer than four
            // arguments cannot be valid.
            if (args.length < 4) {
                sender.sendMessage(ChatColor.RED + "You must specify coordinates as a console.");
                return false;
            }
            try {
                world = ((BlockCommandSender) sender).getBlock().getWorld();
                x = Double.parseDouble(args[0]);
                y = Double.parseDouble(args[1]);
                z = Double.parseDouble(args[2]);
                offset = 3;
            } catch (NumberFormatException exc) {
                return false;
            }
        } else if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can't be executed as the console.");
            return true;
        } else {
            world = ((Player) sender).getWorld();
            // Any failure, including fewer than three arguments, means the arguments start with
            // JSON, so the player's location is used and offset stays 0.
            try {
                x = Double.parseDouble(args[0]);
                y = Double.parseDouble(args[1]);
                z = Double.parseDouble(args[2]);
                offset = 3;
            } catch (Exception exc) {
                x = ((Player) sender).getLocation().getX();
                y = ((Player) sender).getLocation().getY();
                z = ((Player) sender).getLocation().getZ();
            }
        }

        // Ensures some JSON text remains after the coordinates, e.g. a player typing only 1 2 3
        // gets the usage.
        if (args.length <= offset) {
            return false;
        }

        try {
            StringBuilder sb = new StringBuilder();
            for (int i = offset; i < args.length; ++i) {
                sb.append(args[i]);
                sb.append(" ");
            }
            // Cutting the last character removes the trailing space, so the words {"vehicle": and
            // "car"} rejoin as {"vehicle": "car"}.
            JSONObject json = (JSONObject) parser.parse(sb.substring(0, sb.length() - 1));

            String vehicle = (String) json.get("vehicle");
            JSONObject addons = (JSONObject) json.get("accessories");

            if (vehicle == null && addons == null) {
                sender.sendMessage(ChatColor.RED + "JSON does not specify 'vehicle' or 'accessories' property. Must specify at least one.");
                return true;
            }

            CustomVehicle v = null;
            if (vehicle != null) v = Main.nms.spawnVehicle(new Location(world, x, y, z), vehicle);

            if (vehicle != null && v == null) {
                sender.sendMessage(ChatColor.RED + "Vehicle " + vehicle + " is not setup properly. Must exist and specify a stock helmet.");
                return true;
            }

            if (addons != null) {
                // A spawned named vehicle counts as having a helmet, matching the error text
                // above; otherwise some accessory key must map to EnumCarPart.HELMET.
                boolean hasHelmet = (v != null);
                if (!hasHelmet) {
                    for (Map.Entry<String, String> entry : ((Map<String, String>) addons).entrySet()) {
                        EnumCarPart part = EnumCarPart.fromDir(entry.getKey());
                        if (part == EnumCarPart.HELMET) {
                            hasHelmet = true;
                            break;
                        }
                    }
                }

                if (!hasHelmet) {
                    sender.sendMessage(ChatColor.RED + "Must specify a helmet accessory.");
                    return true;
                } else {
                    for (Map.Entry<String, String> entry : ((Map<String, String>) addons).entrySet()) {
                        EnumCarPart part = EnumCarPart.fromDir(entry.getKey());
                        // Unknown keys and files not found by AddonManager are reported and
                        // skipped without aborting the remaining accessories.
                        if (part == null) {
                            sender.sendMessage(ChatColor.RED + "Invalid JSON tag: " + entry.getKey() + ". Skipping.");
                            continue;
                        } else if (AddonManager.get(part, entry.getValue()) == null) {
                            sender.sendMessage(ChatColor.RED + "File " + entry.getValue() + " does not exist in " + part.dir + ". Skipping.");
                            continue;
                        } else {
                            // Without a named vehicle, a base vehicle is spawned lazily, with null
                            // as its type, at the first valid accessory.
                            if (v == null) {
                                v = Main.nms.spawnVehicle(new Location(world, x, y, z), null);
                            }
                            v.setCustomPart(part, entry.getValue());
                        }
                    }
                }
            }
        } catch (ParseException exc) {
            exc.printStackTrace();
            sender.sendMessage(ChatColor.RED + "Unable to parse JSON. Make sure you use quotation marks (\") before and after each tag/value.");
            return true;
        } catch (ClassCastException exc) {
            sender.sendMessage(ChatColor.RED + "You must specify valid JSON.");
            return false;
        }

        sender.sendMessage("Vehicle successfully spawned.");

        return true;
    }
}
