// Stand-in for CraftBukkit's org.bukkit.craftbukkit.v1_8_R2.entity.CraftHumanEntity: inventory, open containers, game mode, permissions.
package org.bukkit.craftbukkit.v1_8_R2.entity;

import net.minecraft.server.v1_8_R2.Container;
import net.minecraft.server.v1_8_R2.EntityHuman;
import net.minecraft.server.v1_8_R2.EntityPlayer;

import org.bukkit.GameMode;
import org.bukkit.craftbukkit.v1_8_R2.CraftServer;
import org.bukkit.craftbukkit.v1_8_R2.event.CraftEventFactory;
import org.bukkit.craftbukkit.v1_8_R2.inventory.CraftContainer;
import org.bukkit.craftbukkit.v1_8_R2.inventory.CraftInventoryPlayer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

import standin.Out;
import standin.StandinPermissible;

public class CraftHumanEntity extends CraftLivingEntity implements HumanEntity {
    private final CraftInventoryPlayer inventory = new CraftInventoryPlayer(this);
    protected final StandinPermissible perm = new StandinPermissible();
    private GameMode mode = GameMode.SURVIVAL;

    public CraftHumanEntity(CraftServer server, EntityHuman entity) { super(server, entity); }

    @Override
    public EntityHuman getHandle() { return (EntityHuman) entity; }

    @Override
    public EntityType getType() { return EntityType.PLAYER; }

    @Override
    public String getName() { return getHandle().getName(); }

    public CraftInventoryPlayer getInventory() { return inventory; }

    public ItemStack getItemInHand() { return inventory.getItemInHand(); }

    public void setItemInHand(ItemStack item) { inventory.setItemInHand(item); }

    @Override
    public ItemStack getEquipmentItem(int slot) { return slot == 0 ? getItemInHand() : inventory.getArmor(slot - 1); }

    @Override
    public void setEquipmentItem(int slot, ItemStack item) {
        if (slot == 0) setItemInHand(item);
        else inventory.setArmor(slot - 1, item);
    }

    public InventoryView getOpenInventory() { return getHandle().activeContainer.getBukkitView(); }

    public InventoryView openInventory(Inventory inv) {
        if (!(getHandle() instanceof EntityPlayer)) return null;
        EntityPlayer player = (EntityPlayer) getHandle();
        if (player.activeContainer != player.defaultContainer) player.closeInventory();
        Container container = CraftEventFactory.callInventoryOpenEvent(player, new CraftContainer(player, inv));
        if (container == null) return null;
        player.activeContainer = container;
        container.addSlotListener(player);
        container.checkReachable = false;
        // Where CraftBukkit would send the client a packet to open the window, this stub passes
        // the inventory to Out instead.
        Out.inventory(getName(), inv);
        return container.getBukkitView();
    }

    public void closeInventory() { getHandle().closeInventory(); }

    public GameMode getGameMode() { return mode; }

    public void setGameMode(GameMode mode) {
        if (mode == null) throw new IllegalArgumentException("Mode cannot be null");
        this.mode = mode;
        getHandle().abilities.canInstantlyBuild = mode == GameMode.CREATIVE;
        getHandle().abilities.isInvulnerable = getHandle().abilities.canFly = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        getHandle().abilities.mayBuild = mode == GameMode.SURVIVAL || mode == GameMode.CREATIVE;
    }

    @Override
    public boolean isPermissionSet(String name) { return perm.isPermissionSet(name); }

    @Override
    public boolean hasPermission(String name) { return perm.hasPermission(name); }

    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) { return perm.addAttachment(plugin, name, value); }

    public StandinPermissible permissions() { return perm; }

    @Override
    public boolean isOp() { return perm.isOp(); }

    @Override
    public void setOp(boolean value) { perm.setOp(value); }
}
