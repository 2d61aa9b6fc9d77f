// Stand-in for Bukkit's org.bukkit.material.MaterialData (called members only).
package org.bukkit.material;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class MaterialData implements Cloneable {
    private final Material type;
    private byte data;

    public MaterialData(Material type) { this(type, (byte) 0); }

    public MaterialData(Material type, byte data) {
        this.type = type;
        this.data = data;
    }

    public Material getItemType() { return type; }

    public byte getData() { return data; }

    public void setData(byte data) { this.data = data; }

    public ItemStack toItemStack() { return new ItemStack(type, 0, data); }

    public ItemStack toItemStack(int amount) { return new ItemStack(type, amount, data); }

    @Override
    public String toString() { return type + "(" + data + ")"; }
}
