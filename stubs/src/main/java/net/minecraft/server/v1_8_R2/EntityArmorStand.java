// Stand-in for Minecraft 1.8.3's net.minecraft.server.v1_8_R2.EntityArmorStand: equipment, poses and flags, saved as 1.8 does.
package net.minecraft.server.v1_8_R2;

/**
 * Damage runs through EntityLiving's health and hurt sounds here, while Minecraft's armor stand
 * overrides damage so that punches knock it over and drop it. Players also cannot take or place
 * its equipment.
 */
public class EntityArmorStand extends EntityLiving {
    private static final String[] POSES = { "Head", "Body", "LeftArm", "RightArm", "LeftLeg", "RightLeg" };
    // hand, boots, leggings, chestplate, helmet
    private final ItemStack[] items = new ItemStack[5];
    // head, body, left arm, right arm, left leg, right leg
    private final Vector3f[] poses = { new Vector3f(0, 0, 0), new Vector3f(0, 0, 0), new Vector3f(-10, 0, -10), new Vector3f(-15, 0, 10),
            new Vector3f(-1, 0, -1), new Vector3f(1, 0, 1) };
    private boolean small, gravity = true, arms, basePlate = true;
    private int disabledSlots;

    public EntityArmorStand(World world) {
        super(world);
        setSize(0.5F, 1.975F);
    }

    public EntityArmorStand(World world, double x, double y, double z) {
        this(world);
        setPosition(x, y, z);
    }

    public ItemStack getEquipment(int slot) { return items[slot]; }

    public void setEquipment(int slot, ItemStack item) { items[slot] = item; }

    public Vector3f pose(int part) { return poses[part]; }

    public void setPose(int part, Vector3f angle) { poses[part] = angle; }

    public void setHeadPose(Vector3f angle) { poses[0] = angle; }

    public boolean isSmall() { return small; }

    public void setSmall(boolean flag) {
        small = flag;
        setSize(flag ? 0.25F : 0.5F, flag ? 0.9875F : 1.975F);
    }

    public boolean hasGravity() { return gravity; }

    public void setGravity(boolean flag) { gravity = flag; }

    public boolean hasArms() { return arms; }

    public void setArms(boolean flag) { arms = flag; }

    public boolean hasBasePlate() { return basePlate; }

    public void setBasePlate(boolean flag) { basePlate = flag; }

    @Override
    public double getHeadHeight() { return small ? length * 0.5D : length * 0.9D; }

    @Override
    public void g(float strafe, float forward) {
        if (gravity) super.g(strafe, forward);
    }

    @Override
    public void b(NBTTagCompound nbt) {
        super.b(nbt);
        NBTTagList equipment = new NBTTagList();
        for (ItemStack item : items) equipment.add(item == null ? new NBTTagCompound() : item.save(new NBTTagCompound()));
        nbt.set("Equipment", equipment);
        nbt.setBoolean("Invisible", isInvisible());
        nbt.setBoolean("Small", small);
        nbt.setBoolean("ShowArms", arms);
        nbt.setInt("DisabledSlots", disabledSlots);
        nbt.setBoolean("NoGravity", !gravity);
        nbt.setBoolean("NoBasePlate", !basePlate);
        NBTTagCompound pose = new NBTTagCompound();
        // All six poses are written even at their defaults, while Minecraft leaves default poses
        // out.
        for (int i = 0; i < POSES.length; i++) pose.set(POSES[i], poses[i].a());
        nbt.set("Pose", pose);
    }

    @Override
    public void a(NBTTagCompound nbt) {
        super.a(nbt);
        NBTTagList equipment = nbt.getList("Equipment", 10);
        for (int i = 0; i < items.length && i < equipment.size(); i++) items[i] = ItemStack.createStack(equipment.get(i));
        setInvisible(nbt.getBoolean("Invisible"));
        setSmall(nbt.getBoolean("Small"));
        arms = nbt.getBoolean("ShowArms");
        disabledSlots = nbt.getInt("DisabledSlots");
        gravity = !nbt.getBoolean("NoGravity");
        basePlate = !nbt.getBoolean("NoBasePlate");
        NBTTagCompound pose = nbt.getCompound("Pose");
        for (int i = 0; i < POSES.length; i++) if (pose.getList(POSES[i], 5).size() == 3) poses[i] = new Vector3f(pose.getList(POSES[i], 5));
    }
}
