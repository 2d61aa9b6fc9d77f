// Stand-in for the ProtocolLib plugin (com.comphenix.protocol.ProtocolLib) and its ProtocolManager: what a player's client
// sends reaches, through the handler it injects into the connections, the listeners registered for that packet type.
package com.comphenix.protocol;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;

import org.bukkit.craftbukkit.v1_8_R2.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class ProtocolLib extends JavaPlugin implements ProtocolManager {
    private final List<PacketListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void onLoad() { ProtocolLibrary.manager = this; }

    @Override
    public void onEnable() { ((CraftServer) getServer()).inbound.add(this::receive); }

    public void addPacketListener(PacketListener listener) { listeners.add(listener); }

    // listeners of the packet's type, lowest priority first
    private void receive(Player player, Object packet) {
        List<PacketListener> ordered = new ArrayList<>(listeners);
        ordered.sort(Comparator.comparing(listener -> listener.getReceivingWhitelist().getPriority()));
        for (PacketListener listener : ordered) {
            for (PacketType type : listener.getReceivingWhitelist().getTypes()) {
                if (type.isTypeOf(packet)) listener.onPacketReceiving(new PacketEvent(new PacketContainer(type, packet), player));
            }
        }
    }
}
