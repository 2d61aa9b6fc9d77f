// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.Container (with CraftBukkit's members): slots, listeners, clicks.
package net.minecraft.server.v1_8_R2;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.InventoryView;

/**
 * Keeps a container's slots, the stacks last sent for them and its listeners; each check sends
 * every differing slot to every listener.
 */
public abstract class Container {
    // last sent stacks, slots
    public List<ItemStack> b = new ArrayList<>();
    public List<Slot> c = new ArrayList<>();
    public int windowId;
    public boolean checkReachable = true;
    protected List<ICrafting> listeners = new ArrayList<>();

    protected Slot a(Slot slot) {
        slot.rawSlotIndex = c.size();
        c.add(slot);
        b.add(null);
        return slot;
    }

    /**
     * Minecraft rejects a listener that is already listening and sends it all slots at once; here
     * a duplicate is added again and only slots changed since the last send go out.
     */
    public void addSlotListener(ICrafting listener) {
        listeners.add(listener);
        b();
    }

    // sends changed slots to the listeners
    public void b() {
        for (int i = 0; i < c.size(); i++) {
            ItemStack item = c.get(i).getItem(), old = b.get(i);
            if (item == null ? old == null : old != null && item.save(new NBTTagCompound()).equals(old.save(new NBTTagCompound()))) continue;
            ItemStack copy = item == null ? null : item.cloneItemStack();
            b.set(i, copy);
            for (ICrafting listener : listeners) listener.a(this, i, copy);
        }
    }

    public Slot getSlot(int i) { return c.get(i); }

    // an inventory in this container changed
    public void a(IInventory inventory) { b(); }

    // shift-click
    public ItemStack b(EntityHuman human, int i) {
        Slot slot = c.get(i);
        return slot != null ? slot.getItem() : null;
    }

    // closed: the cursor's stack drops
    public void b(EntityHuman human) {
        PlayerInventory inventory = human.inventory;
        if (inventory.getCarried() != null) {
            human.drop(inventory.getCarried(), false);
            inventory.setCarried(null);
        }
    }

    public abstract boolean a(EntityHuman human);

    public abstract InventoryView getBukkitView();

    // a left click (mode 0) on a slot, -999 outside: picks up, puts down, merges or swaps with the cursor
    public ItemStack clickItem(int i, int button, int mode, EntityHuman human) {
        PlayerInventory inventory = human.inventory;
        ItemStack carried = inventory.getCarried();
        if (i == -999) {
            if (carried != null) human.drop(carried, true);
            inventory.setCarried(null);
            return null;
        }
        Slot slot = c.get(i);
        ItemStack held = slot.getItem(), result = held == null ? null : held.cloneItemStack();
        if (held == null) {
            if (carried != null && slot.isAllowed(carried)) {
                slot.set(carried);
                inventory.setCarried(null);
            }
        } else if (slot.isAllowed(human)) {
            if (carried == null) {
                inventory.setCarried(held);
                slot.set(null);
                slot.a(human, held);
            } else if (slot.isAllowed(carried)) {
                if (carried.getItem() == held.getItem() && carried.getData() == held.getData() && String.valueOf(carried.getTag()).equals(String.valueOf(held.getTag()))) {
                    int move = Math.min(carried.count, Math.min(slot.getMaxStackSize(), held.getItem().material.getMaxStackSize()) - held.count);
                    held.count += Math.max(0, move);
                    carried.count -= Math.max(0, move);
                    slot.f();
                    if (carried.count <= 0) inventory.setCarried(null);
                } else {
                    slot.set(carried);
                    inventory.setCarried(held);
                }
            }
        }
        b();
        return result;
    }

    // moves a stack into the slots from..to-1 (backwards when reverse): first onto like stacks, then into empty slots
    protected boolean a(ItemStack item, int from, int to, boolean reverse) {
        boolean moved = false;
        int max = item.getItem().material.getMaxStackSize();
        for (int pass = 0; pass < 2 && item.count > 0; pass++) {
            for (int k = 0; k < to - from && item.count > 0; k++) {
                Slot slot = c.get(reverse ? to - 1 - k : from + k);
                ItemStack there = slot.getItem();
                if (pass == 0 && there != null && there.getItem() == item.getItem() && there.getData() == item.getData()
                        && String.valueOf(there.getTag()).equals(String.valueOf(item.getTag())) && there.count < max) {
                    int n = Math.min(item.count, max - there.count);
                    there.count += n;
                    item.count -= n;
                    slot.f();
                    moved = true;
                } else if (pass == 1 && there == null && slot.isAllowed(item)) {
                    slot.set(item.cloneItemStack());
                    item.count = 0;
                    moved = true;
                }
            }
        }
        return moved;
    }
}
