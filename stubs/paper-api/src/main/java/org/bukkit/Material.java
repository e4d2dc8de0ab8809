// Stand-in for Paper: the block and item types of the stand-in world.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

/** Kinds: "b" a block only, "i" an item only; no arguments = a block that is also an item. */
public enum Material {
    /**
     * Only a small set of Paper's materials; any other name fails valueOf and gives null from
     * matchMaterial.
     */
    STONE, COBBLESTONE, DEEPSLATE, GRASS_BLOCK, DIRT, COARSE_DIRT, PODZOL, ROOTED_DIRT, MUD, MUDDY_MANGROVE_ROOTS,
    MOSS_BLOCK, FARMLAND, SAND, GRAVEL, COAL_ORE, IRON_ORE, DEEPSLATE_IRON_ORE, COPPER_ORE, GOLD_ORE, DIAMOND_ORE,
    EMERALD_ORE, COAL_BLOCK, IRON_BLOCK, HAY_BLOCK, MELON, PUMPKIN, WHITE_WOOL, GRAY_STAINED_GLASS_PANE, BARRIER,
    CHEST, BARREL, ENDER_CHEST, FURNACE, HOPPER, OAK_LOG, SPRUCE_LOG, BIRCH_LOG, JUNGLE_LOG, ACACIA_LOG, DARK_OAK_LOG,
    CHERRY_LOG, PALE_OAK_LOG, MANGROVE_LOG,
    OAK_SAPLING, SPRUCE_SAPLING, BIRCH_SAPLING, JUNGLE_SAPLING, ACACIA_SAPLING, DARK_OAK_SAPLING, CHERRY_SAPLING,
    PALE_OAK_SAPLING, MANGROVE_PROPAGULE, WHEAT, SUGAR_CANE, PLAYER_HEAD, ZOMBIE_HEAD,
    AIR("b"), WATER("b"), LAVA("b"), CARROTS("b"), POTATOES("b"), BEETROOTS("b"),
    COAL("i"), CHARCOAL("i"), RAW_IRON("i"), RAW_GOLD("i"), RAW_COPPER("i"), IRON_INGOT("i"), GOLD_INGOT("i"),
    COPPER_INGOT("i"), DIAMOND("i"), EMERALD("i"), REDSTONE("i"), LAPIS_LAZULI("i"), STICK("i"), STRING("i"),
    FEATHER("i"), GUNPOWDER("i"), BONE("i"), ROTTEN_FLESH("i"), LEATHER("i"), MUTTON("i"), BEEF("i"), PORKCHOP("i"),
    CHICKEN("i"), COD("i"), SALMON("i"), WHEAT_SEEDS("i"), CARROT("i"), POTATO("i"), BEETROOT("i"),
    BEETROOT_SEEDS("i"), MELON_SLICE("i"), APPLE("i"), BREAD("i"), BLAZE_ROD("i"), PAPER("i"), EXPERIENCE_BOTTLE("i"),
    NETHER_STAR("i"), ENDER_EYE("i"), ARROW("i"),
    EGG("i", 16), ENDER_PEARL("i", 16), BUCKET("i", 16),
    IRON_PICKAXE("i", 1), KNOWLEDGE_BOOK("i", 1), WATER_BUCKET("i", 1), LAVA_BUCKET("i", 1), SHEARS("i", 1),
    FISHING_ROD("i", 1);

    private final boolean block;
    private final boolean item;
    private final int maxStack;

    Material() { this("bi", 64); }

    Material(String kind) { this(kind, 64); }

    Material(String kind, int maxStack) {
        this.block = kind.contains("b");
        this.item = kind.contains("i");
        this.maxStack = maxStack;
    }

    public boolean isBlock() { return block; }
    public boolean isItem() { return item; }
    /**
     * Paper's isAir is also true for CAVE_AIR and VOID_AIR, which do not exist here.
     */
    public boolean isAir() { return this == AIR; }
    public int getMaxStackSize() { return maxStack; }

    public BlockData createBlockData() {
        if (!block) throw new IllegalArgumentException(this + " is not a block");
        return standin.Data.of(this);
    }

    /** The material named, in any case, with or without "minecraft:", or null. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String plain = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (plain.startsWith("MINECRAFT:")) plain = plain.substring("MINECRAFT:".length());
        try {
            return valueOf(plain);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
