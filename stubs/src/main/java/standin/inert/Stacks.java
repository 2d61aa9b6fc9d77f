// Stand-in base for the compile-only versions' item inventories (InventorySubcontainer): a stack per slot, update() after each set.
package standin.inert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Stacks<I> {
    private final List<I> items;
    private final I empty;

    // empty: what an empty slot holds in that version (null, or 1.11's ItemStack.a)
    protected Stacks(int size, I empty) {
        items = new ArrayList<>(Collections.nCopies(size, empty));
        this.empty = empty;
    }
    public int getSize() { return items.size(); }
    public I getItem(int index) { return items.get(index); }
    public void setItem(int index, I stack) {
        items.set(index, stack);
        update();
    }
    // takes the stack out of the slot, without update()
    public I splitWithoutUpdate(int index) { return items.set(index, empty); }
    public void update() {}
}
