// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package net.minecraft.server;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.command.ICommandSender;
import net.minecraft.command.ServerCommandManager;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.management.ServerConfigurationManager;
import net.minecraft.util.IChatComponent;

/** The running (integrated) server; as a command sender it is the console. */
public class MinecraftServer implements ICommandSender {
    private static MinecraftServer instance;
    private final ServerConfigurationManager configurationManager = new ServerConfigurationManager();
    private final ServerCommandManager commandManager = new ServerCommandManager();
    private final PrintStream out;
    public final List<String> chatReceived = new CopyOnWriteArrayList<>();

    public MinecraftServer(PrintStream out) {
        this.out = out;
    }

    /** The running server, or null. */
    public static MinecraftServer func_71276_C() {
        return instance;
    }

    public static void setServer(MinecraftServer server) {
        instance = server;
    }

    public ServerConfigurationManager func_71203_ab() {
        return configurationManager;
    }

    public ServerCommandManager func_71187_D() {
        return commandManager;
    }

    public String[] func_71213_z() {
        String[] names = new String[configurationManager.field_72404_b.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((EntityPlayerMP) configurationManager.field_72404_b.get(i)).func_70005_c_();
        }
        return names;
    }

    @Override
    public String func_70005_c_() {
        return "Server";
    }

    @Override
    public void func_145747_a(IChatComponent message) {
        chatReceived.add(message.func_150260_c());
        print("[console] " + message.func_150260_c());
    }

    @Override
    public boolean func_70003_b(int permissionLevel, String commandName) {
        return true;
    }

    /** Prints one line of what the players and the console see. */
    public void print(String line) {
        synchronized (out) {
            out.println(line);
        }
    }
}
