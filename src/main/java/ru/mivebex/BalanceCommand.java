/*
 * Handles /shbalance for a player: after checking the sender and the argument count, it asks
 * CabinetMod for the balance by UUID. When that future completes, it moves onto the main thread,
 * writes the amount to chat and sends an UpdateBalancePacket carrying the same number.
 */
package ru.mivebex;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;

import ru.mivebex.network.PacketHandler;
import ru.mivebex.network.packet.UpdateBalancePacket;

/**
 * Tells the caller's balance in chat and pushes it to the HUD.
 */
public class BalanceCommand extends CommandBase {
    @Override
    public String func_71517_b() {
        return "shbalance";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/shbalance";
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (!(sender instanceof EntityPlayerMP)) {
            sender.func_145747_a(new ChatComponentText("Эта команда может быть использована только игроками"));
            return;
        }

        // Any argument at all, as in '/shbalance now', throws with the usage text, which the
        // player sees as 'Usage: /shbalance'.
        if (args.length != 0) {
            throw new WrongUsageException(this.func_71518_a(sender));
        }

        EntityPlayerMP player = (EntityPlayerMP) sender;
        String username = player.func_70005_c_();

        // The balance is fetched asynchronously; the player is looked up again by name when it
        // arrives, so nothing is sent to a player who has left.
        CabinetMod.getBalance(player.func_110124_au()).thenAccept(balance -> {
            MinecraftServer server = MinecraftServer.func_71276_C();
            // With no server instance the reply is dropped, since there is no player list to look
            // the name up in.
            if (server != null) {
                // Chat and the packet go out from the task that runOnMainThread schedules, not
                // from the thread that completed the future.
                CabinetMod.runOnMainThread(() -> {
                    EntityPlayerMP target = server.func_71203_ab().func_152612_a(username);
                    if (target != null) {
                        target.func_145747_a(new ChatComponentText("Ваш баланс: " + EnumChatFormatting.GOLD + "$" + balance));
                        PacketHandler.sendToPlayer(new UpdateBalancePacket(balance), target);
                    }
                });
            }
        });
    }

    @Override
    public boolean func_71519_b(ICommandSender sender) {
        return sender instanceof EntityPlayerMP;
    }

    @Override
    public int func_82362_a() {
        return 0;
    }
}
