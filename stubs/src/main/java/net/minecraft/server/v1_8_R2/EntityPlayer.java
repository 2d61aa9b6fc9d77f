// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.EntityPlayer: a connected player; its client's input comes from the start's lines.
package net.minecraft.server.v1_8_R2;

import java.util.UUID;

import org.bukkit.craftbukkit.v1_8_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_8_R2.event.CraftEventFactory;
import org.bukkit.craftbukkit.v1_8_R2.inventory.CraftContainer;

import standin.Out;

public class EntityPlayer extends EntityHuman implements ICrafting {
    public final PlayerConnection playerConnection = new PlayerConnection(this);
    private int containerCounter, inputTicks, jumpTicks;

    public EntityPlayer(World world, UUID id, String name) {
        super(world, id, name);
        activeContainer = defaultContainer = new CraftContainer(this, null);
    }

    @Override
    public CraftPlayer getBukkitEntity() { return (CraftPlayer) super.getBukkitEntity(); }

    // steering input as the client sends it: strafe, forward, jump; held for some ticks
    public void setInput(float strafe, float forward, int ticks) {
        aZ = strafe;
        ba = forward;
        inputTicks = ticks;
    }

    public void jump() {
        aY = true;
        jumpTicks = 1;
    }

    // players move by their client, not by physics: only timers run here
    @Override
    public void t_() {
        K();
        if (inputTicks > 0 && --inputTicks == 0) aZ = ba = 0.0F;
        if (jumpTicks > 0 && --jumpTicks == 0) aY = false;
        activeContainer.b();
        if (activeContainer != defaultContainer && !activeContainer.a(this)) closeInventory();
    }

    @Override
    public void openTileEntity(ITileEntityContainer tile) {
        Container container = CraftEventFactory.callInventoryOpenEvent(this, tile.createContainer(inventory, this));
        if (container == null) return;
        activeContainer = container;
        container.windowId = ++containerCounter;
        container.addSlotListener(this);
        Out.inventory(getName(), container.getBukkitView().getTopInventory());
    }

    @Override
    protected boolean dropEvent(EntityItem item) { return CraftEventFactory.callPlayerDropItemEvent(this, item); }

    @Override
    public void die(DamageSource source) {
        CraftEventFactory.callPlayerDeathEvent(this, getName() + " died");
        setHealth(getMaxHealth());
        deathTicks = 0;
        fireTicks = 0;
        fallDistance = 0.0F;
    }

    @Override
    public void die() {}

    // what the client is sent: nothing is sent in the stand-in
    public void a(Container container, int slot, ItemStack item) {}

    public void setContainerData(Container container, int key, int value) {}
}
