// Stand-in for CraftBukkit's org.bukkit.craftbukkit.v1_8_R2.inventory.CraftContainer: a container over a Bukkit inventory (no inventory: the player's own crafting view).
package org.bukkit.craftbukkit.v1_8_R2.inventory;

import net.minecraft.server.v1_8_R2.Container;
import net.minecraft.server.v1_8_R2.EntityHuman;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

import standin.StandinInventory;

public class CraftContainer extends Container {
    private final EntityHuman player;
    private final Inventory top;
    private CraftInventoryView view;

    public CraftContainer(EntityHuman player, Inventory top) {
        this.player = player;
        this.top = top != null ? top : new StandinInventory(null, InventoryType.CRAFTING, 5, "Crafting");
    }

    public boolean a(EntityHuman human) { return true; }

    public InventoryView getBukkitView() {
        if (view == null) view = new CraftInventoryView(player.getBukkitEntity(), top, this);
        return view;
    }

    @Override
    public void addSlotListener(net.minecraft.server.v1_8_R2.ICrafting listener) {
        super.addSlotListener(listener);
        if (!top.getViewers().contains(player.getBukkitEntity())) top.getViewers().add(player.getBukkitEntity());
    }

    @Override
    public void b(EntityHuman human) {
        super.b(human);
        top.getViewers().remove(human.getBukkitEntity());
    }

    // a left click on a raw slot of the view (-999 outside): picks up, puts down, merges or swaps with the cursor
    @Override
    public net.minecraft.server.v1_8_R2.ItemStack clickItem(int raw, int button, int mode, EntityHuman human) {
        if (raw == -999) return super.clickItem(raw, button, mode, human);
        InventoryView v = getBukkitView();
        ItemStack current = v.getItem(raw), cursor = human.inventory.getCarried() == null ? null : CraftItemStack.asBukkitCopy(human.inventory.getCarried());
        net.minecraft.server.v1_8_R2.ItemStack result = CraftItemStack.asNMSCopy(current);
        if (current != null && cursor != null && current.isSimilar(cursor)) {
            int move = Math.min(cursor.getAmount(), current.getMaxStackSize() - current.getAmount());
            current.setAmount(current.getAmount() + move);
            cursor.setAmount(cursor.getAmount() - move);
            v.setItem(raw, current);
            if (cursor.getAmount() <= 0) cursor = null;
        } else {
            v.setItem(raw, cursor);
            cursor = current;
        }
        human.inventory.setCarried(cursor == null || cursor.getType() == Material.AIR ? null : CraftItemStack.asNMSCopy(cursor));
        return result;
    }
}
