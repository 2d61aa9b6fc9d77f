// The stand-in's Inventory (Bukkit's CraftInventory rules): an array of item stacks with size, title, holder, viewers.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandinInventory implements Inventory {
    protected final ItemStack[] items;
    protected final InventoryType type;
    protected final InventoryHolder holder;
    protected final String title;
    protected final List<HumanEntity> viewers = new ArrayList<>();

    public StandinInventory(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder;
        this.type = type;
        this.items = new ItemStack[size];
        this.title = title == null ? type.getDefaultTitle() : title;
    }

    public int getSize() { return items.length; }

    public String getName() { return title; }

    public String getTitle() { return title; }

    public InventoryType getType() { return type; }

    public InventoryHolder getHolder() { return holder; }

    public List<HumanEntity> getViewers() { return viewers; }

    public Location getLocation() { return holder instanceof Entity ? ((Entity) holder).getLocation() : null; }

    /**
     * Fixed at 64, with no setter, unlike CraftBukkit, where it comes from the underlying
     * container.
     */
    public int getMaxStackSize() { return 64; }

    // The stored stack itself (a mirror, as CraftBukkit's are); air and empty stacks read as null.
    public ItemStack getItem(int index) {
        ItemStack item = items[index];
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item;
    }

    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    public ItemStack[] getContents() {
        ItemStack[] result = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) result[i] = getItem(i);
        return result;
    }

    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) throw new IllegalArgumentException("Invalid inventory size; expected " + items.length + " or less");
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    /**
     * A null stack among the arguments fails with a NullPointerException at getMaxStackSize rather
     * than the IllegalArgumentException CraftBukkit raises up front.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack item = stacks[i];
            while (true) {
                int firstPartial = firstPartial(item);
                if (firstPartial == -1) {
                    int firstFree = firstEmpty();
                    if (firstFree == -1) {
                        leftover.put(i, item);
                        break;
                    }
                    int max = Math.min(item.getMaxStackSize(), getMaxStackSize());
                    if (item.getAmount() > max) {
                        ItemStack stack = item.clone();
                        stack.setAmount(max);
                        setItem(firstFree, stack);
                        item.setAmount(item.getAmount() - max);
                    } else {
                        setItem(firstFree, item);
                        break;
                    }
                } else {
                    ItemStack partial = getItem(firstPartial);
                    int sum = item.getAmount() + partial.getAmount();
                    int max = Math.min(partial.getMaxStackSize(), getMaxStackSize());
                    if (sum <= max) {
                        partial.setAmount(sum);
                        break;
                    }
                    partial.setAmount(max);
                    item.setAmount(sum - max);
                }
            }
        }
        return leftover;
    }

    /**
     * A null stack fails with a NullPointerException at getAmount, where CraftBukkit rejects nulls
     * with an IllegalArgumentException.
     */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack item = stacks[i];
            int toDelete = item.getAmount();
            while (true) {
                int first = firstSimilar(item);
                if (first == -1) {
                    item.setAmount(toDelete);
                    leftover.put(i, item);
                    break;
                }
                ItemStack itemStack = getItem(first);
                int amount = itemStack.getAmount();
                if (amount <= toDelete) {
                    toDelete -= amount;
                    clear(first);
                } else {
                    itemStack.setAmount(amount - toDelete);
                    toDelete = 0;
                }
                if (toDelete <= 0) break;
            }
        }
        return leftover;
    }

    public boolean contains(ItemStack item) { return item != null && first(item) != -1; }

    public boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) return false;
        if (amount <= 0) return true;
        for (int i = 0; i < items.length; i++) {
            ItemStack stack = getItem(i);
            if (item.isSimilar(stack) && (amount -= stack.getAmount()) <= 0) return true;
        }
        return false;
    }

    /**
     * A null item throws a NullPointerException here, whereas CraftBukkit's first returns -1 for
     * null.
     */
    public int first(ItemStack item) {
        for (int i = 0; i < items.length; i++) if (item.equals(getItem(i))) return i;
        return -1;
    }

    private int firstSimilar(ItemStack item) {
        for (int i = 0; i < items.length; i++) if (item.isSimilar(getItem(i))) return i;
        return -1;
    }

    private int firstPartial(ItemStack item) {
        for (int i = 0; i < items.length; i++) {
            ItemStack stack = getItem(i);
            if (stack != null && stack.getAmount() < stack.getMaxStackSize() && stack.isSimilar(item)) return i;
        }
        return -1;
    }

    public int firstEmpty() {
        for (int i = 0; i < items.length; i++) if (getItem(i) == null) return i;
        return -1;
    }

    public void clear(int index) { items[index] = null; }

    public void clear() { Arrays.fill(items, null); }

    /**
     * Iterates a snapshot of the slots taken at the call, so a slot changed later is not seen;
     * CraftBukkit's iterator reads each slot as it advances and can set slots through it.
     */
    public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }
}
