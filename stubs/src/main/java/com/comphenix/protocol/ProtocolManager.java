// Stand-in for ProtocolLib's com.comphenix.protocol.ProtocolManager (called members only).
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketListener;

public interface ProtocolManager {
    void addPacketListener(PacketListener listener);
}
