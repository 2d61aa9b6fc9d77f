/*
 * Merges the add-on parts of two items into one upgraded helmet item. The lore lists the merged
 * part names and the cost is the summed build cost. Both are returned as a tuple, or null when the
 * pair can't be combined.
 */
package net.telvatec.vehicles;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class CraftingManager {

    /**
     * Exactly one of the two items must map a HELMET part. Its upgrade.item is cloned as the
     * result, and the other item's parts form the merged set. Example: top has HELMET and boots,
     * bottom has chest (cost 3) and boots (cost 4). Bottom keeps its own boots, so the cost is 7.
     */
    public static Tuple<Integer, ItemStack> get(ItemStack top, ItemStack bottom) {
        Map<EnumCarPart, FileConfiguration> topParts = AddonManager.get(top);
        if (topParts == null) return null;
        Map<EnumCarPart, FileConfiguration> bottomParts = AddonManager.get(bottom);
        if (bottomParts == null) return null;

        ItemStack result = null;
        Map<EnumCarPart, FileConfiguration> combined = null;
        for (Map.Entry<EnumCarPart, FileConfiguration> entry : topParts.entrySet())
            if (entry.getKey() == EnumCarPart.HELMET) {
                result = entry.getValue().getItemStack("upgrade.item").clone();
                combined = bottomParts;
                break;
            }
        for (Map.Entry<EnumCarPart, FileConfiguration> entry : bottomParts.entrySet())
            if (entry.getKey() == EnumCarPart.HELMET) {
                // Both items carry a helmet, so there is no single base item to upgrade.
                if (result != null) return null;
                result = entry.getValue().getItemStack("upgrade.item").clone();
                combined = topParts;
                break;
            }
        // Helmet-side parts only fill slots the other side lacks, and HELMET itself is skipped, so
        // its build_cost is never added.
        if (result == null) return null;
        else for (Map.Entry<EnumCarPart, FileConfiguration> entry :
                (combined == topParts ? bottomParts.entrySet() : topParts.entrySet())) if (entry.getKey() != EnumCarPart.HELMET &&
                !combined.containsKey(entry.getKey())) combined.put(entry.getKey(), entry.getValue());

        ItemMeta meta = result.getItemMeta();
        List<String> parts = new ArrayList<>();
        int cost = 0;

        for (Map.Entry<EnumCarPart, FileConfiguration> entry : combined.entrySet()) {
            String part = entry.getValue().getString("name");
            if (part == null)
                Main.error("An add-on for " + entry.getKey() + " specifies the upgrade.item property but not the name" +
                        " property! Must specify name.");
            else {
                cost += entry.getValue().getInt("build_cost", 0);
                parts.add(ChatColor.RESET + ChatColor.translateAlternateColorCodes('&', part));
            }
        }
        // Every merged part lacked a name, so nothing is returned.
        if (parts.isEmpty()) return null;

        meta.setLore(parts);
        result.setItemMeta(meta);

        return new Tuple<>(cost, result);
    }

}
