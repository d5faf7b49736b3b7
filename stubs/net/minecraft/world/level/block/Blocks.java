// Stand-in for Minecraft's Blocks: the vanilla blocks the mod and the flat world name, in one table.
// Each row: id, explosion resistance (the game's figure), flags: a air, f fluid, r replaceable,
// n not solid for the heightmaps, l leaves, b flammable. {c} stands for each of the 16 colours.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.ForgeRegistries;

public final class Blocks {
    private Blocks() {}

    private static final String[] COLOURS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};

    private static final String[] TABLE = {
            "air 0 arn", "fire 0 rn", "water 100 frn", "lava 100 frn", "bubble_column 0 frn",
            "bedrock 3600000", "obsidian 1200", "glass 0.3", "ice 0.5", "oak_log 2 b", "oak_leaves 0.2 lb",
            "stone 6", "granite 6", "diorite 6", "andesite 6", "deepslate 6", "tuff 6", "calcite 0.75",
            "dripstone_block 1", "moss_block 0.1", "snow_block 0.2", "powder_snow 0.25 n",
            "grass_block 0.6", "dirt 0.5", "coarse_dirt 0.5", "rooted_dirt 0.5", "podzol 0.5", "mycelium 0.6", "mud 0.5",
            "clay 0.6", "sand 0.5", "red_sand 0.5", "gravel 0.6", "sandstone 0.8", "red_sandstone 0.8",
            "terracotta 4.2", "{c}_terracotta 4.2", "netherrack 0.4", "end_stone 9",
            "basalt 4.2", "polished_basalt 4.2", "smooth_basalt 4.2", "blackstone 6", "magma_block 0.5",
            "cobblestone 6", "mossy_cobblestone 6", "grass 0 rnb", "short_grass 0 rnb", "fern 0 rnb",
            "kelp 0 n", "kelp_plant 0 n", "seagrass 0 rn", "tall_seagrass 0 rn", "sea_pickle 0 n",
            "tube_coral 0 n", "brain_coral 0 n", "bubble_coral 0 n", "fire_coral 0 n", "horn_coral 0 n",
            "tube_coral_fan 0 n", "brain_coral_fan 0 n", "bubble_coral_fan 0 n", "fire_coral_fan 0 n", "horn_coral_fan 0 n",
            "dead_tube_coral_fan 0 n", "dead_brain_coral_fan 0 n", "dead_bubble_coral_fan 0 n", "dead_fire_coral_fan 0 n",
            "dead_horn_coral_fan 0 n",
            "oak_planks 3 b", "spruce_planks 3 b", "birch_planks 3 b", "jungle_planks 3 b", "acacia_planks 3 b",
            "dark_oak_planks 3 b", "mangrove_planks 3 b", "cherry_planks 3 b", "bamboo_planks 3 b",
            "crimson_planks 3", "warped_planks 3",
            "bricks 6", "stone_bricks 6", "mossy_stone_bricks 6", "cracked_stone_bricks 6", "chiseled_stone_bricks 6",
            "deepslate_bricks 6", "deepslate_tiles 6", "polished_deepslate 6", "cracked_deepslate_bricks 6",
            "cobbled_deepslate 6", "smooth_stone 6", "polished_granite 6", "polished_diorite 6", "polished_andesite 6",
            "polished_blackstone 6", "polished_blackstone_bricks 6", "gilded_blackstone 6", "chiseled_polished_blackstone 6",
            "nether_bricks 6", "red_nether_bricks 6", "end_stone_bricks 9", "purpur_block 6",
            "quartz_block 0.8", "smooth_quartz 6", "chiseled_quartz_block 0.8", "quartz_bricks 0.8",
            "prismarine 6", "prismarine_bricks 6", "dark_prismarine 6", "sea_lantern 0.3",
            "chiseled_sandstone 0.8", "cut_sandstone 0.8", "smooth_sandstone 6",
            "chiseled_red_sandstone 0.8", "cut_red_sandstone 0.8", "smooth_red_sandstone 6",
            "bone_block 2", "bookshelf 1.5 b", "iron_block 6", "gold_block 6", "copper_block 6", "cut_copper 6",
            "exposed_copper 6", "weathered_copper 6", "oxidized_copper 6",
            "{c}_concrete 1.8", "{c}_wool 0.8 b"};

    /** Registers every vanilla block, and an item for each that can be held. */
    public static void bootstrap() {
        for (String row : TABLE) {
            String[] f = row.split(" ");
            for (String colour : f[0].startsWith("{c}") ? COLOURS : new String[]{""}) {
                String id = f[0].replace("{c}", colour);
                // Every block gets hardness 0 here, unlike the game (stone 1.5, obsidian 50); only
                // the resistance column follows the game's figures.
                BlockBehaviour.Properties p = BlockBehaviour.Properties.m_284310_().m_60913_(0, Float.parseFloat(f[1]));
                String flags = f.length > 2 ? f[2] : "";
                p.air = flags.contains("a");
                p.fluid = flags.contains("f");
                p.replaceable = flags.contains("r");
                p.solid = !flags.contains("n");
                p.leaves = flags.contains("l");
                p.flammable = flags.contains("b");
                // Every row becomes a plain Block, so fire, fluids, leaves and the rest have none
                // of their own game behaviour, such as spreading, flowing or decaying; they differ
                // only by these flags.
                Block b = new Block(p);
                ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", id), b);
                // The game gives no item to fire, kelp_plant or tall_seagrass, yet here every row
                // that is neither air nor fluid gets one.
                if (!p.air && !p.fluid) ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", id), new BlockItem(b, new Item.Properties()));
            }
        }
    }

    public static Block get(String id) { return ForgeRegistries.BLOCKS.getValue(new ResourceLocation("minecraft", id)); }
}
