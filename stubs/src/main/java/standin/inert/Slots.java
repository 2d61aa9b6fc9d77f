// Stand-in base for the compile-only versions' Containers: the container's slots, in the order they were added.
package standin.inert;

import java.util.ArrayList;
import java.util.List;

public abstract class Slots<S> {
    private final List<S> slots = new ArrayList<>();
    public boolean checkReachable;

    protected S a(S slot) {
        slots.add(slot);
        return slot;
    }
    public S getSlot(int index) { return slots.get(index); }
    public void b() {}
}
