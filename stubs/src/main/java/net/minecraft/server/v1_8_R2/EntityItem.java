// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.EntityItem: a dropped stack that falls and lands.
package net.minecraft.server.v1_8_R2;

/**
 * A dropped stack that falls, slows and expires.
 */
public class EntityItem extends Entity {
    private ItemStack item;
    public int pickupDelay, age;

    public EntityItem(World world) {
        super(world);
        setSize(0.25F, 0.25F);
    }

    public EntityItem(World world, double x, double y, double z, ItemStack item) {
        this(world);
        setPosition(x, y, z);
        this.item = item;
    }

    public ItemStack getItemStack() { return item; }

    public void setItemStack(ItemStack item) { this.item = item; }

    @Override
    public void t_() {
        super.t_();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        motY -= 0.04D;
        move(motX, motY, motZ);
        float friction = onGround ? world.getType(new BlockPosition(locX, getBoundingBox().b - 1.0D, locZ)).getBlock().frictionFactor * 0.98F : 0.98F;
        motX *= friction;
        motY *= 0.98D;
        motZ *= friction;
        if (onGround) motY *= -0.5D;
        if (++age >= 6000) die();
    }

    @Override
    public void b(NBTTagCompound nbt) {
        // Minecraft also saves Health, Thrower and Owner; only these are kept here.
        nbt.setShort("Age", (short) age);
        nbt.setShort("PickupDelay", (short) pickupDelay);
        if (item != null) nbt.set("Item", item.save(new NBTTagCompound()));
    }

    @Override
    public void a(NBTTagCompound nbt) {
        age = nbt.getShort("Age");
        pickupDelay = nbt.getShort("PickupDelay");
        item = ItemStack.createStack(nbt.getCompound("Item"));
        if (item == null) die();
    }
}
