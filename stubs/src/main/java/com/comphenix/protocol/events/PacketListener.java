// Stand-in for ProtocolLib's com.comphenix.protocol.events.PacketListener (the members the stand-in's manager calls).
package com.comphenix.protocol.events;

public interface PacketListener {
    void onPacketReceiving(PacketEvent event);

    ListeningWhitelist getReceivingWhitelist();
}
