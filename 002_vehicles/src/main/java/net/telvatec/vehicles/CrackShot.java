package net.telvatec.vehicles;

import com.shampaggon.crackshot.CSUtility;

import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Hooks CrackShot so vehicle seats can fire its weapons
 */

public class CrackShot {

    private final CSUtility utility = new CSUtility();

    public ItemStack loadGun(String name) {
        return utility.generateWeapon(name);
    }

    /**
     * Fires the gun as the player: the gun is held (and the player sneaks if the seat says so) while CrackShot fires it.
     */
    @SuppressWarnings("deprecation")
    public void doShoot(PlayerInteractEvent event, Gun gun) {
        Player player = event.getPlayer();
        ItemStack hand = player.getItemInHand();
        boolean sneaking = player.isSneaking();
        boolean leftClick = event.getAction() == Action.LEFT_CLICK_AIR;

        player.setItemInHand(gun.item);
        player.setSneaking(sneaking || gun.sneak);
        try {
            utility.getHandle().fireProjectile(player, gun.name, leftClick);
        } finally {
            player.setSneaking(sneaking);
            player.setItemInHand(hand);
        }
    }

    public static class Gun {
        public String name;
        public ItemStack item;
        public boolean infinite;
        public boolean sneak;
    }
}
