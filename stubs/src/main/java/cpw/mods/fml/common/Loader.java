// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package cpw.mods.fml.common;

import java.util.LinkedHashSet;
import java.util.Set;

/** Answers which mods the host says are loaded. */
public class Loader {
    private static final Set<String> loadedMods = new LinkedHashSet<>();

    public static boolean isModLoaded(String modid) {
        return loadedMods.contains(modid);
    }

    /** Host side: the mod ids it has loaded, replacing any earlier set. */
    public static void setLoadedMods(Set<String> modids) {
        loadedMods.clear();
        loadedMods.addAll(modids);
    }

    public static Set<String> getLoadedMods() {
        return loadedMods;
    }
}
