// The stand-in's ServicesManager: providers per service class, highest priority first.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/**
 * Each service class keeps a sorted list that is copied on every change. Unlike Bukkit's
 * SimpleServicesManager, register and unregister fire no ServiceRegisterEvent or
 * ServiceUnregisterEvent.
 */
public class StandinServices implements ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new ConcurrentHashMap<>();

    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> list = new ArrayList<>(providers.getOrDefault(service, Collections.emptyList()));
        list.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        Collections.sort(list);
        providers.put(service, list);
    }

    public synchronized void unregisterAll(Plugin plugin) {
        for (Map.Entry<Class<?>, List<RegisteredServiceProvider<?>>> e : providers.entrySet()) {
            List<RegisteredServiceProvider<?>> list = new ArrayList<>(e.getValue());
            list.removeIf(r -> r.getPlugin() == plugin);
            e.setValue(list);
        }
    }

    public synchronized void unregister(Object provider) {
        for (Map.Entry<Class<?>, List<RegisteredServiceProvider<?>>> e : providers.entrySet()) {
            List<RegisteredServiceProvider<?>> list = new ArrayList<>(e.getValue());
            list.removeIf(r -> r.getProvider() == provider);
            e.setValue(list);
        }
    }

    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> r = getRegistration(service);
        return r == null ? null : r.getProvider();
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        return list == null || list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
    }

    @SuppressWarnings("unchecked")
    public <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        List<RegisteredServiceProvider<T>> result = new ArrayList<>();
        for (RegisteredServiceProvider<?> r : providers.getOrDefault(service, Collections.emptyList())) result.add((RegisteredServiceProvider<T>) r);
        return result;
    }

    public <T> boolean isProvidedFor(Class<T> service) { return getRegistration(service) != null; }
}
