// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package net.minecraft.entity;

import java.util.HashMap;
import java.util.Map;

/** Entity ids, by class. */
public class EntityList {
    public static final Map<Class<?>, String> field_75626_c = new HashMap<>();

    public static void addMapping(Class<? extends Entity> type, String name) {
        field_75626_c.put(type, name);
    }

    public static String func_75621_b(Entity entity) {
        return field_75626_c.get(entity.getClass());
    }
}
