// Stand-in for CraftBukkit's org.bukkit.craftbukkit.v1_8_R2.command.CraftBlockCommandSender: a command block (messages go to the console as "@").
package org.bukkit.craftbukkit.v1_8_R2.command;

import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.BlockCommandSender;

import standin.Out;
import standin.StandinPermissible;

public class CraftBlockCommandSender extends StandinPermissible implements BlockCommandSender {
    private final Block block;

    public CraftBlockCommandSender(Block block) {
        this.block = block;
        setOp(true);
    }

    public Block getBlock() { return block; }

    /**
     * Prints each line to the console tagged "@", whereas CraftBukkit's block sender drops
     * messages.
     */
    public void sendMessage(String message) {
        for (String line : message.split("\n")) Out.println("@", line);
    }

    public void sendMessage(String[] messages) {
        for (String m : messages) sendMessage(m);
    }

    public Server getServer() { return org.bukkit.Bukkit.getServer(); }

    public String getName() { return "@"; }
}
