/* Stand-in for the Paper server API: the blocks and items the console and the checks use. */
package org.bukkit;

public enum Material {
    AIR, WATER, LAVA, COBWEB, LADDER, VINE, SCAFFOLDING,
    STONE(true), DIRT(true), DEEPSLATE(true), DIAMOND_ORE(true), DEEPSLATE_DIAMOND_ORE(true),
    ANCIENT_DEBRIS(true), IRON_ORE(true), ICE(true), PACKED_ICE(true), SOUL_SAND(true),
    SLIME_BLOCK(true), HONEY_BLOCK(true), RED_BED(true),
    TOTEM_OF_UNDYING, BREAD(false, true), COOKED_BEEF(false, true), BOW, CROSSBOW, SHIELD, TRIDENT, POTION,
    IRON_SWORD, IRON_SPEAR;

    private final boolean solid;
    private final boolean edible;

    Material() {
        this(false, false);
    }

    Material(boolean solid) {
        this(solid, false);
    }

    Material(boolean solid, boolean edible) {
        this.solid = solid;
        this.edible = edible;
    }

    /** A block that players collide with. */
    public boolean isSolid() {
        return solid;
    }

    public boolean isEdible() {
        return edible;
    }

    public boolean isAir() {
        return this == AIR;
    }
}
