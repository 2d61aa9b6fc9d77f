/*
 * Handles the configuration command for players with craftmoto.config. The single argument is
 * "vehicle" or a part name resolved through EnumCarPart.fromDir. It is turned into an action
 * number, stored as the player's cmconfig.action metadata, and then the configurator GUI is
 * opened.
 */
package net.telvatec.vehicles.listeners;

import net.telvatec.vehicles.EnumCarPart;
import net.telvatec.vehicles.Main;
import net.telvatec.vehicles.VehicleConfigurator;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;

/**
 * Starts the in-game configurator for a new vehicle or add-on
 */

public class CommandConfig implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This is a player-only command.");
            return true;
        }
        if (!sender.hasPermission("craftmoto.config")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to do this!");
            return true;
        }
        // Returning false lets Bukkit show the command's usage, here for a missing, extra or
        // unknown argument.
        if (args.length != 1) {
            return false;
        }

        // 1 for a vehicle, 2 + the part's ordinal for an add-on (read by VehicleConfigurator.create)
        int action;
        if (args[0].equalsIgnoreCase("vehicle")) {
            action = 1;
        } else {
            EnumCarPart part = EnumCarPart.fromDir(args[0].toLowerCase());
            if (part == null) {
                return false;
            }
            action = 2 + part.ordinal();
        }

        Player player = (Player) sender;
        // This is set before showGUI so the configurator can read which action was chosen; for
        // example, a part with ordinal 3 stores 5.
        player.setMetadata("cmconfig.action", new FixedMetadataValue(Main.instance, action));
        VehicleConfigurator.showGUI(player);
        return true;
    }
}
