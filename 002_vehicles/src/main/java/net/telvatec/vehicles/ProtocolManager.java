/*
 * Registers a ProtocolLib listener on client custom-payload packets. Those whose first string is
 * the anvil item-name channel are forwarded to the NMS manager's anvil handler.
 */
package net.telvatec.vehicles;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

public class ProtocolManager {

	private com.comphenix.protocol.ProtocolManager protocolManager;
	
	public ProtocolManager() {
		protocolManager = ProtocolLibrary.getProtocolManager();
		
		// MONITOR priority observes packets after other listeners; any exception from an
		// unexpected packet layout is logged instead of propagating.
		protocolManager.addPacketListener(new PacketAdapter(Main.instance, ListenerPriority.MONITOR, PacketType.Play.Client.CUSTOM_PAYLOAD) {
			
			public void onPacketReceiving(PacketEvent event) {
				try {
					if ("MC|ItemName".equals(event.getPacket().getStrings().read(0))) {
						Main.nms.handleAnvilPacket(event.getPlayer(), event.getPacket().getHandle());
					}
				} catch (Exception e) {
					Main.error("Unexpected packet structure for " + event.getPacket() + ": " + e.getMessage());
				}
			}
		});
	}
}
