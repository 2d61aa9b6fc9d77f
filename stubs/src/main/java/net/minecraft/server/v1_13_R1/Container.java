// Stand-in for net.minecraft.server.v1_13_R1.Container (v1_13_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_13_R1;

import org.bukkit.inventory.InventoryView;
import standin.inert.Slots;

public abstract class Container extends Slots<Slot> {
    public void a(IInventory inventory) {}
    public void b(EntityHuman human) {}
    public abstract boolean a(EntityHuman human);
    public abstract InventoryView getBukkitView();
}
