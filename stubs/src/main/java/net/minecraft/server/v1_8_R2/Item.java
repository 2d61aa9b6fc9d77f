// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.Item: one per Bukkit material, named "minecraft:<material>".
package net.minecraft.server.v1_8_R2;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

public class Item {
    private static final Map<org.bukkit.Material, Item> BY_MATERIAL = new EnumMap<>(org.bukkit.Material.class);
    private static final String[] TIERS = { "WOOD", "STONE", "IRON", "GOLD", "DIAMOND", "LEATHER", "CHAINMAIL" };
    private static final int[] TOOL_USES = { 59, 131, 250, 32, 1561 }, ARMOR_FACTOR = { 0, 0, 15, 7, 33, 5, 15 }, ARMOR_PART = { 11, 16, 15, 13 };
    private static final String[] ARMOR = { "_HELMET", "_CHESTPLATE", "_LEGGINGS", "_BOOTS" };
    private static final org.bukkit.Material[] REPAIR = { org.bukkit.Material.WOOD, org.bukkit.Material.COBBLESTONE, org.bukkit.Material.IRON_INGOT,
            org.bukkit.Material.GOLD_INGOT, org.bukkit.Material.DIAMOND, org.bukkit.Material.LEATHER, org.bukkit.Material.IRON_INGOT };
    public final org.bukkit.Material material;
    private int maxDurability;
    private org.bukkit.Material repair;

    protected Item(org.bukkit.Material material) {
        this.material = material;
        String n = material.name();
        for (int t = 0; t < TIERS.length; t++) {
            if (!n.startsWith(TIERS[t] + "_")) continue;
            if (t < 5 && n.matches(".*_(SWORD|SPADE|PICKAXE|AXE|HOE)")) maxDurability = TOOL_USES[t];
            for (int p = 0; p < 4; p++) if (n.endsWith(ARMOR[p])) maxDurability = ARMOR_FACTOR[t] * ARMOR_PART[p];
            if (maxDurability > 0) repair = REPAIR[t];
        }
        if (material == org.bukkit.Material.BOW) maxDurability = 384;
        if (material == org.bukkit.Material.FISHING_ROD || material == org.bukkit.Material.FLINT_AND_STEEL) maxDurability = 64;
        if (material == org.bukkit.Material.SHEARS) maxDurability = 238;
    }

    public static synchronized Item byMaterial(org.bukkit.Material m) {
        if (m == null || m == org.bukkit.Material.AIR) return null;
        Item item = BY_MATERIAL.get(m);
        if (item == null) BY_MATERIAL.put(m, item = m == org.bukkit.Material.ENCHANTED_BOOK ? new ItemEnchantedBook(m) : new Item(m));
        return item;
    }

    // by name, "minecraft:" optional
    public static Item d(String name) {
        // Names resolve through Bukkit material names, so "minecraft:iron_spade" finds an item
        // here and "minecraft:iron_shovel" gives null, the reverse of Minecraft's item registry.
        String n = name.startsWith("minecraft:") ? name.substring(10) : name;
        return byMaterial(org.bukkit.Material.getMaterial(n.toUpperCase(Locale.ENGLISH)));
    }

    public String getKey() { return "minecraft:" + material.name().toLowerCase(Locale.ENGLISH); }

    public int getMaxDurability() { return maxDurability; }

    // whether the second stack repairs the first
    public boolean a(ItemStack item, ItemStack repairWith) { return repair != null && repairWith != null && repairWith.getItem().material == repair; }

    // the stack's default name
    public String a(ItemStack item) {
        StringBuilder b = new StringBuilder();
        // The name is the Bukkit material name in title case, so IRON_SPADE shows as "Iron Spade"
        // where the game shows its translated "Iron Shovel".
        for (String w : material.name().toLowerCase(Locale.ENGLISH).split("_")) b.append(b.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return b.toString();
    }
}
