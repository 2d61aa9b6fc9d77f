// Stand-in for Bukkit's org.bukkit.World (called members only).
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.Metadatable;

public interface World extends Metadatable {
    String getName();

    UUID getUID();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    List<Entity> getEntities();

    List<Player> getPlayers();

    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls);

    Item dropItem(Location location, ItemStack item);

    <T> void playEffect(Location location, Effect effect, T data);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, String sound, float volume, float pitch);

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);

    void playSound(Location location, String sound, SoundCategory category, float volume, float pitch);

    void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra);

    <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);
}
