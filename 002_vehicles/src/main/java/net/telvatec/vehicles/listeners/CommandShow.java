/*
 * Spawns one display copy of every configured vehicle in a row in front of the player. The
 * player's yaw is snapped to a compass face and a centre point is taken five blocks ahead. The
 * vehicles are spaced along the line across that direction. Every spot is checked for air over
 * solid ground before anything spawns, and a per-player timestamp in metadata limits use to once a
 * minute.
 */
package net.telvatec.vehicles.listeners;

import net.telvatec.vehicles.Main;
import net.telvatec.vehicles.VehicleManager;
import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;

/**
 * Handles displaying every configured vehicle in a line in front of the player
 */

public class CommandShow implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This is a player-only command.");
            return true;
        }

        // Check for obstacles
        Location loc = ((Player) sender).getLocation();
        BlockFace facing = yawToFace(loc.getYaw());
        Location center = loc.getBlock().getRelative(facing, 5).getLocation();
        int sz = VehicleManager.configs.keySet().size();
        double spacing = Main.instance.getConfig().getDouble("display.spacing", 7);
        // Offsetting by half the count centres the row on the centre point. With 3 vehicles and
        // spacing 7, offset is 1.5 and the positions lie at -10.5, -3.5 and 3.5 blocks.
        double offset = sz / (double)2;
        for (int i = 0; i < sz; ++i) {
            // Any blocked spot aborts the whole command, so no partial row is spawned.
            if (!(center.getWorld().getBlockAt(addToLine(center, facing, spacing * (i - offset))).
                        getType() == Material.AIR &&
                    center.getWorld().getBlockAt(addToLine(center, facing, spacing * (i - offset)).
                            subtract(0, 1, 0)).getType().isSolid())) {
                sender.sendMessage(ChatColor.RED +
                        "The area in front of you must be clear and level to use this command.");
                return true;
            }
        }

        // For anti-spammers and lag reduction
        if (((Player) sender).hasMetadata("vehicleDisplay")) {
            MetadataValue lastUse = ((Player) sender).getMetadata("vehicleDisplay").get(0);
            // The timestamp is only written after the area check passes, so a refused attempt does
            // not restart the minute.
            if (System.currentTimeMillis() - lastUse.asLong() < 60000) {
                sender.sendMessage(ChatColor.RED + "You can only use this command once per minute.");
                return true;
            }
        }
        ((Player) sender).setMetadata("vehicleDisplay", new FixedMetadataValue(Main.instance,
                System.currentTimeMillis()));

        // Display all vehicles
        int i = 0;
        for (String key : VehicleManager.configs.keySet()) {
            // i runs over the same positions the check loop tested, so each vehicle lands on a
            // checked spot.
            CustomVehicle car = Main.nms.spawnVehicle(addToLine(center, facing, spacing * (i++ - offset)), key);
            car.setDisplayOf((Player) sender);
        }

        return true;
    }

    /**
     * Moves along the axis across the facing direction: X when facing north or south, Z when
     * facing east or west. Any other face leaves the location unchanged.
     */
    private static Location addToLine(Location loc, BlockFace face, double offset) {
        return loc.clone().add((face == BlockFace.NORTH || face == BlockFace.SOUTH) ? offset : 0, 0,
                (face == BlockFace.EAST || face == BlockFace.WEST) ? offset : 0);
    }

    private static float normalAngle(float yaw) {
        while (yaw <= -180) yaw += 360;
        while (yaw > 180) yaw -= 360;
        return yaw;
    }

    private static BlockFace yawToFace(float yaw) {
        yaw = normalAngle(yaw); // Bring into the range (-180, 180]
        // Bukkit yaw is 0 for south, 90 for west, 180 for north and -90 for east. The switch
        // catches exact values, and the ranges below split the rest into 90-degree sectors centred
        // on each face. Example: yaw 100 gives WEST, and yaw -170 falls through to NORTH.
        switch ((int)yaw) {
            case 0:
                return BlockFace.SOUTH;
            case 90:
                return BlockFace.WEST;
            case 180:
                return BlockFace.NORTH;
            case 270:
                return BlockFace.EAST;
        }

        if (yaw >= -45 && yaw < 45)
            return BlockFace.SOUTH; // Going closer to South than East

        if (yaw >= 45 && yaw < 135)
            return BlockFace.WEST; // Going closer to West than South

        if (yaw >= -135 && yaw < -45)
            return BlockFace.EAST; // Going closer to East than North

        return BlockFace.NORTH; // Fallback, will only occur if going closer to North than West
    }
}
