// Stand-in for Bukkit's org.bukkit.event.player.PlayerChatTabCompleteEvent.
package org.bukkit.event.player;

import java.util.Collection;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerChatTabCompleteEvent extends PlayerEvent {
    private final String message;
    private final String lastToken;
    private final Collection<String> completions;

    /**
     * Unlike Bukkit, which throws IllegalArgumentException for a null message or completions, this
     * stub checks neither.
     */
    public PlayerChatTabCompleteEvent(Player who, String message, Collection<String> completions) {
        super(who);
        this.message = message;
        int i = message.lastIndexOf(' ');
        this.lastToken = i < 0 ? message : message.substring(i + 1);
        this.completions = completions;
    }

    public String getChatMessage() { return message; }

    public String getLastToken() { return lastToken; }

    public Collection<String> getTabCompletions() { return completions; }

    private static final HandlerList handlers = new HandlerList();

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
