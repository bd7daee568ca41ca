// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package net.minecraft.command;

import java.util.HashMap;
import java.util.Map;

/** A command's refusal, shown to the sender as a chat line. */
public class CommandException extends RuntimeException {
    private static final Map<String, String> TEXTS = new HashMap<>();

    static {
        TEXTS.put("commands.generic.num.invalid", "'%s' is not a valid number");
        TEXTS.put("commands.generic.num.tooSmall", "The number you have entered (%d) is too small, it must be at least %d");
        TEXTS.put("commands.generic.num.tooBig", "The number you have entered (%d) is too big, it must be at most %d");
        TEXTS.put("commands.generic.usage", "Usage: %s");
    }

    private final Object[] args;

    public CommandException(String message, Object... args) {
        super(message);
        this.args = args;
    }

    /** The text the sender sees. */
    public String getText() {
        String format = TEXTS.get(getMessage());
        return format != null ? String.format(format, args) : String.format(getMessage(), args);
    }
}
