// Stand-in for ProtocolLib's com.comphenix.protocol.ProtocolLibrary: the installed ProtocolLib's manager.
package com.comphenix.protocol;

public class ProtocolLibrary {
    static ProtocolManager manager;

    public static ProtocolManager getProtocolManager() { return manager; }
}
