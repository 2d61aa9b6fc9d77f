/*
 * Removes custom vehicle entities across all loaded worlds, optionally only those whose owner
 * matches the first argument, then reports the count to the sender and logs it for non-console
 * senders.
 */
package net.telvatec.vehicles.listeners;

import java.util.UUID;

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
 * Command that removes all custom vehicle entities from every world, or only those of the owner given.
 */
public class CommandCleanup implements CommandExecutor {
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        int clean = 0;

        for (World w : Bukkit.getWorlds()) {
            for (Entity e : w.getEntities()) {
                // With no argument every CustomVehicle matches; with one, args[0] is compared
                // against the vehicle's owner, and extra arguments are ignored.
                if (e instanceof CustomVehicle && (args.length == 0 || isOwner(((CustomVehicle) e).getOwnerUUID(), args[0]))) {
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

    // the owner given by name or UUID
    private static boolean isOwner(UUID owner, String name) {
        // Both comparisons ignore case; a vehicle with no owner UUID never matches a filter, and
        // an owner whose name is unknown can match only by UUID text.
        return owner != null && (owner.toString().equalsIgnoreCase(name) || name.equalsIgnoreCase(Bukkit.getOfflinePlayer(owner).getName()));
    }
}
