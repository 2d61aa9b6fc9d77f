// Stand-in base for compile-only CraftWorlds: every method of org.bukkit.World, throwing.
package standin.inert;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

/**
 * Every method throws UnsupportedOperationException rather than acting on a world as CraftWorld
 * does, so any block, entity, metadata, sound or particle call fails at runtime.
 */
public abstract class InertWorld {
    private static UnsupportedOperationException no() { return new UnsupportedOperationException("compile-only stand-in"); }

    public Item dropItem(Location a, ItemStack b) { throw no(); }
    public Block getBlockAt(Location a) { throw no(); }
    public Block getBlockAt(int a, int b, int c) { throw no(); }
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> a) { throw no(); }
    public List<Entity> getEntities() { throw no(); }
    public List<MetadataValue> getMetadata(String a) { throw no(); }
    public String getName() { throw no(); }
    public List<Player> getPlayers() { throw no(); }
    public UUID getUID() { throw no(); }
    public boolean hasMetadata(String a) { throw no(); }
    public <T> void playEffect(Location a, Effect b, T c) { throw no(); }
    public void playSound(Location a, String b, SoundCategory c, float d, float e) { throw no(); }
    public void playSound(Location a, String b, float c, float d) { throw no(); }
    public void playSound(Location a, Sound b, SoundCategory c, float d, float e) { throw no(); }
    public void playSound(Location a, Sound b, float c, float d) { throw no(); }
    public void removeMetadata(String a, Plugin b) { throw no(); }
    public void setMetadata(String a, MetadataValue b) { throw no(); }
    public <T> void spawnParticle(Particle a, double b, double c, double d, int e, double f, double g, double h, double i, T j) { throw no(); }
    public void spawnParticle(Particle a, double b, double c, double d, int e, double f, double g, double h, double i) { throw no(); }
}
