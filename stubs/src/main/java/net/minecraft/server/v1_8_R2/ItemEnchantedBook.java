// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.ItemEnchantedBook.
package net.minecraft.server.v1_8_R2;

/**
 * Reads an enchanted book's stored enchantments.
 */
public class ItemEnchantedBook extends Item {
    ItemEnchantedBook(org.bukkit.Material material) { super(material); }

    // the stored enchantments
    public NBTTagList h(ItemStack item) {
        NBTTagCompound tag = item.getTag();
        return tag != null ? tag.getList("StoredEnchantments", 10) : new NBTTagList();
    }
}
