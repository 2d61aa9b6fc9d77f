// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.Items (called members only).
package net.minecraft.server.v1_8_R2;

public class Items {
    public static final ItemEnchantedBook ENCHANTED_BOOK = (ItemEnchantedBook) Item.byMaterial(org.bukkit.Material.ENCHANTED_BOOK);
}
