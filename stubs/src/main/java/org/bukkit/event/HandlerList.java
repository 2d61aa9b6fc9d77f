// Stand-in for Bukkit's org.bukkit.event.HandlerList: the listeners of one event class, by priority.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> allLists = new ArrayList<>();
    private final EnumMap<EventPriority, List<RegisteredListener>> slots = new EnumMap<>(EventPriority.class);
    private volatile RegisteredListener[] handlers;

    public HandlerList() {
        for (EventPriority p : EventPriority.values()) slots.put(p, new ArrayList<>());
        synchronized (allLists) {
            allLists.add(this);
        }
    }

    public static void unregisterAll() {
        synchronized (allLists) {
            for (HandlerList h : allLists) h.clear();
        }
    }

    public static void unregisterAll(Plugin plugin) {
        synchronized (allLists) {
            for (HandlerList h : allLists) h.unregister(plugin);
        }
    }

    public static void unregisterAll(Listener listener) {
        synchronized (allLists) {
            for (HandlerList h : allLists) h.unregister(listener);
        }
    }

    public static ArrayList<HandlerList> getHandlerLists() {
        synchronized (allLists) {
            return new ArrayList<>(allLists);
        }
    }

    private synchronized void clear() {
        for (List<RegisteredListener> l : slots.values()) l.clear();
        handlers = null;
    }

    public synchronized void register(RegisteredListener listener) {
        // A listener already registered is added again here; Bukkit throws IllegalStateException
        // for that case.
        slots.get(listener.getPriority()).add(listener);
        handlers = null;
    }

    public void registerAll(Iterable<RegisteredListener> listeners) {
        for (RegisteredListener l : listeners) register(l);
    }

    public synchronized void unregister(RegisteredListener listener) {
        if (slots.get(listener.getPriority()).remove(listener)) handlers = null;
    }

    public synchronized void unregister(Plugin plugin) {
        for (List<RegisteredListener> l : slots.values()) if (l.removeIf(r -> r.getPlugin().equals(plugin))) handlers = null;
    }

    public synchronized void unregister(Listener listener) {
        for (List<RegisteredListener> l : slots.values()) if (l.removeIf(r -> r.getListener().equals(listener))) handlers = null;
    }

    public synchronized void bake() {
        if (handlers != null) return;
        List<RegisteredListener> all = new ArrayList<>();
        for (List<RegisteredListener> l : slots.values()) all.addAll(l);
        handlers = all.toArray(new RegisteredListener[0]);
    }

    public RegisteredListener[] getRegisteredListeners() {
        RegisteredListener[] h;
        while ((h = handlers) == null) bake();
        return h;
    }
}
