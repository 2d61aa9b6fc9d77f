// The stand-in server's start (main class of the stubs jar): boots as v1_8_R2 with the world "world", loads ./plugins, ticks 20 times a second, runs stdin lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.minecraft.server.v1_8_R2.BlockAnvil;
import net.minecraft.server.v1_8_R2.BlockPosition;
import net.minecraft.server.v1_8_R2.DamageSource;
import net.minecraft.server.v1_8_R2.Entity;
import net.minecraft.server.v1_8_R2.EntityPlayer;
import net.minecraft.server.v1_8_R2.PacketDataSerializer;
import net.minecraft.server.v1_8_R2.PacketPlayInCustomPayload;
import net.minecraft.server.v1_8_R2.World;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.craftbukkit.v1_8_R2.CraftServer;
import org.bukkit.craftbukkit.v1_8_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_8_R2.command.CraftBlockCommandSender;
import org.bukkit.craftbukkit.v1_8_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_8_R2.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerChatTabCompleteEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.util.Vector;

public class Start {
    private final File runDir;
    private final Logger log = Out.logger(null);
    private final ScheduledExecutorService thread = new ScheduledThreadPoolExecutor(1, r -> new Thread(r, "Server thread"));
    private CraftServer server;
    private CraftWorld world;
    private volatile boolean stopped;

    private Start(File runDir) { this.runDir = runDir; }

    public static void main(String[] args) throws Exception {
        Start start = boot(new File("."));
        start.thread.scheduleAtFixedRate(() -> start.tickNow(1), 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !start.stopped && (line = in.readLine()) != null;) start.input(line);
        start.stop();
        System.exit(0);
    }

    // boots the server (no clock: tests call tick)
    public static Start boot(File runDir) {
        Start start = new Start(runDir);
        start.call(start::init);
        return start;
    }

    private void init() {
        server = new CraftServer();
        Bukkit.setServer(server);
        world = server.createWorld("world");
        File plugins = new File(runDir, "plugins");
        plugins.mkdirs();
        server.getPluginManager().loadPlugins(plugins);
        server.getPluginManager().enablePlugins();
        log.info("Done");
    }

    public CraftServer getServer() { return server; }

    public CraftWorld getWorld() { return world; }

    public CraftPlayer player(String name) { return server.getPlayerExact(name); }

    // runs one console or player line on the server thread
    public void input(String line) {
        call(() -> run(line.trim()));
        if (stopped) shutdown();
    }

    public void tick(int n) { call(() -> tickNow(n)); }

    private void tickNow(int n) {
        for (int i = 0; i < n && !stopped; i++) {
            try {
                server.tick();
            } catch (Throwable t) {
                log.log(Level.SEVERE, "Exception ticking the server", t);
            }
        }
    }

    // disables the plugins and ends the server
    public void stop() {
        call(this::halt);
        shutdown();
    }

    private void halt() {
        log.info("Stopping server");
        server.getPluginManager().disablePlugins(); // as MinecraftServer.stop: plugins first, then the players are disconnected
        for (Player p : server.getOnlinePlayers()) quit((CraftPlayer) p);
        stopped = true;
    }

    private void shutdown() {
        if (thread.isShutdown()) return;
        try {
            server.getScheduler().shutdown(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread.shutdownNow();
        Bukkit.setServer(null);
    }

    private void call(Runnable job) {
        if (stopped) return;
        try {
            thread.submit(job).get();
        } catch (ExecutionException e) {
            log.log(Level.SEVERE, "Exception on the server thread", e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void run(String line) {
        if (line.isEmpty()) return;
        String[] a = line.split(" ", 3);
        String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
        try {
            switch (a[0]) {
            case "stop": halt(); return;
            case "tick": tickNow(Integer.parseInt(a[1])); return;
            case "entities": entities(); return;
            case "join": join(a[1]); return;
            case "op": case "deop": op(a[1], a[0].equals("op")); return;
            case "commandblock": {
                String[] c = line.split(" ", 5);
                server.dispatchCommand(new CraftBlockCommandSender(world.getBlockAt(Integer.parseInt(c[1]), Integer.parseInt(c[2]), Integer.parseInt(c[3]))), c[4]);
                return;
            }
            default:
            }
            CraftPlayer player = a.length > 1 ? player(a[0]) : null;
            if (player == null) server.dispatchCommand(server.getConsoleSender(), line.startsWith("/") ? line.substring(1) : line);
            else playerLine(player, rest.split(" ", 2)[0], rest.indexOf(' ') < 0 ? "" : rest.substring(rest.indexOf(' ') + 1));
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            log.warning("Cannot run line: " + line + " (" + e + ")");
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Cannot run line: " + line, e);
        }
    }

    private void playerLine(CraftPlayer player, String action, String args) {
        EntityPlayer handle = player.getHandle();
        String[] a = args.split(" ");
        if (action.startsWith("/")) {
            player.chat(action + (args.isEmpty() ? "" : " " + args));
            return;
        }
        switch (action) {
        case "hold": {
            String[] m = a[0].split(":");
            Material type = Material.matchMaterial(m[0]);
            if (type == null) throw new IllegalArgumentException("Unknown material " + a[0]);
            player.setItemInHand(new ItemStack(type, a.length > 1 ? Integer.parseInt(a[1]) : 1, m.length > 1 ? Short.parseShort(m[1]) : 0));
            break;
        }
        case "gamemode": player.setGameMode(GameMode.valueOf(a[0].toUpperCase())); break;
        case "look": handle.setYawPitch(Float.parseFloat(a[0]), Float.parseFloat(a[1])); break;
        case "rightclick":
            if (a.length >= 3) rightClickBlock(player, world.getBlockAt(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2])));
            else rightClickEntity(player, Integer.parseInt(a[0]));
            break;
        // Every attack deals a fixed 1.0 damage whatever the player holds, unlike the real server,
        // where the weapon and its enchantments set the damage.
        case "attack": entity(Integer.parseInt(a[0])).damageEntity(DamageSource.playerAttack(handle), 1.0F); break;
        case "drop": drop(player, args.equals("all")); break;
        case "sneak":
            handle.setSneaking(!handle.isSneaking());
            if (handle.isSneaking() && handle.vehicle != null) handle.mount(null);
            break;
        case "sprint": handle.setSprinting(!handle.isSprinting()); break;
        case "move": handle.setInput(Float.parseFloat(a[1]), Float.parseFloat(a[0]), Integer.parseInt(a[2])); break;
        case "jump": handle.jump(); break;
        case "click": {
            int slot = Integer.parseInt(a[0]);
            InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory(), slot);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) handle.activeContainer.clickItem(slot, 0, 0, handle);
            if (handle.activeContainer != handle.defaultContainer) Out.inventory(player.getName(), player.getOpenInventory().getTopInventory());
            break;
        }
        case "rename": // typed in an open anvil's name field: the 1.8 client's MC|ItemName message
            handle.playerConnection.a(new PacketPlayInCustomPayload("MC|ItemName", new PacketDataSerializer(args.getBytes(StandardCharsets.UTF_8))));
            break;
        case "xp": player.setLevel(Integer.parseInt(a[0])); break;
        case "inventory": {
            RegisteredServiceProvider<Economy> economy = server.getServicesManager().getRegistration(Economy.class);
            Out.println(player.getName(), "level " + player.getLevel() + (economy == null ? "" : ", balance " + economy.getProvider().format(economy.getProvider().getBalance(player))));
            Out.inventory(player.getName(), player.getInventory());
            break;
        }
        case "chat": player.chat(args); break;
        case "tab": tab(player, args); break;
        case "quit": quit(player); break;
        default: throw new IllegalArgumentException("Unknown player action " + action);
        }
    }

    private void join(String name) {
        if (player(name) != null) throw new IllegalArgumentException(name + " is already online");
        EntityPlayer handle = new EntityPlayer(world.getHandle(), UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        // Players always join at 0.5, GROUND + 1, 0.5 facing yaw and pitch 0, not at a saved
        // position or the world's spawn as on the real server.
        handle.setPositionRotation(0.5D, World.GROUND + 1, 0.5D, 0.0F, 0.0F);
        world.getHandle().addEntity(handle);
        CraftPlayer player = handle.getBukkitEntity();
        player.permissions().setOp(server.isOp(name));
        server.addPlayer(player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, ChatColor.YELLOW + name + " joined the game");
        server.getPluginManager().callEvent(event);
        broadcast(event.getJoinMessage());
    }

    private void quit(CraftPlayer player) {
        PlayerQuitEvent event = new PlayerQuitEvent(player, ChatColor.YELLOW + player.getName() + " left the game");
        server.getPluginManager().callEvent(event);
        player.getHandle().closeInventory();
        player.getHandle().world.kill(player.getHandle());
        server.removePlayer(player);
        broadcast(event.getQuitMessage());
    }

    private void broadcast(String message) {
        if (message == null || message.isEmpty()) return;
        server.getConsoleSender().sendMessage(message);
        for (Player p : server.getOnlinePlayers()) p.sendMessage(message);
    }

    private void op(String name, boolean op) {
        CraftPlayer player = player(name);
        if (player != null) player.setOp(op);
        else server.setOp(name, op);
        server.getConsoleSender().sendMessage((op ? "Opped " : "De-opped ") + name);
    }

    private Entity entity(int id) {
        for (Entity e : world.getHandle().entityList) if (e.getId() == id && !e.dead) return e;
        throw new IllegalArgumentException("No entity " + id);
    }

    // interact-at then interact, as the client sends for an entity
    private void rightClickEntity(CraftPlayer player, int id) {
        Entity target = entity(id);
        // The hit point is always the target's centre column at half its length, unlike the
        // client, which sends the spot the cursor actually hit.
        PlayerInteractAtEntityEvent at = new PlayerInteractAtEntityEvent(player, target.getBukkitEntity(), new Vector(0.0D, target.length / 2.0D, 0.0D));
        server.getPluginManager().callEvent(at);
        if (at.isCancelled()) return;
        server.getPluginManager().callEvent(new PlayerInteractEntityEvent(player, target.getBukkitEntity()));
    }

    // PlayerInteractEvent, then an anvil opens or a held block is placed on top (BlockPlaceEvent; undone when cancelled)
    private void rightClickBlock(CraftPlayer player, Block clicked) {
        ItemStack item = player.getItemInHand();
        // The clicked face is always UP, and the block goes only on top of the clicked one, unlike
        // the client, which places against whichever face was clicked.
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, item, clicked, BlockFace.UP);
        server.getPluginManager().callEvent(event);
        if (clicked.getType() == Material.ANVIL && !event.isCancelled() && !player.isSneaking()) {
            player.getHandle().openTileEntity(new BlockAnvil.TileEntityContainerAnvil(world.getHandle(), new BlockPosition(clicked.getX(), clicked.getY(), clicked.getZ())));
            return;
        }
        if (item == null || !item.getType().isBlock() || event.useItemInHand() == Event.Result.DENY || item.getAmount() <= 0) return;
        Block placed = clicked.getRelative(BlockFace.UP);
        if (placed.getType() != Material.AIR) return;
        ((org.bukkit.craftbukkit.v1_8_R2.block.CraftBlock) placed).setTypeAndData(item.getType(), (byte) item.getDurability());
        BlockPlaceEvent place = new BlockPlaceEvent(placed, clicked, item, player, true);
        server.getPluginManager().callEvent(place);
        if (place.isCancelled() || !place.canBuild()) placed.setType(Material.AIR);
        else if (player.getGameMode() != GameMode.CREATIVE) consumeOne(player, item);
    }

    private void consumeOne(CraftPlayer player, ItemStack item) {
        if (item.getAmount() <= 1) player.setItemInHand(null);
        else item.setAmount(item.getAmount() - 1);
    }

    // drops one of the held items, or the whole held stack (Ctrl+Q)
    private void drop(CraftPlayer player, boolean all) {
        ItemStack held = player.getItemInHand();
        if (held == null) return;
        ItemStack dropped = held.clone();
        if (all) player.setItemInHand(null);
        else {
            dropped.setAmount(1);
            consumeOne(player, held);
        }
        if (player.getHandle().drop(CraftItemStack.asNMSCopy(dropped), all) == null) player.getInventory().addItem(dropped);
    }

    // TAB in the chat box: online names matching the last word, then PlayerChatTabCompleteEvent; the player is sent the completions
    private void tab(CraftPlayer player, String message) {
        List<String> completions = new ArrayList<>();
        PlayerChatTabCompleteEvent event = new PlayerChatTabCompleteEvent(player, message, completions);
        for (Player p : server.getOnlinePlayers()) if (p.getName().toLowerCase().startsWith(event.getLastToken().toLowerCase())) completions.add(p.getName());
        server.getPluginManager().callEvent(event);
        completions.sort(String.CASE_INSENSITIVE_ORDER);
        Out.println(player.getName(), "[tab] " + String.join(", ", completions));
    }

    private void entities() {
        for (Entity e : world.getHandle().entityList) {
            if (e.dead) continue;
            String line = String.format("%d %s %s '%s' %.2f %.2f %.2f", e.getId(), e.getClass().getSimpleName(), e.getBukkitEntity().getClass().getSimpleName(),
                    e.getName(), e.locX, e.locY, e.locZ);
            server.getConsoleSender().sendMessage(e.vehicle == null ? line : line + " riding " + e.vehicle.getId());
        }
    }
}
