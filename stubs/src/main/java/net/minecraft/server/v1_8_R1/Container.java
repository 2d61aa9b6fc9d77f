// Compile-only stand-in for net.minecraft.server.v1_8_R1.Container (v1_8_R1); the stand-in server runs as v1_8_R2.
package net.minecraft.server.v1_8_R1;

import java.util.List;
import org.bukkit.inventory.InventoryView;

public abstract class Container {
    public List<Slot> c;
    public boolean checkReachable;

    /**
     * Returns the slot without registering it; the real Container adds it to its slots.
     */
    protected Slot a(Slot slot) { return slot; }
    protected boolean a(ItemStack stack, int from, int to, boolean reverse) { return false; }
    public void a(IInventory inventory) {}
    public void b() {}
    public Slot getSlot(int index) { return null; }
    public void addSlotListener(ICrafting listener) {}
    public void b(EntityHuman human) {}
    public ItemStack b(EntityHuman human, int index) { return null; }
    public abstract boolean a(EntityHuman human);
    public abstract InventoryView getBukkitView();
}
