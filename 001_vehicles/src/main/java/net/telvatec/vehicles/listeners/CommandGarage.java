/*
 * Handles the garage command for players. It loads the sender's garage through GarageManager's
 * callback and splits the stored vehicle data strings into chest pages of whole rows. Only the
 * requested page gets items: one per vehicle, parsed by Main.nms and labelled with its number and
 * location. That page is then opened on the main server thread. Page holds the slot counts and the
 * next and previous flags that add a bottom navigation row.
 */
package net.telvatec.vehicles.listeners;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.telvatec.vehicles.GarageManager;
import net.telvatec.vehicles.Main;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;

public class CommandGarage implements CommandExecutor {
	
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		
		if ( ! (sender instanceof Player)) {
			sender.sendMessage(ChatColor.RED + "This is a player-only command.");
			return true;
		}
		
		GarageManager.getGarage((Player)sender, new GarageManager.GarageCallback() { @Override public void call() {
		List<Page> pages = new ArrayList<Page>();
		
		int page = 1;
		
		try{
			// The page number comes from the first argument. A missing or non-numeric argument
			// leaves it at 1.
			page = Integer.parseInt(args[0]);
		} catch(Exception exc) {
		}
		
		List<String> vehicles = garage.getVehicleData();
		
		int size = vehicles.size();
		
		// Uses at least one row of nine, so an empty garage still opens a nine-slot inventory.
		size = Math.max(9, size);
		// Each full page_size chunk becomes a page with a next arrow. For example, with page_size
		// 36 and 50 vehicles, one 36-slot page is added and 14 slots remain for the last page.
		while(size > Main.instance.getConfig().getInt("page_size", 36)) {
			size -= Main.instance.getConfig().getInt("page_size", 36);
			pages.add(new Page(Main.instance.getConfig().getInt("page_size", 36), pages.size()+1, true, pages.size()>0));
		}
		
		// Chest inventories need whole rows, so the remainder is rounded up to a multiple of nine.
		// For example, 14 becomes 18.
		while(size%9 != 0) {
			size++;
		}
		
		pages.add(new Page(size, pages.size()+1, false, pages.size()>0));
		
		// Clamps the request into range: 0 becomes 1, and 99 becomes the last page.
		page = Math.max(1, Math.min(pages.size(), page));
		
		int rollingCount = 0;
		
		// rollingCount advances through every page's slots, so the requested page loads vehicles
		// from the sum of the earlier pages' sizes. With a 36-slot first page, page 2 starts at
		// index 36. Other pages stay empty.
		for(int i = 0; i<pages.size(); i++) {
			Page p = pages.get(i);

			for(int s = 0; s<p.effectiveSize; s++) {
				if(i+1 == page && vehicles.size() > rollingCount) {
					p.load(rollingCount, vehicles.get(rollingCount));
				}
				
				rollingCount++;
			}
		}
		
		// Only the requested page becomes an inventory. The other pages were built just to count
		// slots and set navigation flags.
		final Inventory inventory = pages.get(page - 1).getInventory();
		new BukkitRunnable() { // the garage may come from a MySQL thread
			public void run() {
				((Player)sender).openInventory(inventory);
			}
		}.runTask(Main.instance);
		}});
		
		return true;
	}
	
	/**
	 * effectiveSize counts the vehicle slots. size adds a ninth-slot row for navigation when
	 * either flag is set.
	 */
	private static class Page {
		
		private final int size;
		private final int effectiveSize;
		private final int page;
		private final boolean hasNext, hasPrev;
		
		private final List<ItemStack> inventory;
		
		public Page(int size, int page, boolean isNextPage, boolean isPrevPage) {
			this.page = page;
			this.hasNext = isNextPage;
			this.hasPrev = isPrevPage;
			this.effectiveSize = size;
			// For example, 36 content slots with a next page give a 45-slot inventory.
			this.size = size + (isNextPage || isPrevPage ? 9 : 0);
			
			inventory = new ArrayList<ItemStack>(size);
		}

		/**
		 * number is the zero-based index into the garage list, shown one-based as "Vehicle n".
		 * Items are appended in call order.
		 */
		private void load(int number, String vehicleData) {
			ItemStack item = Main.nms.parseItemStack(vehicleData);
			
			ItemMeta meta = item.getItemMeta();
			
			meta.setDisplayName(ChatColor.RESET + "" + ChatColor.BLUE + "Vehicle " + (number+1));
			meta.setLore(Arrays.asList(ChatColor.RESET + Main.nms.getLocationOf(vehicleData)));

			item.setItemMeta(meta);
			
			inventory.add(item);
		}
		
		public Inventory getInventory() {
			Inventory inv = Bukkit.createInventory(null, size, ChatColor.translateAlternateColorCodes('&', Main.instance.getConfig().getString("garage.name", ChatColor.GOLD + "Craftmoto Garage")));
			
			// addItem fills from the first free slot, so vehicles take the leading slots. The
			// panes then go at the last slot (next) and at the first slot of the bottom row
			// (previous).
			inv.addItem(inventory.toArray(new ItemStack[0]));
			
			if(hasNext) {
				ItemStack nextPage = new ItemStack(Material.STAINED_GLASS_PANE);
				ItemMeta meta = nextPage.getItemMeta();
				
				meta.setDisplayName("Page " + (page + 1));
				nextPage.setItemMeta(meta);
				
				inv.setItem(size - 1, nextPage);
			}
			
			if(hasPrev) {
				ItemStack prevPage = new ItemStack(Material.STAINED_GLASS_PANE);
				ItemMeta meta = prevPage.getItemMeta();
				
				meta.setDisplayName("Page " + (page - 1));
				prevPage.setItemMeta(meta);
				
				inv.setItem(size - 9, prevPage);
			}
			
			return inv;
		}
	}

}
