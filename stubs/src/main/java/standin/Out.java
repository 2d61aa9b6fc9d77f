// The stand-in server's output: every line a player or the console receives, as "who> text" without colours.
package standin;

import java.io.PrintStream;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.ChatColor;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class Out {
    public static volatile PrintStream stream = System.out;

    private Out() {}

    public static synchronized void println(String who, String text) {
        stream.println(who + "> " + ChatColor.stripColor(text));
    }

    // A player's screen: an inventory's title, then each non-empty slot (number, material:data x amount, name, lore).
    public static synchronized void inventory(String who, Inventory inventory) {
        println(who, "[" + (inventory.getTitle() == null ? inventory.getType() : inventory.getTitle()) + "]");
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item == null || item.getAmount() <= 0) continue;
            String meta = !item.hasItemMeta() ? "" : (item.getItemMeta().hasDisplayName() ? " '" + item.getItemMeta().getDisplayName() + "'" : "")
                    + (item.getItemMeta().hasLore() ? " " + String.join(" | ", item.getItemMeta().getLore()) : "");
            println(who, "  " + i + ": " + item.getType() + ":" + item.getDurability() + " x" + item.getAmount() + meta);
        }
    }

    // A logger printing "CONSOLE> [name] text" (no "[name] " when name is null); WARNING/SEVERE come before the text.
    public static Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.ALL);
        final String prefix = name == null ? "" : "[" + name + "] ";
        final Formatter formatter = new Formatter() {
            @Override
            public String format(LogRecord record) { return formatMessage(record); }
        };
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Records below INFO (FINE, CONFIG and finer) are dropped here even though the
                // logger's level is ALL, so Logger.isLoggable still reports them as loggable while
                // nothing is printed.
                if (record.getLevel().intValue() < Level.INFO.intValue()) return;
                String level = record.getLevel() == Level.WARNING || record.getLevel() == Level.SEVERE ? record.getLevel().getName() + ": " : "";
                synchronized (Out.class) {
                    println("CONSOLE", prefix + level + formatter.format(record));
                    if (record.getThrown() != null) {
                        java.io.StringWriter trace = new java.io.StringWriter();
                        record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                        for (String line : trace.toString().split("\r?\n")) println("CONSOLE", line);
                    }
                }
            }

            @Override
            public void flush() { stream.flush(); }

            @Override
            public void close() {}
        });
        return logger;
    }
}
