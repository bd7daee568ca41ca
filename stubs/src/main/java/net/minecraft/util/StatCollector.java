// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package net.minecraft.util;

/** Translation: the stand-in has no language files, so a key translates to itself. */
public class StatCollector {
    public static String func_74838_a(String key) {
        return key;
    }
}
