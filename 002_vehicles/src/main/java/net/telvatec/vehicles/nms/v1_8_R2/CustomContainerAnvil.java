/*
 * Replaces the vanilla anvil container so that a rename or repair result and its level cost are
 * recomputed whenever an input slot changes. Changes to the two-slot input inventory call
 * a(IInventory), which runs e() to build the output and set a. Taking the output runs the slot-2
 * handler, which charges the cost, uses up inputs and may wear the anvil. Typing a name goes
 * through a(String), which reruns e(); closing drops any leftover inputs at the player.
 */
package net.telvatec.vehicles.nms.v1_8_R2;

import java.util.Iterator;
import java.util.Map;

import net.telvatec.vehicles.CraftingManager;
import net.telvatec.vehicles.Tuple;
import net.telvatec.vehicles.VehicleConfigurator;
import net.minecraft.server.v1_8_R2.BlockPosition;
import net.minecraft.server.v1_8_R2.Blocks;
import net.minecraft.server.v1_8_R2.Container;
import net.minecraft.server.v1_8_R2.Enchantment;
import net.minecraft.server.v1_8_R2.EnchantmentManager;
import net.minecraft.server.v1_8_R2.EntityHuman;
import net.minecraft.server.v1_8_R2.ICrafting;
import net.minecraft.server.v1_8_R2.IInventory;
import net.minecraft.server.v1_8_R2.InventoryCraftResult;
import net.minecraft.server.v1_8_R2.InventorySubcontainer;
import net.minecraft.server.v1_8_R2.ItemStack;
import net.minecraft.server.v1_8_R2.Items;
import net.minecraft.server.v1_8_R2.PlayerInventory;
import net.minecraft.server.v1_8_R2.Slot;
import net.minecraft.server.v1_8_R2.World;

import org.apache.commons.lang3.StringUtils;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_8_R2.inventory.CraftInventoryAnvil;
import org.bukkit.craftbukkit.v1_8_R2.inventory.CraftInventoryView;
import org.bukkit.craftbukkit.v1_8_R2.inventory.CraftItemStack;

/*
 Anvil container based on the vanilla anvil. A "fake" anvil hands its inputs and the entered
 name to the vehicle configurator; otherwise unmatched inputs are looked up in the custom recipes.
 */
public class CustomContainerAnvil extends Container
{
    /**
     * Keeps world, position and the fake flag so createContainer can pass them to each new
     * CustomContainerAnvil.
     */
    public static class CustomTileEntityContainerAnvil extends net.minecraft.server.v1_8_R2.BlockAnvil.TileEntityContainerAnvil
    {
        private final World world_;
        private final BlockPosition pos_;
        private final boolean fake;

        public CustomTileEntityContainerAnvil(org.bukkit.World world, Location loc, boolean fake) {
            this(((org.bukkit.craftbukkit.v1_8_R2.CraftWorld) world).getHandle(),
                    new BlockPosition(loc.getX(), loc.getY(), loc.getZ()),
                    fake);
        }

        public CustomTileEntityContainerAnvil(World world, BlockPosition pos, boolean fake)
        {
            super(world,pos);
            world_ = world;
            pos_ = pos;
            this.fake = fake;
        }

        public net.minecraft.server.v1_8_R2.Container createContainer(PlayerInventory inventory, EntityHuman human)
        {
            return new CustomContainerAnvil(inventory, world_, pos_, human, fake);
        }
    }

    private final boolean fake;
    private IInventory outputInventory;
    private IInventory inputInventory;
    private World world;
    private BlockPosition position;
    // level cost of the current result
    public int a;
    /**
     * How many items of the second input the current material repair uses; set by e() and read
     * when the result is taken.
     */
    private int consumed = 0;

    /**
     * Name typed into the anvil; blank means the result carries no custom name.
     */
    private String itemName;
    private final EntityHuman entityHuman;

    public CustomContainerAnvil(PlayerInventory player, World world, BlockPosition pos, EntityHuman human) {
        this(player, world, pos, human, false);
    }

    public CustomContainerAnvil(PlayerInventory player, World world, BlockPosition pos, EntityHuman human, boolean fake)
    {
        outputInventory = new InventoryCraftResult();
        this.player = player;
        this.position = pos;
        this.world = world;
        // The update override sends every change of the two input slots to a(IInventory), so the
        // result is rebuilt right away.
        inputInventory = new InventorySubcontainer("Repair", true, 2)
        {
            @Override
            public void update()
            {
                super.update();
                CustomContainerAnvil.this.a(this);
            }
        };
        this.fake = fake;
        this.entityHuman = human;
        // Container slots 0 and 1 are inputs and 2 is the output; the loops below add 3–29 for the
        // main inventory and 30–38 for the hotbar, 39 in all.
        a(new Slot(inputInventory, 0, 27, 47));
        a(new Slot(inputInventory, 1, 76, 47));
        a(new Slot(outputInventory, 2, 134, 47) {
            // Nothing can be placed into the output slot.
            public boolean isAllowed(ItemStack itemstack)
            {
                return false;
            }

            public boolean isAllowed(EntityHuman entityhuman)
            {
                // A fake anvil needs only a result and a non-blank name; no levels are checked.
                if (fake)
                    return hasItem() && !StringUtils.isBlank(itemName);
                // A real anvil needs a positive cost and enough levels unless the player can build
                // instantly.
                return (entityhuman.abilities.canInstantlyBuild || entityhuman.expLevel >= CustomContainerAnvil.this.a) && CustomContainerAnvil.this.a > 0 && hasItem();
            }

            @Override
            public void a(EntityHuman entityhuman, ItemStack itemstack)
            {
                if (fake)
                {
                    // Fake path: copies of both inputs and the name go to the configurator, inputs
                    // are cleared and the screen closes, with no level charge and no anvil wear.
                    VehicleConfigurator.create(entityhuman.getBukkitEntity(), CraftItemStack
                            .asBukkitCopy(inputInventory.getItem(0)), CraftItemStack
                            .asBukkitCopy(inputInventory.getItem(1)), itemName);
                    inputInventory.setItem(0, null);
                    inputInventory.setItem(1, null);
                    entityhuman.closeInventory();
                    return;
                }

                if (!entityhuman.abilities.canInstantlyBuild)
                    entityhuman.levelDown(-CustomContainerAnvil.this.a);

                inputInventory.setItem(0, null);
                // Example: five items in slot 1 with consumed 3 leave two; without a material
                // repair slot 1 is emptied.
                if (consumed > 0)
                {
                    ItemStack itemstack1 = inputInventory.getItem(1);
                    if (itemstack1 == null || itemstack1.count <= consumed) {
                        inputInventory.setItem(1, null);
                    } else {
                        itemstack1.count -= consumed;
                        inputInventory.setItem(1, itemstack1);
                    }
                } else {
                    inputInventory.setItem(1, null);
                }

                CustomContainerAnvil.this.a = 0;
                net.minecraft.server.v1_8_R2.IBlockData iblockdata = world.getType(pos);

                // In survival, a 12% chance on a real anvil block raises its damage value; past 2
                // the block is removed.
                if (!entityhuman.abilities.canInstantlyBuild && !world.isClientSide && iblockdata.getBlock() == Blocks.ANVIL && entityhuman.bc().nextFloat() < 0.12F)
                {
                    int l = (Integer) iblockdata.get(net.minecraft.server.v1_8_R2.BlockAnvil.DAMAGE);
                    l++;
                    if (l > 2) {
                        world.setAir(pos);
                        world.triggerEffect(1029, pos, 0);
                    } else {
                        world.setTypeAndData(pos, iblockdata.set(net.minecraft.server.v1_8_R2.BlockAnvil.DAMAGE, l), 2);
                        world.triggerEffect(1030, pos, 0);
                    }
                } else if (!world.isClientSide) {
                    world.triggerEffect(1030, pos, 0);
                }
            }
        });

        for (int i = 0; i < 3; ++i)
        {
            for (int j = 0; j < 9; ++j)
            {
                // The index skips the first nine player slots; positions follow an 18-pixel grid.
                a(new Slot(player, j + i * 9 + 9, 8 + j * 18, 84 + i * 18));
            }
        }

        for (int i = 0; i < 9; ++i)
        {
            a(new Slot(player, i, 8 + i * 18, 142));
        }
    }

    @Override
    public void a(IInventory iinventory)
    {
        super.a(iinventory);
        // Only input changes trigger a recompute.
        if (iinventory == inputInventory)
        {
            e();
        }
    }

    // Recomputes the output item and its level cost
    public void e()
    {
        // i collects the cost of this operation, j the repair costs already stored on both inputs,
        // b0 marks a rename; a starts at 1.
        ItemStack itemstack = inputInventory.getItem(0);

        a = 1;
        int i = 0;
        int j = 0;
        byte b0 = 0;

        if (itemstack == null)
        {
            outputInventory.setItem(0, null);
            a = 0;
        }
        else
        {
            ItemStack itemstack1 = itemstack.cloneItemStack();
            ItemStack itemstack2 = inputInventory.getItem(1);

            // Fake anvils output an unchanged copy of the first input at cost 0, skipping repair,
            // enchantment and rename logic.
            if (fake) {
                outputInventory.setItem(0, itemstack1);
                a = 0;
                b();
                return;
            }

            Map map = EnchantmentManager.a(itemstack1);
            j += itemstack.getRepairCost() + (itemstack2 == null ? 0 : itemstack2.getRepairCost());
            consumed = 0;

            if (itemstack2 != null)
            {
                // k is 1 when the second input is an enchanted book that holds stored
                // enchantments.
                int k = itemstack2.getItem() == Items.ENCHANTED_BOOK && !Items.ENCHANTED_BOOK.h(itemstack2).isEmpty() ? 1 : 0;

                // Material repair: each pass lowers the data by min(h(), j()/4), uses one item
                // from the second stack and adds 1 to i, stopping when that minimum reaches 0 or
                // the stack runs out.
                if (itemstack1.e() && itemstack1.getItem().a(itemstack, itemstack2))
                {
                    int l1 = Math.min(itemstack1.h(), itemstack1.j() / 4);

                    // Nothing to repair, so no output and no cost.
                    if (l1 <= 0)
                    {
                        outputInventory.setItem(0, null);
                        a = 0;
                        return;
                    }

                    int i2;

                    for (i2 = 0; l1 > 0 && i2 < itemstack2.count; l1 = Math.min(itemstack1.h(), itemstack1.j() / 4))
                    {
                        int j2 = itemstack1.h() - l1;
                        itemstack1.setData(j2);
                        ++i;
                        ++i2;
                    }

                    consumed = i2;
                }
                else
                {
                    // Inputs that are not a book and not a matching pair: the recipe Tuple gives
                    // the cost in a and the result in b; with no recipe the output is empty at
                    // cost 0.
                    if (k == 0 && (itemstack1.getItem() != itemstack2.getItem() || !itemstack1.e()))
                    {
                        // Inputs that can't be combined the vanilla way are looked up in the custom recipes
                        Tuple recipe = CraftingManager.get(CraftItemStack.asBukkitCopy(itemstack1),
                                CraftItemStack.asBukkitCopy(itemstack2));
                        ItemStack craftedResult = null;
                        if(recipe != null) craftedResult = CraftItemStack.asNMSCopy((org.bukkit.inventory.ItemStack) recipe.b);
                        outputInventory.setItem(0, craftedResult);
                        a = 0;
                        if(recipe != null){
                            a = (Integer) recipe.a;
                            b();
                        }
                        return;
                    }

                    // Example: j() 100, first h() 30, second h() 50 gives j1 70, k1 50, l2
                    // 70+50+12 = 132, i3 -32 clamped to 0; if data is above 0 it becomes 0 and i
                    // rises by 2.
                    if (itemstack1.e() && k == 0)
                    {
                        int j1 = itemstack1.j() - itemstack1.h();
                        int k1 = itemstack2.j() - itemstack2.h();
                        int l2 = j1 + k1 + itemstack1.j() * 12 / 100;
                        int i3 = itemstack1.j() - l2;

                        if (i3 < 0)
                        {
                            i3 = 0;
                        }

                        if (i3 < itemstack1.getData())
                        {
                            itemstack1.setData(i3);
                            i += 2;
                        }
                    }

                    Map map1 = EnchantmentManager.a(itemstack2);
                    Iterator iterator1 = map1.keySet().iterator();

                    while (iterator1.hasNext())
                    {
                        Enchantment enchantment = (Enchantment) iterator1.next();
                        if (enchantment != null)
                        {
                            int k2 = map.containsKey(enchantment) ? (Integer) map.get(enchantment) : 0;
                            int j3 = (Integer) map1.get(enchantment);
                            // Equal levels combine to one more (2 and 2 give 3); otherwise the
                            // higher wins (1 and 3 give 3).
                            j3 = k2 == j3 ? j3 + 1 : Math.max(j3, k2);
                            boolean flag = enchantment.canEnchant(itemstack);

                            // With instant build, or a book as first input, the enchantment is
                            // allowed even if canEnchant is false.
                            if (entityHuman.abilities.canInstantlyBuild || itemstack.getItem() == Items.ENCHANTED_BOOK)
                            {
                                flag = true;
                            }

                            // Each existing enchantment for which enchantment.a(other) is false
                            // blocks this one and adds 1 to i; the loop keeps counting after a
                            // block.
                            for (Object enchLeveled : map.keySet()) {
                                Enchantment enchantment1 = (Enchantment) enchLeveled;
                                if (enchantment1 != enchantment && !enchantment.a(enchantment1)) {
                                    flag = false;
                                    ++i;
                                }
                            }

                            if (flag) {
                                if (j3 > enchantment.getMaxLevel()) {
                                    j3 = enchantment.getMaxLevel();
                                }

                                map.put(enchantment, j3);
                                int l3 = 0;

                                // Cost per level by weight: 1 gives 8, 2 gives 4 (case 2 falls
                                // through to the break with 4 kept), 5 gives 2, 10 gives 1, all
                                // others 0.
                                switch(enchantment.getRandomWeight()) {
                                    case 1:
                                        l3 = 8;
                                        break;
                                    case 2:
                                        l3 = 4;
                                    case 3:
                                    case 4:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    default:
                                        break;
                                    case 5:
                                        l3 = 2;
                                        break;
                                    case 10:
                                        l3 = 1;
                                }

                                // From a book the rate is halved, minimum 1: weight 1 gives 4, so
                                // level 3 adds 12 to i.
                                if (k != 0) {
                                    l3 = Math.max(1, l3 / 2);
                                }

                                i += l3 * j3;
                            }
                        }
                    }
                }

            }

            // Clearing the name of a named item or setting a different name each cost 1 and set
            // b0.
            if (StringUtils.isBlank(itemName)) {
                if (itemstack.hasName()) {
                    b0 = 1;
                    i += b0;
                    itemstack1.r();
                }
            } else if (!itemName.equals(itemstack.getName())) {
                b0 = 1;
                i += b0;
                itemstack1.c(itemName);
            }

            // Example: stored costs 3 and 0 with i = 5 give a cost of 8.
            a = j + i;

            // No work done means no result, even when the stored costs are above zero.
            if (i <= 0)
            {
                itemstack1 = null;
            }

            // A rename with no other work is capped at 39, so it is never blocked by the limit of
            // 40 below.
            if (b0 == i && b0 > 0 && a >= 40) {
                a = 39;
            }

            // In survival a cost of 40 or more gives no result.
            if (a >= 40 && !entityHuman.abilities.canInstantlyBuild) {
                itemstack1 = null;
            }

            if (itemstack1 != null)
            {
                // The result's repair cost starts as the larger of both inputs' costs and, unless
                // the only work was a rename, becomes double plus one: 3 turns into 7.
                int i1 = itemstack1.getRepairCost();

                if (itemstack2 != null && i1 < itemstack2.getRepairCost()) {
                    i1 = itemstack2.getRepairCost();
                }

                if (b0 != i || b0 == 0)
                {
                    i1 = i1 * 2 + 1;
                }

                itemstack1.setRepairCost(i1);
                EnchantmentManager.a(map, itemstack1);
            }

            outputInventory.setItem(0, itemstack1);
            b();
        }
    }

    @Override
    public void addSlotListener(ICrafting icrafting)
    {
        super.addSlotListener(icrafting);
        // A new listener gets the current cost as container property 0.
        icrafting.setContainerData(this, 0, a);
    }

    @Override
    public void b(EntityHuman entityhuman)
    {
        // On close, server side only, each input left in slots 0 and 1 is dropped at the player;
        // the output is not returned.
        super.b(entityhuman);

        if (!world.isClientSide)
        {
            for (int i = 0; i < inputInventory.getSize(); ++i) {
                ItemStack itemstack = inputInventory.splitWithoutUpdate(i);

                if (itemstack != null) {
                    entityhuman.drop(itemstack, false);
                }
            }

        }
    }

    public boolean a(EntityHuman entityhuman)
    {
        // A fake anvil stays open anywhere; a real one closes once checkReachable is on and the
        // block is no longer an anvil.
        return fake ? true : !checkReachable || world.getType(position).getBlock() == Blocks.ANVIL;
    }

    /**
     * Shift-click: the output goes to player slots 3–38, player slots go to the inputs 0–1, inputs
     * go back to the player slots.
     */
    public ItemStack b(EntityHuman entityhuman, int i)
    {
        ItemStack itemstack = null;
        Slot slot = c.get(i);

        if (slot != null && slot.hasItem())
        {
            ItemStack itemstack1 = slot.getItem();

            itemstack = itemstack1.cloneItemStack();
            if (i == 2)
            {
                if (!a(itemstack1, 3, 39, true)) {
                    return null;
                }

                slot.a(itemstack1, itemstack);
            }
            else if (i != 0 && i != 1)
            {
                if (i < 39 && !a(itemstack1, 0, 2, false)) {
                    return null;
                }
            }
            else if (!a(itemstack1, 3, 39, false)) {
                return null;
            }

            if (itemstack1.count == 0)
            {
                slot.set(null);
            }
            else
            {
                slot.f();
            }

            // An unchanged count means nothing moved, so null ends the transfer.
            if (itemstack1.count == itemstack.count) {
                return null;
            }

            // On slot 2 this runs the pickup handler defined above, so a shift-click on the result
            // charges and uses up inputs too.
            slot.a(entityhuman, itemstack1);
        }

        return itemstack;
    }

    // Sets the name entered in the anvil
    public void a(String s) {
        itemName = s;
        // A result already shown is renamed at once; e() then rebuilds it from the inputs anyway.
        if (getSlot(2).hasItem()) {
            ItemStack itemstack = getSlot(2).getItem();
            if (StringUtils.isBlank(s)) {
                itemstack.r();
            } else {
                itemstack.c(itemName);
            }
        }
        e();
    }

    private CraftInventoryView bukkitEntity = null;
    private PlayerInventory player;

    @Override
    public CraftInventoryView getBukkitView()
    {
        // The view is built on first request and reused for the life of this container.
        if (bukkitEntity != null)
        {
            return bukkitEntity;
        }
        CraftInventoryAnvil inventory = new CraftInventoryAnvil(
                inputInventory, outputInventory);
        bukkitEntity = new CraftInventoryView(player.player.getBukkitEntity(), inventory, this);
        return bukkitEntity;
    }
}
