// Stand-in for CrackShot's com.shampaggon.crackshot.CSUtility (called members only).
package com.shampaggon.crackshot;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class CSUtility {

    private final CSDirector plugin = (CSDirector) Bukkit.getServer().getPluginManager().getPlugin("CrackShot");

    public CSDirector getHandle() {
        return plugin;
    }

    /** The weapon's item, named after the weapon (the stand-in has no weapon files to take a type from). */
    public ItemStack generateWeapon(String weaponTitle) {
        ItemStack item = new ItemStack(Material.IRON_BARDING);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(weaponTitle);
        item.setItemMeta(meta);
        return item;
    }
}
