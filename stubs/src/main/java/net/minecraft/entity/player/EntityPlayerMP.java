// Stand-in for the host (Minecraft 1.7.10 with Forge), written from how Cabinet calls it; not the real class.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.Entity;
import net.minecraft.item.ItemStack;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.IChatComponent;

/** A player on the server. Chat to the player is printed by the server and kept in chatReceived. */
public class EntityPlayerMP extends Entity implements ICommandSender {
    private final MinecraftServer server;
    private final GameProfile profile;
    public final InventoryPlayer field_71071_by = new InventoryPlayer();
    public final NetHandlerPlayServer field_71135_a;
    public final List<String> chatReceived = new CopyOnWriteArrayList<>();
    public final List<ItemStack> dropped = new CopyOnWriteArrayList<>();

    public EntityPlayerMP(MinecraftServer server, GameProfile profile) {
        this.server = server;
        this.profile = profile;
        this.field_71135_a = new NetHandlerPlayServer(this);
    }

    @Override
    public String func_70005_c_() {
        return profile.getName();
    }

    public UUID func_110124_au() {
        return profile.getId();
    }

    public GameProfile func_146103_bH() {
        return profile;
    }

    @Override
    public void func_145747_a(IChatComponent message) {
        chatReceived.add(message.func_150260_c());
        server.print("[chat to " + func_70005_c_() + "] " + message.func_150260_c());
    }

    /** Operators may use every command; other players only those of level 0. */
    @Override
    public boolean func_70003_b(int permissionLevel, String commandName) {
        return permissionLevel == 0 || server.func_71203_ab().func_152596_g(profile);
    }

    /** Drops the stack on the ground beside the player. */
    public void func_146097_a(ItemStack stack, boolean randomly, boolean thrownByPlayer) {
        dropped.add(stack);
        server.print("[" + func_70005_c_() + " dropped " + stack + "]");
    }
}
