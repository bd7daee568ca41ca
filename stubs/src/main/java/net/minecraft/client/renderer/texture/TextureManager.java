// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package net.minecraft.client.renderer.texture;

import cpw.mods.fml.common.Loader;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.ResourceLocation;

/**
 * Textures: those loaded from an image, and the mods' assets/&lt;domain&gt;/&lt;path&gt; files. Binding a
 * mod texture that is neither logs it as missing, once. The host's own (minecraft) textures are
 * taken as present.
 */
public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> loaded = new ConcurrentHashMap<>();
    private final Set<ResourceLocation> missing = new HashSet<>();
    public volatile ResourceLocation bound;

    public void func_110577_a(ResourceLocation location) {
        bound = location;
        if (!location.getResourceDomain().equals("minecraft") && !loaded.containsKey(location)) {
            String path = "assets/" + location.getResourceDomain() + "/" + location.getResourcePath();
            if (Loader.class.getClassLoader().getResource(path) == null
                    && Thread.currentThread().getContextClassLoader().getResource(path) == null) {
                synchronized (missing) {
                    if (missing.add(location)) {
                        System.err.println("Missing texture: " + location);
                    }
                }
            }
        }
    }

    public boolean func_110579_a(ResourceLocation location, DynamicTexture texture) {
        loaded.put(location, texture);
        return true;
    }
}
