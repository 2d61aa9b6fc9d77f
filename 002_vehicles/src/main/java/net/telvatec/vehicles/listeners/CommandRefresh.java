/*
 * Reloads the plugin config, then the vehicle and add-on managers, then vehicles from MySQL when a
 * database connection is open, and confirms to the sender. Any sender with craftmoto.refresh may
 * use it, console included.
 */
package net.telvatec.vehicles.listeners;

import java.sql.SQLException;

import net.telvatec.vehicles.AddonManager;
import net.telvatec.vehicles.Main;
import net.telvatec.vehicles.SQLManager;
import net.telvatec.vehicles.VehicleManager;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Reloads the configuration, vehicles and add-ons
 */

public class CommandRefresh implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("craftmoto.refresh")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to do this!");
            return true;
        }
        if (args.length > 0) {
            return false;
        }

        Main.instance.reloadConfig();
        VehicleManager.reload();
        AddonManager.reload();

        // This is skipped when MySQL was never set up, never connected or has been disconnected. A
        // load failure runs on this thread, is logged, and the success message is still sent.
        if (Main.sql != null && Main.sql.getConnectionManager() != null && !Main.sql.getConnectionManager().isClosed()) {
            try {
                SQLManager.loadFromSQL();
            } catch (SQLException e) {
                Main.error("Unable to load vehicles from MySQL: " + e.getMessage());
            }
        }

        sender.sendMessage(ChatColor.GREEN + "Craftmoto has been refreshed: config, vehicles and add-ons reloaded.");
        return true;
    }
}
