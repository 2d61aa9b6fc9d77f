// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.Slot: one slot of an inventory in a container.
package net.minecraft.server.v1_8_R2;

public class Slot {
    public final int index;
    public final IInventory inventory;
    public int rawSlotIndex, f, g;
    private ItemStack last;

    public Slot(IInventory inventory, int index, int x, int y) {
        this.inventory = inventory;
        this.index = index;
        f = x;
        g = y;
    }

    // the stack went from the first to the second (crafting statistics; none in the stand-in)
    public void a(ItemStack from, ItemStack to) {}

    // the player took the stack
    public void a(EntityHuman human, ItemStack item) { f(); }

    public boolean isAllowed(ItemStack item) { return true; }

    public boolean isAllowed(EntityHuman human) { return true; }

    public ItemStack getItem() { return last = inventory.getItem(index); }

    public boolean hasItem() { return getItem() != null; }

    public void set(ItemStack item) {
        inventory.setItem(index, last = item);
        inventory.update();
    }

    // changed: the stack last read here, changed in place, is written back
    public void f() {
        // Minecraft's f() only calls inventory.update(); this also writes back the last-read
        // stack.
        if (last != null && inventory.getItem(index) != last) inventory.setItem(index, last.count > 0 ? last : null);
        inventory.update();
    }

    public int getMaxStackSize() { return inventory.getMaxStackSize(); }

    // takes up to n items
    public ItemStack a(int n) { return inventory.splitStack(index, n); }
}
