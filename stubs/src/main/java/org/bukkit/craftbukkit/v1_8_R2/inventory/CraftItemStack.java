// Stand-in for CraftBukkit's org.bukkit.craftbukkit.v1_8_R2.inventory.CraftItemStack: converts Bukkit and NMS stacks (type, amount, damage, name, lore).
package org.bukkit.craftbukkit.v1_8_R2.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.v1_8_R2.Item;
import net.minecraft.server.v1_8_R2.NBTTagCompound;
import net.minecraft.server.v1_8_R2.NBTTagList;
import net.minecraft.server.v1_8_R2.NBTTagString;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class CraftItemStack {
    private CraftItemStack() {}

    public static net.minecraft.server.v1_8_R2.ItemStack asNMSCopy(ItemStack original) {
        if (original == null || original.getType() == Material.AIR) return null;
        net.minecraft.server.v1_8_R2.ItemStack stack = new net.minecraft.server.v1_8_R2.ItemStack(Item.byMaterial(original.getType()), original.getAmount(), original.getDurability());
        // Only the display name and lore are written into the tag; enchantments and other meta
        // that CraftBukkit keeps are dropped.
        if (original.hasItemMeta()) {
            ItemMeta meta = original.getItemMeta();
            NBTTagCompound display = new NBTTagCompound();
            if (meta.hasDisplayName()) display.setString("Name", meta.getDisplayName());
            if (meta.hasLore()) {
                NBTTagList lore = new NBTTagList();
                for (String line : meta.getLore()) lore.add(new NBTTagString(line));
                display.set("Lore", lore);
            }
            NBTTagCompound tag = new NBTTagCompound();
            tag.set("display", display);
            stack.setTag(tag);
        }
        return stack;
    }

    public static ItemStack asBukkitCopy(net.minecraft.server.v1_8_R2.ItemStack original) {
        if (original == null) return new ItemStack(Material.AIR);
        ItemStack stack = new ItemStack(original.getItem().material, original.count, (short) original.getData());
        // Likewise only the display name and lore are read back from the tag.
        NBTTagCompound display = original.hasTag() ? original.getTag().getCompound("display") : new NBTTagCompound();
        if (display.hasKeyOfType("Name", 8) || display.hasKeyOfType("Lore", 9)) {
            ItemMeta meta = stack.getItemMeta();
            if (display.hasKeyOfType("Name", 8)) meta.setDisplayName(display.getString("Name"));
            NBTTagList lore = display.getList("Lore", 8);
            if (lore.size() > 0) {
                List<String> lines = new ArrayList<>();
                for (int i = 0; i < lore.size(); i++) lines.add(lore.getString(i));
                meta.setLore(lines);
            }
            stack.setItemMeta(meta);
        }
        return stack;
    }
}
