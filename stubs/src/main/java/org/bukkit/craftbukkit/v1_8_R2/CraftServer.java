// Stand-in for CraftBukkit's org.bukkit.craftbukkit.v1_8_R2.CraftServer: the running server (worlds, players, ops, plugins, scheduler).
package org.bukkit.craftbukkit.v1_8_R2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

import net.minecraft.server.v1_8_R2.WorldServer;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.v1_8_R2.command.CraftConsoleCommandSender;
import org.bukkit.craftbukkit.v1_8_R2.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

import standin.Out;
import standin.StandinInventory;
import standin.StandinPluginManager;
import standin.StandinScheduler;
import standin.StandinServices;

public final class CraftServer implements Server {
    public int reloadCount;
    private final StandinPluginManager pluginManager = new StandinPluginManager(this);
    private final StandinScheduler scheduler = new StandinScheduler();
    private final StandinServices services = new StandinServices();
    private final Logger logger = Out.logger(null);
    private final ConsoleCommandSender console = new CraftConsoleCommandSender(this);
    private final Map<String, CraftWorld> worlds = new LinkedHashMap<>();
    private final Map<String, CraftPlayer> players = Collections.synchronizedMap(new LinkedHashMap<String, CraftPlayer>());
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    // handlers that plugins inject into the players' connections (ProtocolLib): each gets what a client sends first
    public final List<BiConsumer<Player, Object>> inbound = new CopyOnWriteArrayList<>();
    private final Map<UUID, String> played = new ConcurrentHashMap<>(); // names of players who have joined, as the user cache keeps them

    /**
     * Takes a bare name and registers the new world at once, whereas CraftBukkit's createWorld
     * takes a WorldCreator.
     */
    public CraftWorld createWorld(String name) {
        CraftWorld world = new WorldServer(this, name).getWorld();
        worlds.put(name, world);
        return world;
    }

    public String getName() { return "CraftBukkit"; }

    public String getVersion() { return "git-Spigot-stand-in (MC: 1.8.3)"; }

    public String getBukkitVersion() { return "1.8.3-R0.1-SNAPSHOT"; }

    public Logger getLogger() { return logger; }

    public String getIp() { return ""; }

    public String getServerId() { return "unnamed"; }

    /**
     * Returns a copy taken at the time of the call, whereas CraftBukkit returns a live
     * unmodifiable view of its player list.
     */
    public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(new ArrayList<>(players.values())); }

    public void addPlayer(CraftPlayer player) {
        players.put(player.getName().toLowerCase(Locale.ENGLISH), player);
        played.put(player.getUniqueId(), player.getName());
    }

    public void removePlayer(CraftPlayer player) { players.remove(player.getName().toLowerCase(Locale.ENGLISH)); }

    public Player getPlayer(UUID id) {
        for (CraftPlayer p : getOnlinePlayers().toArray(new CraftPlayer[0])) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    public CraftPlayer getPlayerExact(String name) { return players.get(name.toLowerCase(Locale.ENGLISH)); }

    public OfflinePlayer getOfflinePlayer(final UUID id) {
        Player online = getPlayer(id);
        if (online != null) return online;
        return new OfflinePlayer() {
            public boolean isOnline() { return false; }

            public String getName() { return played.get(id); }

            public UUID getUniqueId() { return id; }

            public Player getPlayer() { return null; }

            // Always false here, and setOp below does nothing, unlike CraftBukkit, whose offline
            // players read and change the server's op list.
            public boolean isOp() { return false; }

            public void setOp(boolean value) {}
        };
    }

    public boolean isOp(String name) { return ops.contains(name.toLowerCase(Locale.ENGLISH)); }

    public void setOp(String name, boolean op) {
        if (op) ops.add(name.toLowerCase(Locale.ENGLISH));
        else ops.remove(name.toLowerCase(Locale.ENGLISH));
    }

    public Entity getEntity(UUID uuid) {
        for (World w : getWorlds()) for (Entity e : w.getEntities()) if (e.getUniqueId().equals(uuid)) return e;
        return null;
    }

    public World getWorld(String name) { return worlds.get(name); }

    public World getWorld(UUID uid) {
        for (CraftWorld w : worlds.values()) if (w.getUID().equals(uid)) return w;
        return null;
    }

    public List<World> getWorlds() { return new ArrayList<World>(worlds.values()); }

    public StandinPluginManager getPluginManager() { return pluginManager; }

    public StandinScheduler getScheduler() { return scheduler; }

    public StandinServices getServicesManager() { return services; }

    public ConsoleCommandSender getConsoleSender() { return console; }

    public PluginCommand getPluginCommand(String name) { return pluginManager.getPluginCommand(name); }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (pluginManager.dispatch(sender, commandLine)) return true;
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9!");
        return new StandinInventory(owner, InventoryType.CHEST, size, title);
    }

    public Inventory createInventory(InventoryHolder owner, InventoryType type, String title) {
        return new StandinInventory(owner, type, type.getDefaultSize(), title);
    }

    // the stand-in has no crafting recipes to reset
    public void resetRecipes() {}

    // one server tick: the scheduler's tasks, then every world
    public void tick() {
        scheduler.tick();
        for (CraftWorld w : worlds.values()) w.getHandle().tickEntities();
    }
}
