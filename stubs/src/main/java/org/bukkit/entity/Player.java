// Stand-in for Bukkit's org.bukkit.entity.Player (called members only).
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {
    String getDisplayName();

    boolean isSneaking();

    void setSneaking(boolean sneak);

    int getLevel();

    void setLevel(int level);

    void giveExpLevels(int amount);

    void chat(String msg);

    boolean performCommand(String command);
}
