// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package net.minecraft.command;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;

/**
 * Runs command lines: posts CommandEvent, checks that the sender may use the command, runs it, and
 * turns a refusal into a red chat line to the sender.
 */
public class ServerCommandManager {
    private final Map<String, ICommand> commands = new TreeMap<>();

    public void registerCommand(ICommand command) {
        commands.put(command.func_71517_b(), command);
    }

    public Map<String, ICommand> getCommands() {
        return commands;
    }

    /** Returns 1 when the command ran, 0 otherwise. */
    public int func_71556_a(ICommandSender sender, String line) {
        String trimmed = line.trim();
        if (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        String[] parts = trimmed.split(" ");
        ICommand command = commands.get(parts[0]);
        if (command == null) {
            tell(sender, "Unknown command. Try /help for a list of commands");
            return 0;
        }
        CommandEvent event = new CommandEvent(command, sender, Arrays.copyOfRange(parts, 1, parts.length));
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return 0;
        }
        if (!command.func_71519_b(sender)) {
            tell(sender, "You do not have permission to use this command.");
            return 0;
        }
        try {
            command.func_71515_b(sender, event.parameters);
            return 1;
        } catch (CommandException e) {
            tell(sender, e.getText());
        } catch (RuntimeException e) {
            tell(sender, "An unknown error occurred while attempting to perform this command");
            e.printStackTrace();
        }
        return 0;
    }

    private static void tell(ICommandSender sender, String text) {
        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + text));
    }
}
