/*
 * Handles the shop command for players. It chooses accessories, vehicles or both from the first
 * argument and the sender's permissions. It then drops entries that lack a non-negative buy cost,
 * a name or a matching buy permission, and pages the rest into chest inventories of whole rows.
 * Only the requested page is filled, with items priced through Vault.format. Page keeps the style
 * so the navigation panes can be labelled.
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

public class CommandShop implements CommandExecutor {
	
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		
		if ( ! (sender instanceof Player)) {
			sender.sendMessage(ChatColor.RED + "This is a player-only command.");
			return true;
		}
		
		List<Page> pages = new ArrayList<Page>();
		
		int style = 0;
		int page = 1;
		
		// With two arguments the second is read as the page. The first argument is then tried as a
		// page number, which overrides it. If the first argument is not a number, "accessories" or
		// "vehicles" selects style 1 or 2 after a permission check. For example, "vehicles 2"
		// gives style 2, page 2. "3 5" gives page 3. Any other word leaves style 0, page 1.
		if(args.length >= 1){
			if(args.length == 2) {
				try{
					page = Integer.parseInt(args[1]);
				} catch(NumberFormatException exc) {
				}
			}
			try{
				page = Integer.parseInt(args[0]);
			} catch(NumberFormatException exc) {
				if(args[0].equalsIgnoreCase("accessories")) {
					if ( ! sender.hasPermission("craftmoto.shop.accessories")) {
						sender.sendMessage(ChatColor.RED + "You don't have permission to do this!");
						return true;
					}
					
					style = 1;
				} else if(args[0].equalsIgnoreCase("vehicles")) {
					if ( ! sender.hasPermission("craftmoto.shop.vehicles")) {
						sender.sendMessage(ChatColor.RED + "You don't have permission to do this!");
						return true;
					}
					
					style = 2;
				}
			}
		}
		
		// Style 0 lists both kinds, so the sender needs both shop permissions.
		if(style==0 && ( ! sender.hasPermission("craftmoto.shop.accessories") || ! sender.hasPermission("craftmoto.shop.vehicles"))) {
			sender.sendMessage(ChatColor.RED + "You don't have permission to do this!");
			return true;
		}
		
		List<FileConfiguration> configs = new ArrayList<FileConfiguration>();
		
		switch(style){
			case 1:
				// An accessory is listed only when its config holds an upgrade.item item stack.
				configs.addAll(AddonManager.configs.values());

				for(Iterator<FileConfiguration> iter = configs.iterator(); iter.hasNext();) {
					if(iter.next().getItemStack("upgrade.item") == null)
						iter.remove();
				}
				break;
				
			case 2:
				configs.addAll(VehicleManager.configs.values());
				break;
			
			default:
				configs.addAll(AddonManager.configs.values());
				
				for(Iterator<FileConfiguration> iter = configs.iterator(); iter.hasNext();) {
					if(iter.next().getItemStack("upgrade.item") == null)
						iter.remove();
				}
				
				// Vehicle configs are inserted at the front, so they come before accessories.
				configs.addAll(0, VehicleManager.configs.values());
				break;
		}
		
		for(Iterator<FileConfiguration> iter = configs.iterator(); iter.hasNext();) {
			
			FileConfiguration f = iter.next();
			
			// Keeps an entry only when buy_cost is set and not negative, name is set, and the
			// sender holds Craftmoto.buy.<name>. A missing buy_cost reads as -1.0 and is dropped;
			// a buy_cost of 0 is kept.
			if( ! ( ! (f.getDouble("buy_cost", -1.0) < 0.0) && f.isSet("name") && sender.hasPermission("Craftmoto.buy." + f.getString("name")))) {
				iter.remove();
				continue;
			}
		}

		int size = configs.size();
		
		size = Math.max(9, size);
		// Same paging as the garage. With page_size 36 and 40 entries, this gives one 36-slot page
		// plus a 9-slot last page.
		while(size > Main.instance.getConfig().getInt("page_size", 36)) {
			size -= Main.instance.getConfig().getInt("page_size", 36);
			pages.add(new Page(Main.instance.getConfig().getInt("page_size", 36), style, pages.size()+1, true, pages.size()>0));
		}
		
		while(size%9 != 0) {
			size++;
		}
		
		pages.add(new Page(size, style, pages.size()+1, false, pages.size()>0));

		page = Math.max(1, Math.min(pages.size(), page));
		
		int rollingCount = 0;
		
		for(int i = 0; i<pages.size(); i++) {
			Page p = pages.get(i);

			for(int s = 0; s<p.effectiveSize; s++) {
				if(i+1 == page && configs.size() > rollingCount) {
					// Whether an entry is a vehicle is decided by finding its config among
					// VehicleManager's values. That choice picks the display item and the
					// "Vehicle" or "Accessory" label.
					p.load((Player)sender, VehicleManager.configs.containsValue(configs.get(rollingCount)), configs.get(rollingCount));
				}
				
				rollingCount++;
			}
		}
		
		((Player)sender).openInventory(pages.get(page - 1).getInventory());
		
		return true;
	}
	
	private static class Page {
		
		private final int size;
		private final int effectiveSize;
		/**
		 * 0 means both kinds, 1 accessories, 2 vehicles. It is only used to title the navigation
		 * panes.
		 */
		private final int style;
		private final int page;
		private final boolean hasNext, hasPrev;
		
		private final List<ItemStack> inventory;
		
		public Page(int size, int style, int page, boolean isNextPage, boolean isPrevPage) {
			this.style = style;
			this.page = page;
			this.hasNext = isNextPage;
			this.hasPrev = isPrevPage;
			this.effectiveSize = size;
			this.size = size + (isNextPage || isPrevPage ? 9 : 0);
			
			inventory = new ArrayList<ItemStack>(size);
		}

		/**
		 * The price shown is spawn_cost when the player holds Craftmoto.spawn.<name>, otherwise
		 * buy_cost. A missing key reads as 0. The config's item is cloned before its meta changes,
		 * so the stored stack is not altered. A vehicle without a display item falls back to a
		 * boat.
		 */
		private void load(Player playerFor, boolean vehicle, FileConfiguration fc) {
			ItemStack item;
			ItemMeta meta;
			
			if(vehicle) {
				item = fc.getItemStack("display", new ItemStack(Material.BOAT)).clone();
				meta = item.getItemMeta();
				meta.setLore(Arrays.asList(ChatColor.RESET + "" + ChatColor.GOLD + "Vehicle", ChatColor.RESET + "" + ChatColor.BLUE + Vault.format(fc.getDouble(playerFor.hasPermission("Craftmoto.spawn." + fc.getString("name")) ? "spawn_cost" : "buy_cost"))));
			} else {
				item = fc.getItemStack("upgrade.item").clone();
				meta = item.getItemMeta();
				meta.setLore(Arrays.asList(ChatColor.RESET + "" + ChatColor.GOLD + "Accessory", ChatColor.RESET + "" + ChatColor.BLUE + Vault.format(fc.getDouble(playerFor.hasPermission("Craftmoto.spawn." + fc.getString("name")) ? "spawn_cost" : "buy_cost"))));
			}
			
			// The name's & colour codes are translated into section-sign codes for display.
			meta.setDisplayName(ChatColor.RESET + ChatColor.translateAlternateColorCodes('&', fc.getString("name")));
			item.setItemMeta(meta);
			
			inventory.add(item);
		}
		
		public Inventory getInventory() {
			Inventory inv = Bukkit.createInventory(null, size, ChatColor.GOLD + "Craftmoto Shop");
			
			inv.addItem(inventory.toArray(new ItemStack[0]));
			
			if(hasNext) {
				ItemStack nextPage = new ItemStack(Material.STAINED_GLASS_PANE);
				ItemMeta meta = nextPage.getItemMeta();
				
				// For example, style 2 on page 1 names the next pane "Vehicles Page 2". Style 0
				// gives just "Page 2".
				meta.setDisplayName((style==1 ? "Accessories " : style==2 ? "Vehicles " : "") + "Page " + (page + 1));
				nextPage.setItemMeta(meta);
				
				inv.setItem(size - 1, nextPage);
			}
			
			if(hasPrev) {
				ItemStack prevPage = new ItemStack(Material.STAINED_GLASS_PANE);
				ItemMeta meta = prevPage.getItemMeta();
				
				meta.setDisplayName((style==1 ? "Accessories " : style==2 ? "Vehicles " : "") + "Page " + (page - 1));
				prevPage.setItemMeta(meta);
				
				inv.setItem(size - 9, prevPage);
			}
			
			return inv;
		}
	}

}
