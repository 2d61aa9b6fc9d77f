// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.EnchantmentManager: a stack's enchantments as a map and back.
package net.minecraft.server.v1_8_R2;

import java.util.LinkedHashMap;
import java.util.Map;

public class EnchantmentManager {
    private static String key(ItemStack item) { return item.getItem() == Items.ENCHANTED_BOOK ? "StoredEnchantments" : "ench"; }

    public static Map<Enchantment, Integer> a(ItemStack item) {
        Map<Enchantment, Integer> map = new LinkedHashMap<>();
        NBTTagList list = item.hasTag() ? item.getTag().getList(key(item), 10) : new NBTTagList();
        for (int i = 0; i < list.size(); i++) {
            Enchantment e = Enchantment.getById(list.get(i).getShort("id"));
            if (e != null) map.put(e, (int) list.get(i).getShort("lvl"));
        }
        return map;
    }

    public static void a(Map<Enchantment, Integer> map, ItemStack item) {
        NBTTagList list = new NBTTagList();
        for (Map.Entry<Enchantment, Integer> e : map.entrySet()) {
            NBTTagCompound tag = new NBTTagCompound();
            tag.setShort("id", (short) e.getKey().id);
            tag.setShort("lvl", (short) e.getValue().intValue());
            list.add(tag);
        }
        // An empty map still gives a tagless stack an empty tag here, while Minecraft only removes
        // "ench" from a stack that already has a tag.
        if (item.getTag() == null) item.setTag(new NBTTagCompound());
        if (list.isEmpty()) item.getTag().remove(key(item));
        else item.getTag().set(key(item), list);
    }
}
