// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package net.minecraft.util;

public interface IChatComponent {
    /** The text without formatting codes. */
    String func_150260_c();
}
