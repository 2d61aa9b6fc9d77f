// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.PlayerConnection: a player's connection. What the client sends
// passes the handlers plugins inject into it (ProtocolLib's) before the server handles it; what it is sent is printed.
package net.minecraft.server.v1_8_R2;

import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

import org.bukkit.entity.Player;

import standin.Out;

public class PlayerConnection {
    public final EntityPlayer player;

    public PlayerConnection(EntityPlayer player) { this.player = player; }

    public void sendPacket(Packet packet) {
        if (packet instanceof PacketPlayOutChat) Out.println(player.getName(), ((PacketPlayOutChat) packet).shown());
    }

    // a plugin channel message; MC|ItemName is the name typed in an open anvil
    public void a(PacketPlayInCustomPayload packet) {
        for (BiConsumer<Player, Object> handler : player.world.getServer().inbound) handler.accept(player.getBukkitEntity(), packet);
        if ("MC|ItemName".equals(packet.a()) && player.activeContainer instanceof ContainerAnvil) {
            ((ContainerAnvil) player.activeContainer).a(new String(packet.b().a(), StandardCharsets.UTF_8));
        }
    }
}
