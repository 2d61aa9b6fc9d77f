/*
 * Prints a vehicle's inspect lines to a player with craftmoto.inspect. The vehicle is the one the
 * player rides, or else the one found by lookedAt. Its lines are the car config's inspect list
 * followed by whatever AddonManager.combine returns for "inspect", each with &-color codes
 * translated.
 */
package net.telvatec.vehicles.listeners;

import java.util.ArrayList;
import java.util.List;

import net.telvatec.vehicles.AddonManager;
import net.telvatec.vehicles.api.VehicleAPI;
import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Shows the inspection lines of the vehicle the player rides or looks at
 */

public class CommandInspect implements CommandExecutor {

    @Override
    @SuppressWarnings("unchecked")
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This is a player-only command.");
            return true;
        }
        if (!sender.hasPermission("craftmoto.inspect")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to do this!");
            return true;
        }
        if (args.length > 0) {
            return false;
        }

        Player player = (Player) sender;
        CustomVehicle vehicle = VehicleAPI.getVehicleOf(player);
        if (vehicle == null) {
            vehicle = lookedAt(player);
        }
        if (vehicle == null) {
            sender.sendMessage(ChatColor.RED + "Look at or ride a vehicle to inspect it.");
            return true;
        }

        List<String> lines = new ArrayList<>();
        if (vehicle.getCarConfig() != null) {
            lines.addAll(vehicle.getCarConfig().getStringList("inspect"));
        }
        lines.addAll((List<String>) AddonManager.combine(vehicle, "inspect", new ArrayList<>(), new ArrayList<>(),
                AddonManager.LIST_C));
        if (lines.isEmpty()) {
            sender.sendMessage(ChatColor.YELLOW + "There is nothing to inspect on this vehicle.");
        }
        for (String line : lines) {
            // String.valueOf turns a null entry into the text "null" instead of failing.
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', String.valueOf(line)));
        }
        return true;
    }

    // The vehicle stand within 5 blocks closest to the player's line of sight (at most about 25 degrees off)
    private static CustomVehicle lookedAt(Player player) {
        Location eye = player.getLocation();
        double yaw = Math.toRadians(eye.getYaw()), pitch = Math.toRadians(eye.getPitch());
        // These form the unit view vector from Bukkit yaw and pitch: yaw 0 with pitch 0 gives (0,
        // 0, 1), facing +z, and pitch 90 gives (0, -1, 0), straight down.
        double dx = -Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
        double ey = eye.getY() + 1.62; // eye height of a standing player

        CustomVehicle best = null;
        // A candidate must beat a cosine of 0.9, about 26 degrees off the view line; among those
        // candidates the smallest angle wins, not the nearest stand.
        double bestCos = 0.9;
        for (Entity e : player.getWorld().getEntities()) {
            if (!(e instanceof CustomVehicle)) {
                continue;
            }
            Location l = e.getLocation();
            // The check aims at a point one block above the entity's location.
            double x = l.getX() - eye.getX(), y = l.getY() + 1 - ey, z = l.getZ() - eye.getZ();
            double dist = Math.sqrt(x * x + y * y + z * z);
            if (dist > 5) {
                continue;
            }
            // Because the view vector has length 1, dividing the dot product by the distance gives
            // the cosine. For example, an aimed point 3 blocks straight ahead has dot product 3
            // and distance 3, so its cosine is 1. A zero distance counts as straight ahead.
            double cos = dist == 0 ? 1 : (x * dx + y * dy + z * dz) / dist;
            if (cos > bestCos) {
                bestCos = cos;
                best = (CustomVehicle) e;
            }
        }
        return best;
    }
}
