// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package cpw.mods.fml.common.event;

import cpw.mods.fml.relauncher.Side;

import net.minecraft.command.ICommand;
import net.minecraft.server.MinecraftServer;

public class FMLServerStartingEvent extends FMLStateEvent {
    private final MinecraftServer server;

    public FMLServerStartingEvent(Side side, MinecraftServer server) {
        super(side);
        this.server = server;
    }

    public void registerServerCommand(ICommand command) {
        server.func_71187_D().registerCommand(command);
    }
}
