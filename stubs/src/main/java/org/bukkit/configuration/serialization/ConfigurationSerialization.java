// Stand-in for Bukkit's org.bukkit.configuration.serialization.ConfigurationSerialization: "==" alias <-> class.
package org.bukkit.configuration.serialization;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import org.bukkit.inventory.ItemStack;

public class ConfigurationSerialization {
    public static final String SERIALIZED_TYPE_KEY = "==";
    private static final Map<String, Class<? extends ConfigurationSerializable>> aliases = new HashMap<>();

    static {
        registerClass(ItemStack.class);
        registerClass(standin.StandinItemMeta.class, "ItemMeta");
    }

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz) { registerClass(clazz, clazz.getName()); }

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz, String alias) { aliases.put(alias, clazz); }

    /**
     * Ignores the SerializableAs and DelegateDeserialization annotations that Bukkit's getAlias
     * reads; the alias comes only from registrations, else the class name.
     */
    public static String getAlias(Class<? extends ConfigurationSerializable> clazz) {
        for (Map.Entry<String, Class<? extends ConfigurationSerializable>> e : aliases.entrySet()) {
            if (e.getValue() == clazz) return e.getKey();
        }
        return clazz.getName();
    }

    public static Class<? extends ConfigurationSerializable> getClassByAlias(String alias) {
        Class<? extends ConfigurationSerializable> clazz = aliases.get(alias);
        if (clazz != null) return clazz;
        try {
            return Class.forName(alias).asSubclass(ConfigurationSerializable.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    // Calls the class's static deserialize(Map) or valueOf(Map), else its Map constructor, as Bukkit does.
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object alias = args.get(SERIALIZED_TYPE_KEY);
        Class<? extends ConfigurationSerializable> clazz = alias == null ? null : getClassByAlias(alias.toString());
        if (clazz == null) throw new IllegalArgumentException("Specified class does not exist ('" + alias + "')");
        try {
            for (String name : new String[] {"deserialize", "valueOf"}) {
                try {
                    Method m = clazz.getDeclaredMethod(name, Map.class);
                    // A null result is returned as it is, where Bukkit logs it and tries the next
                    // way; a failing call throws below instead of being logged.
                    if (java.lang.reflect.Modifier.isStatic(m.getModifiers())) return (ConfigurationSerializable) m.invoke(null, args);
                } catch (NoSuchMethodException ignored) {
                    // try the next way
                }
            }
            return clazz.getConstructor(Map.class).newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not deserialize " + alias, e);
        }
    }
}
