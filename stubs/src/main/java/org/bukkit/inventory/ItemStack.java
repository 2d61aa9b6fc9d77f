// Stand-in for Bukkit's org.bukkit.inventory.ItemStack (type, amount, damage, meta; serialised as Bukkit does).
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.material.MaterialData;
import standin.StandinItemMeta;

public class ItemStack implements Cloneable, ConfigurationSerializable {
    private Material type = Material.AIR;
    private int amount;
    private short durability;
    private ItemMeta meta;

    protected ItemStack() {}

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) { this(type, amount, (short) 0); }

    public ItemStack(Material type, int amount, short damage) {
        if (type == null) throw new IllegalArgumentException("Material cannot be null");
        this.type = type;
        this.amount = amount;
        this.durability = damage;
    }

    public ItemStack(ItemStack stack) {
        this(stack.getType(), stack.getAmount(), stack.getDurability());
        if (stack.hasItemMeta()) setItemMeta(stack.getItemMeta());
    }

    public Material getType() { return type; }

    /**
     * Accepts null and keeps the meta as it is; Bukkit rejects a null type and converts existing
     * meta to suit the new type.
     */
    public void setType(Material type) { this.type = type; }

    public int getTypeId() { return type.getId(); }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public short getDurability() { return durability; }

    public void setDurability(short durability) { this.durability = durability; }

    public MaterialData getData() { return new MaterialData(type, (byte) durability); }

    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        return meta == null ? new StandinItemMeta() : meta.clone();
    }

    public boolean hasItemMeta() { return meta != null && !((StandinItemMeta) meta).isEmpty(); }

    /**
     * Always reports success; Bukkit returns false and leaves the meta unchanged when the meta
     * does not fit the item type.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null || type == Material.AIR ? null : itemMeta.clone();
        return true;
    }

    public boolean isSimilar(ItemStack stack) {
        if (stack == null) return false;
        if (stack == this) return true;
        return type == stack.getType() && durability == stack.getDurability() && hasItemMeta() == stack.hasItemMeta()
                && (!hasItemMeta() || Objects.equals(meta, stack.meta));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ItemStack)) return false;
        ItemStack stack = (ItemStack) obj;
        return amount == stack.getAmount() && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + type.getId();
        hash = hash * 31 + amount;
        hash = hash * 31 + (durability & 0xffff);
        hash = hash * 31 + (hasItemMeta() ? meta.hashCode() : 0);
        return hash;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack stack = (ItemStack) super.clone();
            if (meta != null) stack.meta = meta.clone();
            return stack;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    public Map<String, Object> serialize() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("type", type.name());
        if (durability != 0) result.put("damage", durability);
        if (amount != 1) result.put("amount", amount);
        if (hasItemMeta()) result.put("meta", meta);
        return result;
    }

    public static ItemStack deserialize(Map<String, Object> args) {
        Material type = Material.getMaterial((String) args.get("type"));
        short damage = args.containsKey("damage") ? ((Number) args.get("damage")).shortValue() : 0;
        int amount = args.containsKey("amount") ? ((Number) args.get("amount")).intValue() : 1;
        ItemStack result = new ItemStack(type, amount, damage);
        Object raw = args.get("meta");
        if (raw instanceof ItemMeta) result.setItemMeta((ItemMeta) raw);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("ItemStack{").append(type.name()).append(" x ").append(amount);
        if (hasItemMeta()) b.append(", ").append(meta);
        return b.append('}').toString();
    }
}
