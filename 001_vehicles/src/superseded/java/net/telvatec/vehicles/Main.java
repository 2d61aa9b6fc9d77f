/*
 * Starts and stops the plugin. onEnable sets the shared instance, writes the default config and
 * add-on template, and picks an NMS manager class by server version. It then loads Vault, stock
 * vehicles and add-ons and registers metrics charts, the interaction listener and three commands.
 * onDisable gives back saved inventories, cancels the plugin's tasks and resets recipes.
 */
package net.telvatec.vehicles;

import java.io.File;

import net.telvatec.vehicles.listeners.CommandGarage;
import net.telvatec.vehicles.listeners.CommandShop;
import net.telvatec.vehicles.listeners.CommandSpawn;
import net.telvatec.vehicles.listeners.InteractVehicle;
import net.telvatec.vehicles.nms.Manager;
import net.telvatec.vehicles.nms.NMSu;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {

  public static Main instance;
  public static Manager nms;

  public void onEnable(){
    // Load instance first for logging
    instance = this;
    // Save config
    saveDefaultConfig();
    // Template file
    saveResource("addons" + File.separator + "template.yml", true);

    // Load NMS manager
    try {
      // The class name is built from NMSu.VERSION; if that class is missing, startup stops here
      // and no managers, listeners or commands are set up.
      nms = (Manager)Class.forName("net.telvatec.vehicles.nms."+NMSu.VERSION+".NMSManager").newInstance();
      nms.load();
    } catch (ClassNotFoundException exc) {
      error("Unsupported Minecraft version: " + NMSu.VERSION +
          ". This version is supported in Craftmoto Premium!");
      return;
    } catch (Exception exc) {
      exc.printStackTrace();
      return;
    }

    // Load vault if it exists
    if (Vault.load())
      log("Vault registered; Banks are open for business.");
    // Stock configs
    VehicleManager.load();
    // Add-ons
    AddonManager.load();

    // Metrics
    Metrics metrics = new Metrics(this);
    // Vehicles
    metrics.addCustomChart(new Metrics.SingleLineChart("vehicles") {
      @Override
      public int getValue() {
        // The charts read the map sizes each time metrics are collected, so they follow reloads
        // and sideloads.
        return VehicleManager.configs.size();
      }
    });
    // Add-ons
    metrics.addCustomChart(new Metrics.SingleLineChart("addons") {
      @Override
      public int getValue() {
        return AddonManager.configs.size();
      }
    });
    // Crackshot
    metrics.addCustomChart(new Metrics.SimplePie("crackshot") {
      @Override
      public String getValue() {
        return "no";
      }
    });
    // Add lite edition
    metrics.addCustomChart(new Metrics.SimplePie("lite") {
      @Override
      public String getValue() {
        return "yes";
      }
    });

    // Events
    getServer().getPluginManager().registerEvents(new InteractVehicle(), this);

    // Commands
    getCommand("vspawn").setExecutor(new CommandSpawn());
    getCommand("vshop").setExecutor(new CommandShop());
    getCommand("vgarage").setExecutor(new CommandGarage());
  }

  public void onDisable(){
    // Restore all vehicle stored inventories
    for (Player p : Bukkit.getOnlinePlayers()){
      // Only players carrying the saved-inventory metadata are restored, and this happens before
      // tasks are cancelled.
      if(p.hasMetadata("vehicleSavedInventory"))
        InteractVehicle.restoreInventory(p);
    }

    // Cancel all tasks and then reset crafting recipes
    getServer().getScheduler().cancelTasks(this);
    getServer().resetRecipes();
  }

  /**
   * Both helpers use instance, so they work only after onEnable has set it.
   */
  public static void error( String msg ){
    instance.getServer().getConsoleSender().sendMessage(ChatColor.RED+"["+instance.getName()+"] "+msg);
  }

  public static void log( String msg ){
    instance.getServer().getConsoleSender().sendMessage(ChatColor.YELLOW+"["+instance.getName()+"] "+msg );
  }
}
