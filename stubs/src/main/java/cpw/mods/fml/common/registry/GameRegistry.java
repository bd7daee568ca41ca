// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package cpw.mods.fml.common.registry;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.item.Item;

/** The item registry: vanilla ids that Cabinet and its default configs name, and any the host adds. */
public class GameRegistry {
    private static final Map<String, Item> items = new LinkedHashMap<>();

    static {
        for (String name : new String[] {"stone", "dirt", "cobblestone", "log", "planks", "glass", "obsidian", "torch",
                "bread", "apple", "golden_apple", "cooked_beef", "coal", "iron_ingot", "gold_ingot", "diamond",
                "emerald", "ender_pearl", "experience_bottle", "diamond_sword", "diamond_pickaxe", "iron_sword"}) {
            registerItem(new Item("minecraft:" + name), name, "minecraft");
        }
    }

    public static void registerItem(Item item, String name, String modId) {
        items.put(modId + ":" + name, item);
    }

    /** The item, or null when no item has that id. */
    public static Item findItem(String modId, String name) {
        return items.get(modId + ":" + name);
    }
}
