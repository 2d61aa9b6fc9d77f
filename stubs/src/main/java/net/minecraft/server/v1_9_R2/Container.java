// Stand-in for net.minecraft.server.v1_9_R2.Container (v1_9_R2); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_9_R2;

import org.bukkit.inventory.InventoryView;
import standin.inert.Slots;

public abstract class Container extends Slots<Slot> {
    public void a(IInventory inventory) {}
    public void b(EntityHuman human) {}
    public abstract boolean a(EntityHuman human);
    public abstract InventoryView getBukkitView();
}
