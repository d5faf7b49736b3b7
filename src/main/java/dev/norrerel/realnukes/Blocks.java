/*
 * Resolves vanilla blocks by id into static fields and lookup sets, and answers id-based questions
 * about any block (leaves, ice, frozen, log, blast resistance) through per-block memo maps. init
 * fills the fields and sets and sets the ready flag as its last step. air() calls init when that
 * flag is still false, so it works without an earlier init call. The other fields and sets stay
 * null or empty until init has run. The classification methods do not depend on init: they read
 * the block id and cache the answer per Block.
 */
package dev.norrerel.realnukes;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shared vanilla block references for the blast code.
 */
public final class Blocks {
    private Blocks() {}
    // Vanilla references, bound only after init() has run.
    public static BlockState AIR, FIRE;

    /** Read-only after init(). */
    public static Block WATER, LAVA, MAGMA, BASALT, BLACKSTONE, COBBLESTONE;
    public static Block DIRT, COARSE_DIRT, GRASS_BLOCK, PODZOL, MYCELIUM, POLISHED_BASALT;

    /** Natural terrain materials. Read-only after init(). */
    public static final java.util.Set<Block> TERRAIN = new java.util.HashSet<>();

    /** Natural materials that can also read as built structure
     * (stone, sandstone, terracotta and the like).
     */
    public static final java.util.Set<Block> BUILD_AMBIGUOUS = new java.util.HashSet<>();

    /**
     * Sea plants.
     */
    public static final java.util.Set<Block> SEA_PLANTS = new java.util.HashSet<>();

    /** Thin surface plant cover (grass, short grass, fern). */
    public static final java.util.Set<Block> SHORT_GRASS = new java.util.HashSet<>();

    /** Bulk natural rock.
     */
    public static final java.util.Set<Block> BULK_ROCK = new java.util.HashSet<>();

    /** Bulk materials used to build structures.
     */
    public static final java.util.Set<Block> BUILT_MATERIAL = new java.util.HashSet<>();

    public static Block STONE, GRAVEL, SAND, RED_SAND, TERRACOTTA, BROWN_TERRACOTTA, SNOW_BLOCK, POWDER_SNOW;
    /**
     * Written true only as the last step of init; because it is volatile, a thread that reads true
     * also sees the fields and sets that init filled before that write.
     */
    private static volatile boolean ready = false;

    /** The air state, resolving the block references first if needed. */
    public static BlockState air() {
        if (!ready) init();
        return AIR;
    }

    /** Resolves the block references once.
     */
    public static void init() {
        // Returns at once after a completed run, so repeat calls keep the existing references and
        // do not look the blocks up again.
        if (ready) return;
        AIR = MC.defaultState(MC.vanillaBlock("air"));
        FIRE = MC.defaultState(MC.vanillaBlock("fire"));
        WATER = MC.vanillaBlock("water");
        LAVA = MC.vanillaBlock("lava");
        MAGMA = MC.vanillaBlock("magma_block");
        BASALT = MC.vanillaBlock("basalt");
        BLACKSTONE = MC.vanillaBlock("blackstone");
        COBBLESTONE = MC.vanillaBlock("cobblestone");
        DIRT = MC.vanillaBlock("dirt");
        COARSE_DIRT = MC.vanillaBlock("coarse_dirt");
        POLISHED_BASALT = MC.vanillaBlock("polished_basalt");
        GRASS_BLOCK = MC.vanillaBlock("grass_block");
        PODZOL = MC.vanillaBlock("podzol");
        MYCELIUM = MC.vanillaBlock("mycelium");
        // A name for which vanillaBlock gives null is left out instead of added, so the sets hold
        // only resolved blocks; each loop below follows the same rule.
        for (String n : new String[]{"grass_block", "dirt", "coarse_dirt", "rooted_dirt", "podzol", "mycelium", "mud",
                "clay", "sand", "red_sand", "gravel", "sandstone", "red_sandstone",
                "stone", "granite", "diorite", "andesite", "deepslate", "tuff", "calcite",
                "dripstone_block", "moss_block", "snow_block",
                "terracotta", "white_terracotta", "orange_terracotta", "yellow_terracotta",
                "brown_terracotta", "red_terracotta", "light_gray_terracotta",
                "netherrack", "end_stone", "basalt", "smooth_basalt", "blackstone", "magma_block"}) {
            Block b = MC.vanillaBlock(n);
            if (b != null) TERRAIN.add(b);
        }
        // Many of these names are also in the terrain list, so the sets overlap and one block can
        // be both terrain and build-ambiguous.
        for (String n : new String[]{"terracotta", "white_terracotta", "orange_terracotta", "yellow_terracotta",
                "brown_terracotta", "red_terracotta", "light_gray_terracotta",
                "sandstone", "red_sandstone", "stone", "deepslate", "granite", "diorite", "andesite",
                "calcite", "tuff", "dripstone_block", "blackstone", "basalt", "smooth_basalt",
                "snow_block", "clay"}) {
            Block b = MC.vanillaBlock(n);
            if (b != null) BUILD_AMBIGUOUS.add(b);
        }
        for (String n : new String[]{"kelp", "kelp_plant", "seagrass", "tall_seagrass", "sea_pickle",
                "bubble_column",
                "tube_coral", "brain_coral", "bubble_coral", "fire_coral", "horn_coral",
                "tube_coral_fan", "brain_coral_fan", "bubble_coral_fan", "fire_coral_fan",
                "horn_coral_fan", "dead_tube_coral_fan", "dead_brain_coral_fan",
                "dead_bubble_coral_fan", "dead_fire_coral_fan", "dead_horn_coral_fan"}) {
            Block b = MC.vanillaBlock(n);
            if (b != null) SEA_PLANTS.add(b);
        }
        // None of these ids is in the terrain or build-ambiguous lists, so built material does not
        // overlap either of them.
        for (String n : new String[]{
                // wood
                "oak_planks", "spruce_planks", "birch_planks", "jungle_planks", "acacia_planks",
                "dark_oak_planks", "mangrove_planks", "cherry_planks", "bamboo_planks", "crimson_planks",
                "warped_planks",
                // stone structure
                "bricks", "stone_bricks", "mossy_stone_bricks", "cracked_stone_bricks", "chiseled_stone_bricks",
                "deepslate_bricks", "deepslate_tiles", "polished_deepslate", "cracked_deepslate_bricks",
                "cobbled_deepslate", "cobblestone", "mossy_cobblestone",
                "smooth_stone", "polished_granite", "polished_diorite", "polished_andesite",
                "polished_blackstone", "polished_blackstone_bricks", "gilded_blackstone",
                "chiseled_polished_blackstone",
                "nether_bricks", "red_nether_bricks", "end_stone_bricks", "purpur_block",
                // quartz, prismarine, sandstone & others
                "quartz_block", "smooth_quartz", "chiseled_quartz_block", "quartz_bricks",
                "prismarine", "prismarine_bricks", "dark_prismarine", "sea_lantern",
                "chiseled_sandstone", "cut_sandstone", "smooth_sandstone",
                "chiseled_red_sandstone", "cut_red_sandstone", "smooth_red_sandstone",
                "bone_block", "bookshelf",
                // metal & copper
                "iron_block", "gold_block", "copper_block", "cut_copper", "exposed_copper",
                "weathered_copper", "oxidized_copper",
                // concrete + wool
                "white_concrete", "orange_concrete", "magenta_concrete", "light_blue_concrete",
                "yellow_concrete", "lime_concrete", "pink_concrete", "gray_concrete",
                "light_gray_concrete", "cyan_concrete", "purple_concrete", "blue_concrete",
                "brown_concrete", "green_concrete", "red_concrete", "black_concrete",
                "white_wool", "orange_wool", "magenta_wool", "light_blue_wool",
                "yellow_wool", "lime_wool", "pink_wool", "gray_wool", "light_gray_wool",
                "cyan_wool", "purple_wool", "blue_wool", "brown_wool", "green_wool",
                "red_wool", "black_wool"}) {
            Block b = MC.vanillaBlock(n);
            if (b != null) BUILT_MATERIAL.add(b);
        }
        // Every id here is also in both the terrain and the build-ambiguous lists, so once
        // resolved, bulk rock is a subset of each.
        for (String n : new String[]{"stone", "deepslate", "granite", "diorite", "andesite",
                "tuff", "calcite", "dripstone_block", "blackstone", "basalt", "smooth_basalt"}) {
            Block b = MC.vanillaBlock(n);
            if (b != null) BULK_ROCK.add(b);
        }
        STONE = MC.vanillaBlock("stone");
        GRAVEL = MC.vanillaBlock("gravel");
        SAND = MC.vanillaBlock("sand");
        RED_SAND = MC.vanillaBlock("red_sand");
        TERRACOTTA = MC.vanillaBlock("terracotta");
        BROWN_TERRACOTTA = MC.vanillaBlock("brown_terracotta");
        SNOW_BLOCK = MC.vanillaBlock("snow_block");
        POWDER_SNOW = MC.vanillaBlock("powder_snow");
        // Several grass ids are tried, and because of the null check any id that does not resolve
        // is simply not added.
        for (String n : new String[]{"grass", "short_grass", "fern"}) {
            Block b = MC.vanillaBlock(n);
            if (b != null) SHORT_GRASS.add(b);
        }
        ready = true;
    }

    // Per-block classification flags derived from the block id, memoised per block.
    private static final java.util.concurrent.ConcurrentHashMap<Block, Integer> CLASS_CACHE = new java.util.concurrent.ConcurrentHashMap<>();
    // Memoised blast resistance per block.
    private static final java.util.concurrent.ConcurrentHashMap<Block, Float> RES_CACHE = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Each flag is its own power of two, so several can be ORed into one int; for example, an id
     * ending in "ice" gets F_ICE | F_FROZEN = 6.
     */
    private static final int F_LEAVES = 1, F_ICE = 2, F_FROZEN = 4, F_LOG = 8;

    /**
     * Computes the flags from the block id only on the first call for a given Block and stores
     * them in CLASS_CACHE; later calls return the stored value without any string tests.
     */
    private static int classFlags(Block b) {
        Integer f = CLASS_CACHE.get(b);
        if (f != null) return f;
        String p = MC.blockId(b);
        int r = 0;
        if (p.endsWith("_leaves")) r |= F_LEAVES;
        if (p.endsWith("ice")) r |= F_ICE;
        // Frozen covers both ice and snow: "packed_ice" gets 2 | 4 = 6, while "snow_block" matches
        // only the contains test and gets 4.
        if (p.endsWith("ice") || p.contains("snow")) r |= F_FROZEN;
        // Four suffixes count as log; "oak_log", "stripped_oak_wood", "crimson_stem" and
        // "warped_hyphae" each set the value 8.
        if (p.endsWith("_log") || p.endsWith("_wood") || p.endsWith("_stem") || p.endsWith("_hyphae")) r |= F_LOG;
        // A result of zero is stored as well, so ids that match nothing are not tested again.
        CLASS_CACHE.put(b, r);
        return r;
    }

    /** Any *_leaves block. */
    public static boolean isLeaves(Block b) {
        return (classFlags(b) & F_LEAVES) != 0;
    }

    /**
     * Any block whose id ends in "ice".
     */
    public static boolean isIce(Block b) {
        return (classFlags(b) & F_ICE) != 0;
    }

    /** Ice or snow, by id. */
    public static boolean isFrozen(Block b) {
        return (classFlags(b) & F_FROZEN) != 0;
    }

    /**
     * Memoised blast resistance, with iron blocks at 9.0 and concrete at 6.4.
     */
    public static float blastRes(Block b) {
        // Same memo pattern as classFlags: the first call for a Block fixes its value, and later
        // calls return it from RES_CACHE.
        Float v = RES_CACHE.get(b);
        if (v != null) return v;
        String id = MC.blockId(b);
        // Two id rules come before the block's own resistance: an id equal to "iron_block" gives
        // 9.0, and one ending in "_concrete" (such as "red_concrete") gives 6.4. Any other id
        // falls back to MC.resistance.
        float r = id.equals("iron_block") ? 9.0f : id.endsWith("_concrete") ? 6.4f : MC.resistance(b);
        RES_CACHE.put(b, r);
        return r;
    }

    /** Any log, wood, stem or hyphae block, by id. */
    public static boolean isLog(Block b) {
        return (classFlags(b) & F_LOG) != 0;
    }
}
