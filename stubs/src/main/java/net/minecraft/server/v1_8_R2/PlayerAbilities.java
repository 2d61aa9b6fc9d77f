// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.PlayerAbilities (set from the game mode).
package net.minecraft.server.v1_8_R2;

public class PlayerAbilities {
    public boolean isInvulnerable, isFlying, canFly, canInstantlyBuild, mayBuild = true;
}
