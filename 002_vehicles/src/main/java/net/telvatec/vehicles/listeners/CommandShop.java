/*
 * Handles the shop command: it picks accessories, vehicles or both from the argument, and keeps
 * only the loaded configs the player may buy. It then splits those entries into inventory pages
 * and opens one page. onCommand works out the style and page number and builds the config list. It
 * then sizes a list of Page objects and loads items only into the requested page. Page keeps its
 * display items in order and builds a fresh Bukkit inventory, with previous and next panes in an
 * extra bottom row.
 */
package net.telvatec.vehicles.listeners;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.telvatec.vehicles.AddonManager;
import net.telvatec.vehicles.Main;
import net.telvatec.vehicles.Vault;
import net.telvatec.vehicles.VehicleManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Opens the shop inventory listing vehicles and accessories
 */

public class CommandShop implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, final String[] args) {
        // Only players are accepted because the result is an inventory opened for the sender.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This is a player-only command.");
            return true;
        }

        List<Page> pages = new ArrayList<>();
        // Style 0 shows both categories, 1 shows accessories only and 2 shows vehicles only.
        int style = 0;
        int pageNum = 1;

        if (args.length >= 1) {
            // With two arguments the second is read as a page, e.g. "vehicles 2". A numeric first
            // argument parsed below overrides it, so "3 5" opens page 3.
            if (args.length == 2) {
                // Check if second arg is page num
                try {
                    pageNum = Integer.parseInt(args[1]);
                } catch (NumberFormatException ignored) {
                }
            }
            try {
                // A numeric first argument is a page number for the combined shop; anything else
                // is tried as a category name. An unknown word leaves style at 0, and the page at
                // its default or at the second argument.
                pageNum = Integer.parseInt(args[0]);
            } catch (NumberFormatException n) {
                if (args[0].equalsIgnoreCase("accessories")) {
                    if (!sender.hasPermission("craftmoto.shop.accessories")) {
                        sender.sendMessage(ChatColor.RED + "You don't have permission to do this!");
                        return true;
                    }
                    style = 1;
                } else if (args[0].equalsIgnoreCase("vehicles")) {
                    if (!sender.hasPermission("craftmoto.shop.vehicles")) {
                        sender.sendMessage(ChatColor.RED + "You don't have permission to do this!");
                        return true;
                    }
                    style = 2;
                }
            }
        }

        // The combined view needs both category permissions, so a player holding only one must
        // name that category.
        if (style == 0 && (!sender.hasPermission("craftmoto.shop.accessories") ||
                !sender.hasPermission("craftmoto.shop.vehicles"))) {
            // Doesn't have permission for the default screen
            sender.sendMessage(ChatColor.RED + "You don't have permission to do this!");
            return true;
        }

        // Load applicable configs
        List<FileConfiguration> configs = new ArrayList<>();

        switch (style) {
            case 1:
                // [A]ccessories
                configs.addAll(AddonManager.configs.values());
                // Only addon configs that define upgrade.item count as accessories; load also uses
                // that stack as their display item.
                for (Iterator<FileConfiguration> it = configs.iterator(); it.hasNext(); ) {
                    FileConfiguration config = it.next();
                    if (config.getItemStack("upgrade.item") == null) {
                        // Isn't an accessory
                        it.remove();
                    }
                }
                break;
            case 2:
                // [V]ehicles
                configs.addAll(VehicleManager.configs.values());
                break;
            default:
                // [N]othing specified, default
                configs.addAll(AddonManager.configs.values());
                for (Iterator<FileConfiguration> it = configs.iterator(); it.hasNext(); ) {
                    FileConfiguration config = it.next();
                    if (config.getItemStack("upgrade.item") == null) {
                        // Isn't an accessory
                        it.remove();
                    }
                }
                // Vehicles are inserted ahead of the accessories, so they fill the first slots of
                // the combined shop.
                configs.addAll(0, VehicleManager.configs.values());
                break;
        }

        // Remove configs that don't have an entry for 'name', 'buy_cost', or the player does not have permission for
        for (Iterator<FileConfiguration> it = configs.iterator(); it.hasNext(); ) {
            FileConfiguration config = it.next();
            // getDouble falls back to -1 when buy_cost is missing, so a missing or negative price
            // drops the entry. The permission checked for each entry is craftmoto.buy.<name>.
            if (config.getDouble("buy_cost", -1) < 0 || !config.isSet("name") ||
                    !sender.hasPermission("craftmoto.buy." + config.getString("name"))) {
                it.remove();
            }
        }

        // Generate pages
        int neededSlots = Math.max(9, configs.size());
        // Every page except the last holds page_size entries and has a next button, and each page
        // after the first also has a previous button. Example with 50 entries and page_size 36:
        // one 36-slot page is added and 14 slots remain. Because neededSlots starts at no less
        // than 9, even an empty shop opens a one-row page.
        while (neededSlots > Main.instance.getConfig().getInt("page_size", 36)) {
            // Create page with size config value, then page after it
            pages.add(new Page(Main.instance.getConfig().getInt("page_size", 36),
                    style, pages.size() + 1, true, pages.size() > 0));
            neededSlots -= Main.instance.getConfig().getInt("page_size", 36);
        }
        // Continuing the example, 14 rounds up to 18, giving a two-row last page; Bukkit chest
        // inventories need a multiple of 9 slots.
        while (neededSlots % 9 != 0) {
            // Not a multiple of 9, increase until it is (do stuff in 9x1 rows)
            ++neededSlots;
        }
        // Add the last page - finish populating pages
        pages.add(new Page(neededSlots, style, pages.size() + 1, false, pages.size() > 0));
        // Out-of-range requests are clamped, so page 0 opens the first page and page 99 opens the
        // last.
        pageNum = Math.max(1, Math.min(pages.size(), pageNum));
        int count = 0;
        // count is the global entry index across all pages, but only the requested page is filled.
        // In the example, page 2 walks counts 36 to 53 and loads entries 36 to 49, leaving its
        // remaining slots empty.
        for (int p = 0; p < pages.size(); ++p) {
            Page page = pages.get(p);
            for (int s = 0; s < page.effectiveSize; ++s) {
                if (p + 1 == pageNum && configs.size() > count) {
                    // An entry is treated as a vehicle when its config is found among the
                    // VehicleManager.configs values; this picks the display item and lore label in
                    // load.
                    page.load((Player) sender,
                            VehicleManager.configs.containsValue(configs.get(count)), configs.get(count));
                }
                ++count;
            }
        }
        ((Player) sender).openInventory(pages.get(pageNum - 1).getInventory());

        return true;
    }

    /**
     * Allows pages of the shop
     */
    private static class Page {

        private final int size; // Real size with next/prev buttons
        private final int effectiveSize; // Num elements this page actually stores
        private final int page; // Page number
        /**
         * This is the category code from onCommand, used only to prefix the navigation pane names.
         */
        private final int style;
        /**
         * Decides the next pane in the last slot; together with hasPrevious it also decides
         * whether the extra bottom row exists.
         */
        private final boolean hasNext;
        private final boolean hasPrevious;
        /**
         * Display items in load order; they become the inventory's first slots when getInventory
         * runs.
         */
        private final List<ItemStack> inventory;

        Page(int size, int style, int page, boolean hasNext, boolean hasPrevious) {
            this.style = style;
            this.page = page;
            this.hasNext = hasNext;
            this.hasPrevious = hasPrevious;
            this.effectiveSize = size;
            // A 9-slot navigation row is added when either button is shown, so entries never share
            // a row with the panes. Example: an 18-slot last page that follows a full page becomes
            // 27 slots.
            this.size = size + ((hasNext || hasPrevious) ? 9 : 0);

            inventory = new ArrayList<>(size);
        }

        /**
         * Builds one display item from a config and appends it. onCommand calls it once per entry
         * in slot order, so the list order is the shop order.
         */
        private void load(Player player, boolean isVehicle, FileConfiguration config) {
            ItemStack item;
            ItemMeta meta;

            if (isVehicle) {
                // Vehicles show their display stack, or a boat if it is unset; the clone keeps the
                // meta changes off the stack held by the config.
                item = config.getItemStack("display", new ItemStack(Material.BOAT)).clone();
                meta = item.getItemMeta();
                // Lore shows cost
                meta.setLore(Arrays.asList(ChatColor.RESET + "" + ChatColor.GOLD + "Vehicle",
                        ChatColor.RESET + "" + ChatColor.BLUE + Vault.format(config.getDouble(
                                player.hasPermission("craftmoto.spawn." + config.getString("name"))
                                ? "spawn_cost" : "buy_cost"))));
            } else {
                // Accessories reuse upgrade.item, which the filter in onCommand requires to be
                // set.
                item = config.getItemStack("upgrade.item").clone();
                meta = item.getItemMeta();
                meta.setLore(Arrays.asList(ChatColor.RESET + "" + ChatColor.GOLD + "Accessory",
                        ChatColor.RESET + "" + ChatColor.BLUE + Vault.format(config.getDouble(
                                player.hasPermission("craftmoto.spawn." + config.getString("name"))
                                ? "spawn_cost" : "buy_cost"))));
            }

            // The configured name may use & color codes, which are translated here.
            meta.setDisplayName(ChatColor.RESET + ChatColor.translateAlternateColorCodes('&',
                    config.getString("name")));
            item.setItemMeta(meta);
            inventory.add(item);
        }

        @SuppressWarnings("deprecation")
        Inventory getInventory() {
            // A new inventory is created on each call, titled from shop.name with & codes
            // translated.
            Inventory inventory = Bukkit.createInventory(null, size,
                    ChatColor.translateAlternateColorCodes('&',
                            Main.instance.getConfig().getString("shop.name", ChatColor.GOLD + "Craftmoto Shop")));
            // addItem places the stored items into the first free slots in order, before the panes
            // are set.
            inventory.addItem(this.inventory.toArray(new ItemStack[0]));

            if (hasNext) {
                ItemStack item = new ItemStack(Material.STAINED_GLASS_PANE);
                ItemMeta meta = item.getItemMeta();
                // Pane names carry the category and the target page number, e.g. "Vehicles Page 3"
                // on page 2's next button.
                meta.setDisplayName((style == 1 ? "Accessories " : style == 2 ? "Vehicles " : "") + "Page " + (page + 1));
                item.setItemMeta(meta);
                inventory.setItem(size - 1, item); // Last slot of the shop
            }
            if (hasPrevious) {
                ItemStack item = new ItemStack(Material.STAINED_GLASS_PANE);
                ItemMeta meta = item.getItemMeta();
                meta.setDisplayName((style == 1 ? "Accessories " : style == 2 ? "Vehicles " : "") + "Page " + (page - 1));
                item.setItemMeta(meta);
                // In the example, the 27-slot last page gets its previous pane at slot 18.
                inventory.setItem(size - 9, item); // First slot of bottom row
            }

            return inventory;
        }
    }
}
