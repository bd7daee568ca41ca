// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

/** A texture made from an image. */
public class DynamicTexture {
    public final BufferedImage image;

    public DynamicTexture(BufferedImage image) {
        this.image = image;
    }
}
