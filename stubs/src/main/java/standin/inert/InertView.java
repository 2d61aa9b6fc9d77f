// Stand-in base for compile-only CraftInventoryViews: the abstract methods of InventoryView, throwing.
package standin.inert;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Each accessor throws UnsupportedOperationException instead of returning the view's player or
 * inventories.
 */
public abstract class InertView extends InventoryView {
    private static UnsupportedOperationException no() { return new UnsupportedOperationException("compile-only stand-in"); }

    public Inventory getBottomInventory() { throw no(); }
    public HumanEntity getPlayer() { throw no(); }
    public Inventory getTopInventory() { throw no(); }
    public InventoryType getType() { throw no(); }
}
