// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.EnumChatFormatting;

/**
 * Text: every glyph is 6 pixels wide, and what is drawn is kept, one line per call, so the host
 * can show a screen as text.
 */
public class FontRenderer {
    private final List<String> drawn = new ArrayList<>();

    public int func_78276_b(String text, int x, int y, int color) {
        record(x, y, text);
        return x + func_78256_a(text);
    }

    public int func_78261_a(String text, int x, int y, int color) {
        return func_78276_b(text, x, y, color);
    }

    public int func_78256_a(String text) {
        return text == null ? 0 : EnumChatFormatting.strip(text).length() * 6;
    }

    /** The longest start of the text no wider than width. */
    public String func_78269_a(String text, int width) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (func_78256_a(result.toString() + text.charAt(i)) > width) {
                break;
            }
            result.append(text.charAt(i));
        }
        return result.toString();
    }

    public synchronized void record(int x, int y, String text) {
        drawn.add("(" + x + "," + y + ") " + EnumChatFormatting.strip(text));
    }

    /** What was drawn since the last call. */
    public synchronized List<String> takeDrawn() {
        List<String> lines = new ArrayList<>(drawn);
        drawn.clear();
        return lines;
    }
}
