// Stand-in for net.minecraft.server.v1_12_R1.Container (v1_12_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_12_R1;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.inventory.InventoryView;

public abstract class Container {
    public List<Slot> slots = new ArrayList<>();
    public boolean checkReachable;

    protected Slot a(Slot slot) {
        slots.add(slot);
        return slot;
    }
    public Slot getSlot(int index) { return slots.get(index); }
    public void a(IInventory inventory) {}
    public void b() {}
    public void b(EntityHuman human) {}
    public abstract boolean a(EntityHuman human);
    public abstract InventoryView getBukkitView();
}
