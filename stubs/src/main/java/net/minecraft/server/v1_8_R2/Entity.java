// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.Entity (with CraftBukkit's fields): position, motion, collisions, riding, NBT.
package net.minecraft.server.v1_8_R2;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_8_R2.entity.CraftEntity;
import org.spigotmc.event.entity.EntityDismountEvent;

public abstract class Entity {
    private static int entityCount;
    private final int id = ++entityCount;
    protected UUID uniqueID = UUID.randomUUID();
    protected CraftEntity bukkitEntity;
    public World world;
    public double lastX, lastY, lastZ, locX, locY, locZ, motX, motY, motZ;
    public float yaw, pitch, lastYaw, lastPitch;
    public float width = 0.6F, length = 1.8F;
    // step height
    public float S;
    public float fallDistance;
    public boolean onGround, positionChanged, dead, valid, invulnerable;
    public int ticksLived, noDamageTicks, fireTicks, airTicks = 300;
    public Entity passenger, vehicle;
    protected Random random = new Random();
    private AxisAlignedBB boundingBox;
    private boolean sprinting, sneaking, invisible, customNameVisible;
    private String customName = "";

    public Entity(World world) {
        this.world = world;
        setPosition(0.0D, 0.0D, 0.0D);
    }

    public int getId() { return id; }

    public UUID getUniqueID() { return uniqueID; }

    public World getWorld() { return world; }

    public CraftEntity getBukkitEntity() {
        if (bukkitEntity == null) bukkitEntity = CraftEntity.getEntity(world.getServer(), this);
        return bukkitEntity;
    }

    /**
     * Recentres the box on the current position even when the size is unchanged, while Minecraft
     * keeps the box's low corner and only acts when the size differs.
     */
    protected void setSize(float width, float length) {
        this.width = width;
        this.length = length;
        setPosition(locX, locY, locZ);
    }

    public AxisAlignedBB getBoundingBox() { return boundingBox; }

    public void a(AxisAlignedBB box) { boundingBox = box; }

    public void setPosition(double x, double y, double z) {
        locX = x;
        locY = y;
        locZ = z;
        boundingBox = new AxisAlignedBB(x - width / 2.0F, y, z - width / 2.0F, x + width / 2.0F, y + length, z + width / 2.0F);
    }

    public void setYawPitch(float yaw, float pitch) {
        this.yaw = yaw % 360.0F;
        this.pitch = pitch % 360.0F;
    }

    public void setPositionRotation(double x, double y, double z, float yaw, float pitch) {
        lastX = x;
        lastY = y;
        lastZ = z;
        lastYaw = this.yaw = yaw;
        lastPitch = this.pitch = pitch;
        setPosition(x, y, z);
    }

    public double getHeadHeight() { return length * 0.85F; }

    // tick
    public void t_() { K(); }

    // base tick
    public void K() {
        lastX = locX;
        lastY = locY;
        lastZ = locZ;
        lastYaw = yaw;
        lastPitch = pitch;
        if (fireTicks > 0) fireTicks--;
        if (locY < -64.0D) die();
    }

    // tick while riding
    public void ak() {
        if (vehicle.dead) {
            vehicle = null;
            return;
        }
        motX = motY = motZ = 0.0D;
        t_();
        if (vehicle != null) vehicle.al();
    }

    // places the passenger on this
    public void al() {
        if (passenger != null) passenger.setPosition(locX, locY + an() + passenger.am(), locZ);
    }

    // passenger's height above this
    public double an() { return length * 0.75D; }

    // this entity's offset when riding
    public double am() { return 0.0D; }

    // moves by the given amounts, stopped by solid blocks, climbing up to S
    public void move(double dx, double dy, double dz) {
        double ox = dx, oy = dy, oz = dz;
        AxisAlignedBB start = boundingBox, box = start;
        List<AxisAlignedBB> cubes = world.getCubes(this, box.a(dx, dy, dz));
        for (AxisAlignedBB c : cubes) dy = c.b(box, dy);
        box = box.c(0.0D, dy, 0.0D);
        for (AxisAlignedBB c : cubes) dx = c.a(box, dx);
        box = box.c(dx, 0.0D, 0.0D);
        for (AxisAlignedBB c : cubes) dz = c.c(box, dz);
        box = box.c(0.0D, 0.0D, dz);
        boolean grounded = onGround || oy != dy && oy < 0.0D;
        if (S > 0.0F && grounded && (ox != dx || oz != dz)) {
            double sx = ox, sy = S, sz = oz;
            AxisAlignedBB step = start;
            List<AxisAlignedBB> around = world.getCubes(this, start.a(ox, S, oz));
            for (AxisAlignedBB c : around) sy = c.b(step, sy);
            step = step.c(0.0D, sy, 0.0D);
            for (AxisAlignedBB c : around) sx = c.a(step, sx);
            step = step.c(sx, 0.0D, 0.0D);
            for (AxisAlignedBB c : around) sz = c.c(step, sz);
            step = step.c(0.0D, 0.0D, sz);
            double down = -sy;
            for (AxisAlignedBB c : around) down = c.b(step, down);
            step = step.c(0.0D, down, 0.0D);
            if (sx * sx + sz * sz > dx * dx + dz * dz) {
                dx = sx;
                dy = sy + down;
                dz = sz;
                box = step;
            }
        }
        boundingBox = box;
        locX = (box.a + box.d) / 2.0D;
        locY = box.b;
        locZ = (box.c + box.f) / 2.0D;
        positionChanged = ox != dx || oz != dz;
        onGround = oy != dy && oy < 0.0D;
        if (ox != dx) motX = 0.0D;
        if (oz != dz) motZ = 0.0D;
        if (oy != dy) motY = 0.0D;
        if (onGround) {
            if (fallDistance > 0.0F) e(fallDistance, 1.0F);
            fallDistance = 0.0F;
        } else if (dy < 0.0D) fallDistance -= dy;
    }

    // fall landing
    public void e(float distance, float multiplier) {}

    // no block in the stand-in acts on entities touching it
    public void checkBlockCollisions() {}

    // accelerates along the heading: strafe, forward, amount
    public void a(float strafe, float forward, float amount) {
        float f = strafe * strafe + forward * forward;
        if (f < 1.0E-4F) return;
        f = Math.max(1.0F, (float) Math.sqrt(f));
        f = amount / f;
        float sin = MathHelper.sin(yaw * 0.017453292F), cos = MathHelper.cos(yaw * 0.017453292F);
        motX += strafe * f * cos - forward * f * sin;
        motZ += forward * f * cos + strafe * f * sin;
    }

    // adds velocity
    public void g(double x, double y, double z) {
        motX += x;
        motY += y;
        motZ += z;
    }

    // pushes this and the other apart
    public void collide(Entity entity) {
        if (entity.passenger == this || entity.vehicle == this) return;
        double dx = entity.locX - locX, dz = entity.locZ - locZ, d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d < 0.01D) return;
        d = Math.sqrt(d);
        dx /= d;
        dz /= d;
        double f = Math.min(1.0D, 1.0D / d) * 0.05D;
        if (passenger == null) g(-dx * f, 0.0D, -dz * f);
        if (entity.passenger == null) entity.g(dx * f, 0.0D, dz * f);
    }

    // whether the eyes are inside the material
    public boolean a(Material material) {
        double eyes = locY + getHeadHeight();
        BlockPosition pos = new BlockPosition(locX, eyes, locZ);
        IBlockData data = world.getType(pos);
        if (data.getBlock().getMaterial() != material) return false;
        float top = material.isLiquid() ? BlockFluids.b(data.get(BlockFluids.LEVEL)) - 0.11111111F : 0.0F;
        return eyes < pos.getY() + 1 - top;
    }

    public boolean isSprinting() { return sprinting; }

    public void setSprinting(boolean flag) { sprinting = flag; }

    public boolean isSneaking() { return sneaking; }

    public void setSneaking(boolean flag) { sneaking = flag; }

    public boolean isInvisible() { return invisible; }

    public void setInvisible(boolean flag) { invisible = flag; }

    public boolean hasCustomName() { return !customName.isEmpty(); }

    public String getCustomName() { return customName; }

    public void setCustomName(String name) { customName = name == null ? "" : name; }

    public boolean getCustomNameVisible() { return customNameVisible; }

    public void setCustomNameVisible(boolean flag) { customNameVisible = flag; }

    /**
     * Gives the raw type id, while Minecraft returns the translated "entity.<id>.name" text.
     */
    public String getName() {
        if (hasCustomName()) return customName;
        String type = EntityTypes.b(this);
        return type == null ? "generic" : type;
    }

    public void makeSound(String sound, float volume, float pitch) { world.makeSound(this, sound, volume, pitch); }

    public boolean isInvulnerable(DamageSource source) { return invulnerable && source != DamageSource.OUT_OF_WORLD; }

    public boolean damageEntity(DamageSource source, float amount) { return false; }

    public void die() { dead = true; }

    public boolean isAlive() { return !dead; }

    // the first passenger
    public Entity bt() { return passenger; }

    // this rides the entity; null dismounts
    public void mount(Entity entity) {
        if (entity == null) {
            if (vehicle != null) {
                Entity old = vehicle;
                Bukkit.getPluginManager().callEvent(new EntityDismountEvent(getBukkitEntity(), old.getBukkitEntity()));
                setPositionRotation(old.locX, old.getBoundingBox().b + old.length, old.locZ, yaw, pitch);
                old.passenger = null;
            }
            vehicle = null;
            return;
        }
        for (Entity e = entity; e != null; e = e.vehicle) if (e == this) return;
        if (vehicle != null) vehicle.passenger = null;
        if (entity.passenger != null) entity.passenger.vehicle = null;
        vehicle = entity;
        entity.passenger = this;
    }

    // saves with the type id unless ridden
    public boolean c(NBTTagCompound nbt) {
        String type = EntityTypes.b(this);
        if (dead || type == null || passenger != null) return false;
        nbt.setString("id", type);
        e(nbt);
        return true;
    }

    // saves with the type id
    public boolean d(NBTTagCompound nbt) {
        String type = EntityTypes.b(this);
        if (dead || type == null) return false;
        nbt.setString("id", type);
        e(nbt);
        return true;
    }

    private static NBTTagList list(double... values) {
        NBTTagList list = new NBTTagList();
        for (double v : values) list.add(new NBTTagNumber(v));
        return list;
    }

    // save
    public void e(NBTTagCompound nbt) {
        nbt.set("Pos", list(locX, locY, locZ));
        nbt.set("Motion", list(motX, motY, motZ));
        NBTTagList rotation = new NBTTagList();
        rotation.add(new NBTTagNumber(yaw));
        rotation.add(new NBTTagNumber(pitch));
        nbt.set("Rotation", rotation);
        nbt.setFloat("FallDistance", fallDistance);
        nbt.setShort("Fire", (short) fireTicks);
        nbt.setBoolean("OnGround", onGround);
        // Dimension is always 0 and no Air tag is written, while Minecraft saves the entity's own
        // dimension and air supply.
        nbt.setInt("Dimension", 0);
        nbt.setBoolean("Invulnerable", invulnerable);
        nbt.setLong("UUIDMost", uniqueID.getMostSignificantBits());
        nbt.setLong("UUIDLeast", uniqueID.getLeastSignificantBits());
        nbt.setLong("WorldUUIDLeast", world.getWorld().getUID().getLeastSignificantBits());
        nbt.setLong("WorldUUIDMost", world.getWorld().getUID().getMostSignificantBits());
        nbt.setInt("Spigot.ticksLived", ticksLived);
        if (hasCustomName()) {
            nbt.setString("CustomName", customName);
            nbt.setBoolean("CustomNameVisible", customNameVisible);
        }
        b(nbt);
    }

    // load
    public void f(NBTTagCompound nbt) {
        // Air, Dimension and the world UUIDs are not read back, unlike Minecraft.
        NBTTagList pos = nbt.getList("Pos", 6), motion = nbt.getList("Motion", 6), rotation = nbt.getList("Rotation", 5);
        motX = motion.d(0);
        motY = motion.d(1);
        motZ = motion.d(2);
        lastX = locX = pos.d(0);
        lastY = locY = pos.d(1);
        lastZ = locZ = pos.d(2);
        lastYaw = yaw = rotation.e(0);
        lastPitch = pitch = rotation.e(1);
        fallDistance = nbt.getFloat("FallDistance");
        fireTicks = nbt.getShort("Fire");
        onGround = nbt.getBoolean("OnGround");
        invulnerable = nbt.getBoolean("Invulnerable");
        if (nbt.hasKeyOfType("UUIDMost", 4)) uniqueID = new UUID(nbt.getLong("UUIDMost"), nbt.getLong("UUIDLeast"));
        if (nbt.hasKeyOfType("Spigot.ticksLived", 3)) ticksLived = nbt.getInt("Spigot.ticksLived");
        setPosition(locX, locY, locZ);
        setYawPitch(yaw, pitch);
        setCustomName(nbt.getString("CustomName"));
        customNameVisible = nbt.getBoolean("CustomNameVisible");
        a(nbt);
    }

    // reads this kind's own tags
    public void a(NBTTagCompound nbt) {}

    // writes this kind's own tags
    public void b(NBTTagCompound nbt) {}

    @Override
    public String toString() {
        // Coordinates are printed unrounded, while Minecraft formats them to two decimals.
        return getClass().getSimpleName() + "['" + getName() + "'/" + id + ", l='" + world.getWorld().getName() + "', x=" + locX + ", y=" + locY + ", z=" + locZ + "]";
    }
}
