// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.InventorySubcontainer: a plain array of stacks.
package net.minecraft.server.v1_8_R2;

/**
 * A fixed-size array inventory that caps a stored stack at getMaxStackSize.
 */
public class InventorySubcontainer implements IInventory {
    private final String name;
    private final boolean customName;
    protected final ItemStack[] items;

    public InventorySubcontainer(String name, boolean customName, int size) {
        this.name = name;
        this.customName = customName;
        items = new ItemStack[size];
    }

    public String getName() { return name; }

    public boolean hasCustomName() { return customName; }

    public int getSize() { return items.length; }

    public ItemStack getItem(int i) { return i >= 0 && i < items.length ? items[i] : null; }

    public ItemStack splitStack(int i, int n) {
        ItemStack item = items[i];
        if (item == null) return null;
        if (item.count <= n) {
            items[i] = null;
            update();
            return item;
        }
        ItemStack part = item.cloneItemStack();
        part.count = n;
        item.count -= n;
        update();
        return part;
    }

    public ItemStack splitWithoutUpdate(int i) {
        ItemStack item = items[i];
        items[i] = null;
        return item;
    }

    public void setItem(int i, ItemStack item) {
        items[i] = item;
        if (item != null && item.count > getMaxStackSize()) item.count = getMaxStackSize();
        update();
    }

    public int getMaxStackSize() { return 64; }

    // called on every change
    public void update() {}
}
