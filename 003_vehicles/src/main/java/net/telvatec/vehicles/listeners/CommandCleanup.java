package net.telvatec.vehicles.listeners;

import net.telvatec.vehicles.Main;
import net.telvatec.vehicles.nms.CustomVehicle;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;

/**
 * Command that removes all custom vehicle entities from every world.
 */
public class CommandCleanup implements CommandExecutor {
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        int clean = 0;

        for (World w : Bukkit.getWorlds()) {
            for (Entity e : w.getEntities()) {
                if (e instanceof CustomVehicle) {
                    e.remove();
                    ++clean;
                }
            }
        }

        if (clean > 0) {
            if (!(sender instanceof ConsoleCommandSender))
                Main.log(sender.getName() + " cleaned up " + clean + " Craftmoto entities.");
        }
        sender.sendMessage(clean + " Craftmoto entities have been removed.");

        return true;
    }
}
