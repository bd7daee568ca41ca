// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package cpw.mods.fml.common.registry;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.item.Item;

/** The item registry: every vanilla id, and any the host adds. */
public class GameRegistry {
    private static final Map<String, Item> items = new LinkedHashMap<>();

    static {
        // Every block and item id of Minecraft 1.7.10 (blocks first, then items), all under "minecraft:".
        for (String name : new String[] {
                "stone", "grass", "dirt", "cobblestone", "planks", "sapling", "bedrock", "flowing_water", "water",
                "flowing_lava", "lava", "sand", "gravel", "gold_ore", "iron_ore", "coal_ore", "log", "leaves",
                "sponge", "glass", "lapis_ore", "lapis_block", "dispenser", "sandstone", "noteblock", "bed",
                "golden_rail", "detector_rail", "sticky_piston", "web", "tallgrass", "deadbush", "piston",
                "piston_head", "wool", "piston_extension", "yellow_flower", "red_flower", "brown_mushroom",
                "red_mushroom", "gold_block", "iron_block", "double_stone_slab", "stone_slab", "brick_block", "tnt",
                "bookshelf", "mossy_cobblestone", "obsidian", "torch", "fire", "mob_spawner", "oak_stairs", "chest",
                "redstone_wire", "diamond_ore", "diamond_block", "crafting_table", "wheat", "farmland", "furnace",
                "lit_furnace", "standing_sign", "wooden_door", "ladder", "rail", "stone_stairs", "wall_sign", "lever",
                "stone_pressure_plate", "iron_door", "wooden_pressure_plate", "redstone_ore", "lit_redstone_ore",
                "unlit_redstone_torch", "redstone_torch", "stone_button", "snow_layer", "ice", "snow", "cactus",
                "clay", "reeds", "jukebox", "fence", "pumpkin", "netherrack", "soul_sand", "glowstone", "portal",
                "lit_pumpkin", "cake", "unpowered_repeater", "powered_repeater", "stained_glass", "trapdoor",
                "monster_egg", "stonebrick", "brown_mushroom_block", "red_mushroom_block", "iron_bars", "glass_pane",
                "melon_block", "pumpkin_stem", "melon_stem", "vine", "fence_gate", "brick_stairs",
                "stone_brick_stairs", "mycelium", "waterlily", "nether_brick", "nether_brick_fence",
                "nether_brick_stairs", "nether_wart", "enchanting_table", "brewing_stand", "cauldron", "end_portal",
                "end_portal_frame", "end_stone", "dragon_egg", "redstone_lamp", "lit_redstone_lamp",
                "double_wooden_slab", "wooden_slab", "cocoa", "sandstone_stairs", "emerald_ore", "ender_chest",
                "tripwire_hook", "tripwire", "emerald_block", "spruce_stairs", "birch_stairs", "jungle_stairs",
                "command_block", "beacon", "cobblestone_wall", "flower_pot", "carrots", "potatoes", "wooden_button",
                "skull", "anvil", "trapped_chest", "light_weighted_pressure_plate", "heavy_weighted_pressure_plate",
                "unpowered_comparator", "powered_comparator", "daylight_detector", "redstone_block", "quartz_ore",
                "hopper", "quartz_block", "quartz_stairs", "activator_rail", "dropper", "stained_hardened_clay",
                "stained_glass_pane", "leaves2", "log2", "acacia_stairs", "dark_oak_stairs", "hay_block", "carpet",
                "hardened_clay", "coal_block", "packed_ice", "double_plant", "iron_shovel", "iron_pickaxe", "iron_axe",
                "flint_and_steel", "apple", "bow", "arrow", "coal", "diamond", "iron_ingot", "gold_ingot",
                "iron_sword", "wooden_sword", "wooden_shovel", "wooden_pickaxe", "wooden_axe", "stone_sword",
                "stone_shovel", "stone_pickaxe", "stone_axe", "diamond_sword", "diamond_shovel", "diamond_pickaxe",
                "diamond_axe", "stick", "bowl", "mushroom_stew", "golden_sword", "golden_shovel", "golden_pickaxe",
                "golden_axe", "string", "feather", "gunpowder", "wooden_hoe", "stone_hoe", "iron_hoe", "diamond_hoe",
                "golden_hoe", "wheat_seeds", "bread", "leather_helmet", "leather_chestplate", "leather_leggings",
                "leather_boots", "chainmail_helmet", "chainmail_chestplate", "chainmail_leggings", "chainmail_boots",
                "iron_helmet", "iron_chestplate", "iron_leggings", "iron_boots", "diamond_helmet",
                "diamond_chestplate", "diamond_leggings", "diamond_boots", "golden_helmet", "golden_chestplate",
                "golden_leggings", "golden_boots", "flint", "porkchop", "cooked_porkchop", "painting", "golden_apple",
                "sign", "bucket", "water_bucket", "lava_bucket", "minecart", "saddle", "redstone", "snowball", "boat",
                "leather", "milk_bucket", "brick", "clay_ball", "paper", "book", "slime_ball", "chest_minecart",
                "furnace_minecart", "egg", "compass", "fishing_rod", "clock", "glowstone_dust", "fish",
                "cooked_fished", "dye", "bone", "sugar", "repeater", "cookie", "filled_map", "shears", "melon",
                "pumpkin_seeds", "melon_seeds", "beef", "cooked_beef", "chicken", "cooked_chicken", "rotten_flesh",
                "ender_pearl", "blaze_rod", "ghast_tear", "gold_nugget", "potion", "glass_bottle", "spider_eye",
                "fermented_spider_eye", "blaze_powder", "magma_cream", "ender_eye", "speckled_melon", "spawn_egg",
                "experience_bottle", "fire_charge", "writable_book", "written_book", "emerald", "item_frame", "carrot",
                "potato", "baked_potato", "poisonous_potato", "map", "golden_carrot", "carrot_on_a_stick",
                "nether_star", "pumpkin_pie", "fireworks", "firework_charge", "enchanted_book", "comparator",
                "netherbrick", "quartz", "tnt_minecart", "hopper_minecart", "iron_horse_armor", "golden_horse_armor",
                "diamond_horse_armor", "lead", "name_tag", "command_block_minecart", "record_13", "record_cat",
                "record_blocks", "record_chirp", "record_far", "record_mall", "record_mellohi", "record_stal",
                "record_strad", "record_ward", "record_11", "record_wait"
        }) {
            registerItem(new Item("minecraft:" + name), name, "minecraft");
        }
    }

    public static void registerItem(Item item, String name, String modId) {
        // A second item under the same modId and name quietly replaces the first in this stub;
        // Forge's registry throws an IllegalArgumentException for a name registered twice.
        items.put(modId + ":" + name, item);
    }

    /** The item, or null when no item has that id. */
    public static Item findItem(String modId, String name) {
        return items.get(modId + ":" + name);
    }
}
