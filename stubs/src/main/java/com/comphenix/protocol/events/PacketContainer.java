// Stand-in for ProtocolLib's com.comphenix.protocol.events.PacketContainer: a Minecraft packet and access to its fields.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;

public class PacketContainer {
    private final PacketType type;
    private final Object handle;

    public PacketContainer(PacketType type, Object handle) {
        this.type = type;
        this.handle = handle;
    }

    public PacketType getType() { return type; }

    public Object getHandle() { return handle; }

    // the packet's String fields, in the order the class declares them
    public StructureModifier<String> getStrings() { return new StructureModifier<>(handle, String.class); }
}
