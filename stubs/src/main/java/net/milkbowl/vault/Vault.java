// Stand-in for the Vault plugin (net.milkbowl.vault.Vault) with an economy and a permissions plugin behind it: balances
// are kept in memory from 0, permissions go to online players through Bukkit's attachments; the console commands
// "eco NAME AMOUNT" and "perm NAME NODE" do what those plugins' commands would.
package net.milkbowl.vault;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class Vault extends JavaPlugin {
    private final Map<String, Double> balances = new ConcurrentHashMap<>();

    private final Economy economy = new Economy() {
        public boolean isEnabled() { return Vault.this.isEnabled(); }

        public String getName() { return "Bank"; }

        public String format(double amount) { return String.format(Locale.ENGLISH, "$%.2f", amount); }

        public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getName().toLowerCase(Locale.ENGLISH), 0.0); }

        public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }

        public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) return new EconomyResponse(0, getBalance(player), EconomyResponse.ResponseType.FAILURE, "Cannot withdraw negative funds");
            if (!has(player, amount)) return new EconomyResponse(0, getBalance(player), EconomyResponse.ResponseType.FAILURE, "Insufficient funds");
            balances.put(player.getName().toLowerCase(Locale.ENGLISH), getBalance(player) - amount);
            return new EconomyResponse(amount, getBalance(player), EconomyResponse.ResponseType.SUCCESS, null);
        }

        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) return new EconomyResponse(0, getBalance(player), EconomyResponse.ResponseType.FAILURE, "Cannot deposit negative funds");
            balances.put(player.getName().toLowerCase(Locale.ENGLISH), getBalance(player) + amount);
            return new EconomyResponse(amount, getBalance(player), EconomyResponse.ResponseType.SUCCESS, null);
        }
    };

    private final Permission permission = new Permission() {
        public String getName() { return "SuperPerms"; }

        public boolean isEnabled() { return Vault.this.isEnabled(); }

        public boolean playerHas(String world, String player, String node) {
            Player p = Bukkit.getPlayerExact(player);
            return p != null && p.hasPermission(node);
        }

        public boolean playerAdd(String world, String player, String node) {
            Player p = Bukkit.getPlayerExact(player);
            if (p == null) return false;
            // The attachment lives only on this Player object, so the node is lost once the player
            // leaves, where a permissions plugin would normally keep it.
            p.addAttachment(Vault.this, node, true);
            return true;
        }
    };

    @Override
    public void onLoad() {
        getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
        getServer().getServicesManager().register(Permission.class, permission, this, ServicePriority.Normal);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 2) return false;
        if (command.getName().equals("eco")) {
            double balance;
            try {
                balance = Double.parseDouble(args[1]);
            } catch (NumberFormatException e) {
                return false;
            }
            balances.put(args[0].toLowerCase(Locale.ENGLISH), balance);
            sender.sendMessage("Balance of " + args[0] + " set to " + economy.format(balance) + ".");
        } else {
            sender.sendMessage(permission.playerAdd((String) null, args[0], args[1]) ? "Gave " + args[0] + " " + args[1] + "." : args[0] + " is not online.");
        }
        return true;
    }
}
