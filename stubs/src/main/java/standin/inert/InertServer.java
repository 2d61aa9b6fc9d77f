// Stand-in base for compile-only CraftServers: every method of org.bukkit.Server, throwing.
package standin.inert;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Every listed method throws UnsupportedOperationException instead of returning a value as a real
 * Bukkit Server does, so a subclass that is called must override each method it needs.
 */
public abstract class InertServer {
    private static UnsupportedOperationException no() { return new UnsupportedOperationException("compile-only stand-in"); }

    public Inventory createInventory(InventoryHolder a, InventoryType b, String c) { throw no(); }
    public Inventory createInventory(InventoryHolder a, int b, String c) { throw no(); }
    public boolean dispatchCommand(CommandSender a, String b) { throw no(); }
    public String getBukkitVersion() { throw no(); }
    public ConsoleCommandSender getConsoleSender() { throw no(); }
    public Entity getEntity(UUID a) { throw no(); }
    public String getIp() { throw no(); }
    public Logger getLogger() { throw no(); }
    public String getName() { throw no(); }
    public OfflinePlayer getOfflinePlayer(UUID a) { throw no(); }
    public Collection<? extends Player> getOnlinePlayers() { throw no(); }
    public Player getPlayerExact(String a) { throw no(); }
    public Player getPlayer(UUID a) { throw no(); }
    public PluginCommand getPluginCommand(String a) { throw no(); }
    public PluginManager getPluginManager() { throw no(); }
    public BukkitScheduler getScheduler() { throw no(); }
    public String getServerId() { throw no(); }
    public ServicesManager getServicesManager() { throw no(); }
    public String getVersion() { throw no(); }
    public World getWorld(String a) { throw no(); }
    public World getWorld(UUID a) { throw no(); }
    public List<World> getWorlds() { throw no(); }
    public void resetRecipes() { throw no(); }
}
