// Stand-in for CraftBukkit's org.bukkit.craftbukkit.v1_8_R2.inventory.CraftInventoryView: a container's top inventory and the player's.
package org.bukkit.craftbukkit.v1_8_R2.inventory;

import net.minecraft.server.v1_8_R2.Container;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class CraftInventoryView extends InventoryView {
    private final Container container;
    private final HumanEntity player;
    private final Inventory viewing;

    public CraftInventoryView(HumanEntity player, Inventory viewing, Container container) {
        this.player = player;
        this.viewing = viewing;
        this.container = container;
    }

    public Container getContainer() { return container; }

    public Inventory getTopInventory() { return viewing; }

    public Inventory getBottomInventory() { return player.getInventory(); }

    public HumanEntity getPlayer() { return player; }

    /**
     * Always the top inventory's type; CraftBukkit reports CREATIVE for a crafting view whose
     * player is in creative mode.
     */
    public InventoryType getType() { return viewing.getType(); }
}
