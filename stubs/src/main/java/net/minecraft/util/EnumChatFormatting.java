// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package net.minecraft.util;

/** Formatting codes: each prints as § and its code character. */
public enum EnumChatFormatting {
    AQUA('b'), GOLD('6'), GRAY('7'), GREEN('a'), LIGHT_PURPLE('d'), YELLOW('e'), RED('c'), ITALIC('o');

    private final char code;

    EnumChatFormatting(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }

    public static String strip(String text) {
        return text == null ? null : text.replaceAll("\u00a7.", "");
    }
}
