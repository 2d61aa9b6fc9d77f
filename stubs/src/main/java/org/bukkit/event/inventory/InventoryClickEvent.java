// Stand-in for Bukkit's org.bukkit.event.inventory.InventoryClickEvent (a plain left click on a raw slot of a view).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final int rawSlot;
    private final int whichSlot;
    private ItemStack current;
    private Result result = Result.DEFAULT;

    /**
     * Takes only a view and raw slot; Bukkit's constructor also takes slot type, click type and
     * action, and tells outside clicks by slot type, not a negative raw slot.
     */
    public InventoryClickEvent(InventoryView view, int rawSlot) {
        super(view);
        this.rawSlot = rawSlot;
        this.whichSlot = rawSlot < 0 ? rawSlot : view.convertSlot(rawSlot);
    }

    public Inventory getClickedInventory() { return transaction.getInventory(rawSlot); }

    public HumanEntity getWhoClicked() { return transaction.getPlayer(); }

    public ItemStack getCurrentItem() { return current != null ? current : rawSlot < 0 ? null : transaction.getItem(rawSlot); }

    public void setCurrentItem(ItemStack stack) {
        if (rawSlot < 0) current = stack;
        else transaction.setItem(rawSlot, stack);
    }

    public int getSlot() { return whichSlot; }

    public int getRawSlot() { return rawSlot; }

    public Result getResult() { return result; }

    public void setResult(Result newResult) { result = newResult; }

    public boolean isCancelled() { return result == Result.DENY; }

    public void setCancelled(boolean toCancel) { result = toCancel ? Result.DENY : Result.ALLOW; }

    private static final HandlerList handlers = new HandlerList();

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
