/*
 * Handles /shpay <player> <amount>: it finds the target among online players, reads the amount and
 * asks CabinetMod.transfer to move it between the two UUIDs. When the future completes, the
 * outcome is reported on the main thread. On success both players are told and their data is
 * refreshed through handlePlayerData; on failure only the sender hears about it. Tab completion
 * offers names for the first argument only.
 */
package ru.mivebex;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;

/**
 * Moves currency from the caller to another online player through the API.
 */
public class PayCommand extends CommandBase {
    @Override
    public String func_71517_b() {
        return "shpay";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/shpay <player> <amount>";
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (!(sender instanceof EntityPlayerMP)) {
            sender.func_145747_a(new ChatComponentText("Эта команда может быть использована только игроками"));
            return;
        }

        if (args.length != 2) {
            throw new WrongUsageException(func_71518_a(sender));
        }

        EntityPlayerMP player = (EntityPlayerMP) sender;
        // The target is looked up before the amount is read, so '/shpay Nobody 5' reports the
        // unknown player whatever the amount.
        EntityPlayerMP targetPlayer = MinecraftServer.func_71276_C()
                .func_71203_ab()
                .func_152612_a(args[0]);

        if (targetPlayer == null) {
            sender.func_145747_a(new ChatComponentText("Игрок " + args[0] + " не найден"));
            return;
        }

        // The lower bound of 1 is passed along with the text. An amount such as 99999999 passes
        // it, is left to the API, and comes back as a false result.
        int amount = func_71532_a(sender, args[1], 1, Integer.MAX_VALUE);

        CabinetMod.transfer(player.func_110124_au(), targetPlayer.func_110124_au(), amount)
            .thenAccept(success -> {
                MinecraftServer server = MinecraftServer.func_71276_C();
                if (server != null) {
                    CabinetMod.runOnMainThread(() -> {
                        if (success) {
                            player.func_145747_a(new ChatComponentText(
                                "Вы перевели " + amount + " валюты игроку " + targetPlayer.func_70005_c_()));
                            targetPlayer.func_145747_a(new ChatComponentText(
                                "Игрок " + player.func_70005_c_() + " перевел вам " + amount + " валюты!"));

                            // Both players are refreshed so that their shown balances follow the
                            // transfer.
                            CabinetMod.handlePlayerData(player, false);
                            CabinetMod.handlePlayerData(targetPlayer, false);
                        } else {
                            player.func_145747_a(new ChatComponentText(
                                "Не удалось перевести валюту. Проверьте баланс и попробуйте снова."));
                        }
                    });
                }
            });
    }

    @Override
    public List func_71516_a(ICommandSender sender, String[] args) {
        // Only the first argument completes, matched against the server's func_71213_z; the amount
        // gets an empty list.
        if (args.length == 1) {
            return func_71530_a(args, MinecraftServer.func_71276_C().func_71213_z());
        }
        return new ArrayList();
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
