// Stand-in for ProtocolLib's com.comphenix.protocol.events.ListeningWhitelist: the packet types a listener gets, and when.
package com.comphenix.protocol.events;

import java.util.Arrays;
import java.util.Collection;

import com.comphenix.protocol.PacketType;

public class ListeningWhitelist {
    private final ListenerPriority priority;
    private final Collection<PacketType> types;

    public ListeningWhitelist(ListenerPriority priority, PacketType... types) {
        this.priority = priority;
        this.types = Arrays.asList(types);
    }

    public ListenerPriority getPriority() { return priority; }

    public Collection<PacketType> getTypes() { return types; }
}
