// Stand-in base for compile-only CraftBukkit inventories: every method of Inventory and AnvilInventory, throwing.
package standin.inert;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Every method throws UnsupportedOperationException rather than holding slots as CraftBukkit's
 * inventories do, so subclasses only satisfy the compiler.
 */
public abstract class InertInventory {
    private static UnsupportedOperationException no() { return new UnsupportedOperationException("compile-only stand-in"); }

    public HashMap<Integer, ItemStack> addItem(ItemStack... a) { throw no(); }
    public void clear() { throw no(); }
    public void clear(int a) { throw no(); }
    public boolean containsAtLeast(ItemStack a, int b) { throw no(); }
    public boolean contains(ItemStack a) { throw no(); }
    public int firstEmpty() { throw no(); }
    public int first(ItemStack a) { throw no(); }
    public ItemStack[] getContents() { throw no(); }
    public InventoryHolder getHolder() { throw no(); }
    public ItemStack getItem(int a) { throw no(); }
    public Location getLocation() { throw no(); }
    public String getName() { throw no(); }
    public int getSize() { throw no(); }
    public String getTitle() { throw no(); }
    public InventoryType getType() { throw no(); }
    public List<HumanEntity> getViewers() { throw no(); }
    public Iterator<ItemStack> iterator() { throw no(); }
    public HashMap<Integer, ItemStack> removeItem(ItemStack... a) { throw no(); }
    public void setContents(ItemStack[] a) { throw no(); }
    public void setItem(int a, ItemStack b) { throw no(); }
}
