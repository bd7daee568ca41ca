// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package net.minecraft.client.gui;

/** A one-line text box; typing goes to the end of the text while it is focused. */
public class GuiTextField {
    private final FontRenderer fontRenderer;
    public int field_146209_f;
    public int field_146210_g;
    public int field_146218_h;
    public int field_146219_i;
    private String text = "";
    private int maxLength = 32;
    private boolean focused;

    public GuiTextField(FontRenderer fontRenderer, int x, int y, int width, int height) {
        this.fontRenderer = fontRenderer;
        this.field_146209_f = x;
        this.field_146210_g = y;
        this.field_146218_h = width;
        this.field_146219_i = height;
    }

    public void func_146203_f(int length) {
        maxLength = length;
        if (text.length() > length) {
            text = text.substring(0, length);
        }
    }

    public void func_146180_a(String newText) {
        text = newText.length() > maxLength ? newText.substring(0, maxLength) : newText;
    }

    public String func_146179_b() {
        return text;
    }

    public boolean func_146206_l() {
        return focused;
    }

    public void func_146195_b(boolean focus) {
        focused = focus;
    }

    /** Backspace (14) deletes the last character; a printable character is appended. */
    public boolean func_146201_a(char typed, int keyCode) {
        if (!focused) {
            return false;
        }
        if (keyCode == 14) {
            if (!text.isEmpty()) {
                text = text.substring(0, text.length() - 1);
            }
            return true;
        }
        if (keyCode == 211) {
            return true;
        }
        if (typed >= ' ' && typed != 127 && text.length() < maxLength) {
            text = text + typed;
            return true;
        }
        return false;
    }

    /** A click focuses the field when it falls inside it, and unfocuses it otherwise. */
    public void func_146192_a(int x, int y, int button) {
        focused = x >= field_146209_f && x < field_146209_f + field_146218_h
                && y >= field_146210_g && y < field_146210_g + field_146219_i;
    }

    public void func_146194_f() {
        fontRenderer.record(field_146209_f, field_146210_g, "[field " + field_146218_h + "x" + field_146219_i
                + (focused ? " focused" : "") + "] \"" + text + "\"");
    }
}
