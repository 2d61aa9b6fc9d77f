// Stand-in for ProtocolLib's com.comphenix.protocol.events.PacketAdapter: a listener of the given packet types.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import org.bukkit.plugin.Plugin;

public abstract class PacketAdapter implements PacketListener {
    protected Plugin plugin;
    private final ListeningWhitelist receivingWhitelist;

    public PacketAdapter(Plugin plugin, ListenerPriority listenerPriority, PacketType... types) {
        this.plugin = plugin;
        this.receivingWhitelist = new ListeningWhitelist(listenerPriority, types);
    }

    /**
     * Empty here, so unoverridden adapters ignore packets; ProtocolLib's own default throws
     * IllegalStateException.
     */
    public void onPacketReceiving(PacketEvent event) {}

    public ListeningWhitelist getReceivingWhitelist() { return receivingWhitelist; }
}
