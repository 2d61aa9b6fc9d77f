// Stand-in for CraftBukkit's org.bukkit.craftbukkit.v1_8_R2.event.CraftEventFactory: fires the Bukkit events NMS code raises.
package org.bukkit.craftbukkit.v1_8_R2.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.v1_8_R2.Container;
import net.minecraft.server.v1_8_R2.DamageSource;
import net.minecraft.server.v1_8_R2.Entity;
import net.minecraft.server.v1_8_R2.EntityItem;
import net.minecraft.server.v1_8_R2.EntityLiving;
import net.minecraft.server.v1_8_R2.EntityPlayer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_8_R2.entity.CraftPlayer;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.ItemStack;

/**
 * A death event built here carries no dropped experience, unlike CraftBukkit, which passes the
 * victim's experience reward to the event and stores the event's value back on the victim.
 */
public class CraftEventFactory {
    public static EntityDeathEvent callEntityDeathEvent(EntityLiving victim, List<ItemStack> drops) {
        EntityDeathEvent event = new EntityDeathEvent((LivingEntity) victim.getBukkitEntity(), drops);
        Bukkit.getPluginManager().callEvent(event);
        dropAll(victim, event.getDrops());
        return event;
    }

    /**
     * This stub gathers the drops from the player's inventory itself, fixes dropped experience at
     * 0, clears the inventory and sends any non-empty death message to the console and every
     * online player; CraftBukkit's method takes its drops from the caller.
     */
    public static PlayerDeathEvent callPlayerDeathEvent(EntityPlayer victim, String message) {
        CraftPlayer player = victim.getBukkitEntity();
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : player.getInventory().getContents()) if (item != null) drops.add(item);
        PlayerDeathEvent event = new PlayerDeathEvent(player, drops, 0, message);
        Bukkit.getPluginManager().callEvent(event);
        player.getInventory().clear();
        dropAll(victim, event.getDrops());
        if (event.getDeathMessage() != null && !event.getDeathMessage().isEmpty()) {
            Bukkit.getConsoleSender().sendMessage(event.getDeathMessage());
            for (Player p : Bukkit.getOnlinePlayers()) p.sendMessage(event.getDeathMessage());
        }
        return event;
    }

    private static void dropAll(Entity victim, List<ItemStack> drops) {
        Location at = victim.getBukkitEntity().getLocation();
        for (ItemStack item : drops) if (item != null && item.getType() != Material.AIR && item.getAmount() > 0) victim.world.getWorld().dropItemNaturally(at, item);
    }

    // the damage after EntityDamageEvent, null when cancelled
    public static Float handleEntityDamageEvent(Entity damagee, DamageSource source, float damage) {
        // Only these damage source ids get their own cause, and every other source, fire and lava
        // included, becomes CUSTOM; CraftBukkit maps many more sources and builds the event with
        // damage modifiers.
        DamageCause cause;
        switch (source.p()) {
        case "fall": cause = DamageCause.FALL; break;
        case "inWall": cause = DamageCause.SUFFOCATION; break;
        case "outOfWorld": cause = DamageCause.VOID; break;
        case "player": case "mob": cause = DamageCause.ENTITY_ATTACK; break;
        case "arrow": case "thrown": cause = DamageCause.PROJECTILE; break;
        default: cause = DamageCause.CUSTOM;
        }
        EntityDamageEvent event = new EntityDamageEvent(damagee.getBukkitEntity(), cause, damage);
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled() ? null : (float) event.getDamage();
    }

    public static boolean callCreatureSpawnEvent(EntityLiving entity, CreatureSpawnEvent.SpawnReason reason) {
        CreatureSpawnEvent event = new CreatureSpawnEvent((LivingEntity) entity.getBukkitEntity(), reason);
        Bukkit.getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    // the container, or null when InventoryOpenEvent was cancelled; an open container closes first
    public static Container callInventoryOpenEvent(EntityPlayer player, Container container) {
        if (player.activeContainer != player.defaultContainer) player.closeInventory();
        InventoryOpenEvent event = new InventoryOpenEvent(container.getBukkitView());
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled() ? null : container;
    }

    public static boolean callPlayerDropItemEvent(EntityPlayer player, EntityItem item) {
        PlayerDropItemEvent event = new PlayerDropItemEvent(player.getBukkitEntity(), (Item) item.getBukkitEntity());
        Bukkit.getPluginManager().callEvent(event);
        return !event.isCancelled();
    }
}
