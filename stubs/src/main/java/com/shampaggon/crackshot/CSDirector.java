// Stand-in for CrackShot's plugin class com.shampaggon.crackshot.CSDirector (called members only).
package com.shampaggon.crackshot;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import standin.Out;

public class CSDirector extends JavaPlugin {

    /** Fires one shot of the weapon as the player; the stand-in has no projectiles to launch, so the shot is printed. */
    public void fireProjectile(Player player, String parentNode, boolean leftClick) {
        Out.println("CONSOLE", "[" + getName() + "] " + player.getName() + " fired " + parentNode
                + (leftClick ? " (left click)." : " (right click)."));
    }
}
