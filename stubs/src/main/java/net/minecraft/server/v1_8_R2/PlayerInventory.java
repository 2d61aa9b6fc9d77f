// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.PlayerInventory: the player's Bukkit inventory seen as NMS stacks, and the cursor.
package net.minecraft.server.v1_8_R2;

import org.bukkit.craftbukkit.v1_8_R2.entity.CraftHumanEntity;
import org.bukkit.craftbukkit.v1_8_R2.inventory.CraftItemStack;

public class PlayerInventory implements IInventory {
    public EntityHuman player;
    private ItemStack carried;

    public PlayerInventory(EntityHuman player) { this.player = player; }

    private org.bukkit.inventory.PlayerInventory bukkit() { return ((CraftHumanEntity) player.getBukkitEntity()).getInventory(); }

    /**
     * Armor slots are left out: Minecraft's player inventory counts 40 slots, this stub 36.
     */
    public int getSize() { return 36; }

    public ItemStack getItem(int i) { return CraftItemStack.asNMSCopy(bukkit().getItem(i)); }

    public void setItem(int i, ItemStack item) { bukkit().setItem(i, item == null || item.count <= 0 ? null : CraftItemStack.asBukkitCopy(item)); }

    public ItemStack getItemInHand() { return getItem(bukkit().getHeldItemSlot()); }

    public ItemStack splitStack(int i, int n) {
        ItemStack item = getItem(i);
        if (item == null) return null;
        ItemStack part = item.cloneItemStack();
        part.count = Math.min(n, item.count);
        item.count -= part.count;
        setItem(i, item);
        return part;
    }

    public ItemStack splitWithoutUpdate(int i) {
        ItemStack item = getItem(i);
        setItem(i, null);
        return item;
    }

    public int getMaxStackSize() { return 64; }

    public void update() {}

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack item) { carried = item; }
}
