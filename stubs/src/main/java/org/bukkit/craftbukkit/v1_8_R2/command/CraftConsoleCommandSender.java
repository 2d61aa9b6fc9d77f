// Stand-in for CraftBukkit's org.bukkit.craftbukkit.v1_8_R2.command.CraftConsoleCommandSender: messages print as "CONSOLE> text".
package org.bukkit.craftbukkit.v1_8_R2.command;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

import standin.Out;
import standin.StandinPermissible;

public class CraftConsoleCommandSender extends StandinPermissible implements ConsoleCommandSender {
    private final Server server;

    public CraftConsoleCommandSender(Server server) {
        this.server = server;
        setOp(true);
    }

    public void sendMessage(String message) {
        for (String line : message.split("\n")) Out.println("CONSOLE", line);
    }

    public void sendMessage(String[] messages) {
        for (String m : messages) sendMessage(m);
    }

    public Server getServer() { return server; }

    public String getName() { return "CONSOLE"; }

    @Override
    public void setOp(boolean value) {
        // Only false throws here; CraftBukkit's console throws for true as well.
        if (!value) throw new UnsupportedOperationException("Cannot change operator status of server console");
        super.setOp(true);
    }
}
