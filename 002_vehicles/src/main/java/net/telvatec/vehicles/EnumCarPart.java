package net.telvatec.vehicles;

import java.io.File;

/**
 * Constant order matters, because fromOrdinal and nameOf look parts up by ordinal. Reordering
 * changes what a stored ordinal means.
 */
public enum EnumCarPart {
    /**
     * Add-on files in the folder 'accessory/chestplate' should have a chestplate item listed under the property
     * 'chestplate'.
     */
    ACCESSORY_CHEST("accessory" + File.separator + "chestplate"),
    /**
     * Add-on files in the folder 'accessory/boots' should have a boots item listed under the property 'boots'.
     */
    ACCESSORY_BOOTS("accessory" + File.separator + "boots"),
    /**
     * Add-on files in the folder 'accessory/left_arm' should have an item listed under the property
     * 'arms.left'.
     */
    ACCESSORY_LEFT_ARM("accessory" + File.separator + "left_arm"),
    /**
     * Add-on files in the folder 'helmet' should have a helmet item listed under the property 'helmet'.
     */
    HELMET("helmet"),
    /**
     * Add-on files in the folder 'accessory/right_arm' should have an item listed under the property
     * 'arms.right'.
     */
    ACCESSORY_RIGHT_ARM("accessory" + File.separator + "right_arm"),
    /**
     * Add-on files in the folder 'accessory/leggings' should have a leggings item listed under the property 'legs'.
     */
    ACCESSORY_LEGS("accessory" + File.separator + "leggings");

    public final String dir;

    EnumCarPart(String dir) {
        this.dir = dir;
    }

    /**
     * Throws for an ordinal outside 0 to 5, while nameOf returns null instead.
     */
    public static EnumCarPart fromOrdinal(int ordinal) {
        return values()[ordinal];
    }

    /**
     * Matches the full folder path or, for nested parts, only its last segment. Both "accessory" +
     * separator + "left_arm" and "left_arm" give ACCESSORY_LEFT_ARM. Returns null when nothing
     * matches.
     */
    public static EnumCarPart fromDir(String dir) {
        if (dir == null) return null;
        for (EnumCarPart part : values())
            if (part.dir.equals(dir) || (part.dir.contains(File.separator) &&
                    dir.equals(part.dir.substring(part.dir.indexOf(File.separator) + 1)))) return part;
        return null;
    }

    /**
     * @return the config key under which an add-on lists the item for this part.
     */
    public String configEntry() {
        switch (this) {
            case ACCESSORY_LEFT_ARM:
                return "arms.left";
            case ACCESSORY_RIGHT_ARM:
                return "arms.right";
            case HELMET:
                return "helmet";
            case ACCESSORY_CHEST:
                return "chestplate";
            case ACCESSORY_LEGS:
                return "legs";
            case ACCESSORY_BOOTS:
                return "boots";
        }
        throw new IllegalArgumentException("Unexpected part: " + this);
    }

    public static String nameOf(int ordinal) {
        for (EnumCarPart part : values()) if (part.ordinal() == ordinal) return part.toString();
        return null;
    }

    @Override
    public String toString() {
        // Capitalises only the last path segment: "left_arm" becomes "Left_arm" and "helmet"
        // becomes "Helmet".
        int i = dir.lastIndexOf(File.separator) + 1;
        return dir.substring(i, i + 1).toUpperCase() + dir.substring(i + 1);
    }

}
