/*
 * Looks up Vault's economy and permission providers once and wraps them. With no economy provider
 * every price reads "free!" and every balance check, withdrawal and deposit succeeds; with no
 * permission provider, granting does nothing.
 */
package net.telvatec.vehicles;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public class Vault {

  private static Economy econ;
  private static Permission perm;

  public static boolean load() {
    if (Main.instance.getServer().getPluginManager().getPlugin("Vault") == null) {
      return false;
    }

    RegisteredServiceProvider<Economy> rsp = Main.instance.getServer().getServicesManager().getRegistration(Economy.class);
    RegisteredServiceProvider<Permission> rspp = Main.instance.getServer().getServicesManager().getRegistration(Permission.class);
    if (rsp != null) econ = rsp.getProvider();
    if (rspp != null) perm = rspp.getProvider();

    // Reports true only when both providers exist, but a lone economy provider found here is still
    // kept and used.
    return (econ != null && perm != null);
  }

  public static String format(double cost) {
    if (econ == null) return "free!";
    return econ.format(cost);
  }

  public static boolean canAfford(OfflinePlayer player, double cost) {
    if (econ == null) return true;
    return econ.getBalance(player) >= cost;
  }

  /**
   * The result comes from the provider's transaction response, so a refused withdrawal returns
   * false.
   */
  public static boolean withdraw(OfflinePlayer player, double cost) {
    if (econ == null) return true;
    return econ.withdrawPlayer(player, cost).transactionSuccess();
  }

  public static boolean deposit(OfflinePlayer player, double amount) {
    if (econ == null) return true;
    return econ.depositPlayer(player, amount).transactionSuccess();
  }

  public static void givePermission(Player player, String permNode) {
    if (perm != null)
      perm.playerAdd(player, permNode);
  }

}
