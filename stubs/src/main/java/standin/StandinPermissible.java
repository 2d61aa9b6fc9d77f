// Permissions of one command sender: op flag + explicitly set permissions, else plugin.yml defaults (as Bukkit's PermissibleBase).
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Bukkit;
import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public class StandinPermissible implements Permissible {
    private volatile boolean op;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();

    public boolean isOp() { return op; }

    public void setOp(boolean value) { op = value; }

    public void setPermission(String name, boolean value) { permissions.put(name.toLowerCase(Locale.ENGLISH), value); }

    public void unsetPermission(String name) { permissions.remove(name.toLowerCase(Locale.ENGLISH)); }

    public boolean isPermissionSet(String name) { return permissions.containsKey(name.toLowerCase(Locale.ENGLISH)); }

    /**
     * The attachment is not kept, and its value never reaches the permissions map that
     * hasPermission reads, unlike Bukkit's PermissibleBase, where an attachment's permissions take
     * effect.
     */
    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
        PermissionAttachment attachment = new PermissionAttachment(plugin, this);
        attachment.setPermission(name, value);
        return attachment;
    }

    public boolean hasPermission(String name) {
        String key = name.toLowerCase(Locale.ENGLISH);
        Boolean set = permissions.get(key);
        if (set != null) return set;
        Boolean def = Bukkit.getServer() != null && Bukkit.getPluginManager() instanceof StandinPluginManager
                ? ((StandinPluginManager) Bukkit.getPluginManager()).getPermissionDefault(key, isOp()) : null;
        return def != null ? def : isOp();
    }
}
