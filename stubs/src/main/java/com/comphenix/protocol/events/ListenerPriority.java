// Stand-in for ProtocolLib's com.comphenix.protocol.events.ListenerPriority: the order listeners see a packet in.
package com.comphenix.protocol.events;

public enum ListenerPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
