// Stand-in for CraftBukkit's org.bukkit.craftbukkit.v1_8_R2.entity.CraftPlayer: messages print as "NAME> text"; chat, commands, levels.
package org.bukkit.craftbukkit.v1_8_R2.entity;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.server.v1_8_R2.EntityPlayer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_8_R2.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

import standin.Out;

public class CraftPlayer extends CraftHumanEntity implements Player {
    private String displayName;

    public CraftPlayer(CraftServer server, EntityPlayer entity) {
        super(server, entity);
        displayName = entity.getName();
    }

    @Override
    public EntityPlayer getHandle() { return (EntityPlayer) entity; }

    @Override
    public void sendMessage(String message) {
        // Prints each line tagged with the player's name instead of sending chat packets to a
        // client.
        for (String line : message.split("\n")) Out.println(getName(), line);
    }

    public String getDisplayName() { return displayName; }

    public void setDisplayName(String name) { displayName = name == null ? getName() : name; }

    public boolean isSneaking() { return getHandle().isSneaking(); }

    public void setSneaking(boolean sneak) { getHandle().setSneaking(sneak); }

    public boolean isSprinting() { return getHandle().isSprinting(); }

    public void setSprinting(boolean sprinting) { getHandle().setSprinting(sprinting); }

    public int getLevel() { return getHandle().expLevel; }

    public void setLevel(int level) { getHandle().expLevel = level; }

    public void giveExpLevels(int amount) { getHandle().levelDown(amount); }

    // as the player typing: "/..." runs a command, else AsyncPlayerChatEvent (on the server thread) and the chat line to the recipients
    public void chat(String msg) {
        if (msg.startsWith("/")) {
            // Dispatches directly, with no PlayerCommandPreprocessEvent, which CraftBukkit fires
            // for a typed "/" command.
            performCommand(msg.substring(1));
            return;
        }
        Set<Player> recipients = new LinkedHashSet<Player>(server.getOnlinePlayers());
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(false, this, msg, recipients);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        String line = String.format(event.getFormat(), getDisplayName(), event.getMessage());
        server.getConsoleSender().sendMessage(line);
        for (Player p : event.getRecipients()) p.sendMessage(line);
    }

    public boolean performCommand(String command) { return server.dispatchCommand(this, command); }

    @Override
    public boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause) {
        if (entity.passenger != null || entity.dead) return false;
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), location, cause);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        // Any open inventory stays open here; CraftBukkit closes a foreign one before teleporting.
        entity.mount(null);
        moveTo(event.getTo());
        return true;
    }

    public boolean isOnline() { return server.getPlayerExact(getName()) == this; }

    public Player getPlayer() { return this; }

    @Override
    public void setOp(boolean value) {
        super.setOp(value);
        server.setOp(getName(), value);
    }
}
