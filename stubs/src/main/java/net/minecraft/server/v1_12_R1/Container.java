// Compile-only stand-in for net.minecraft.server.v1_12_R1.Container (v1_12_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_12_R1;

import org.bukkit.inventory.InventoryView;

public abstract class Container {
    public boolean checkReachable;

    protected Slot a(Slot slot) { return slot; }
    public void a(IInventory inventory) {}
    public void b() {}
    public void b(EntityHuman human) {}
    public abstract boolean a(EntityHuman human);
    public abstract InventoryView getBukkitView();
}
