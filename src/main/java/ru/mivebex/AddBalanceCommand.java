/*
 * Server command that credits currency to a player who is currently online. It checks the argument
 * count, looks the player up by name and parses a positive amount, then hands the work to
 * CabinetMod.addBalance, which returns a future. When that future completes, the callback checks
 * that a server instance still exists and moves all chat output and the
 * CabinetMod.handlePlayerData refresh onto the main thread through CabinetMod.runOnMainThread. Tab
 * completion suggests online player names for the first argument only.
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

public class AddBalanceCommand extends CommandBase {

    @Override
    public String func_71517_b() {
        return "shaddbalance";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/shaddbalance <player> <amount>";
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (args.length != 2) {
            // Any count other than exactly two arguments is rejected with the usage text from
            // func_71518_a, before any lookup.
            throw new WrongUsageException(func_71518_a(sender));
        }

        // Ищем игрока онлайн
        EntityPlayerMP targetPlayer = MinecraftServer.func_71276_C()
                .func_71203_ab()
                .func_152612_a(args[0]);
                
        // The lookup only covers the online player list, so a player who is offline gets this
        // message and their balance is not changed.
        if (targetPlayer == null) {
            sender.func_145747_a(new ChatComponentText("Игрок " + args[0] + " не найден"));
            return;
        }

        // Парсим сумму
        int amount = func_71532_a(sender, args[1], 1, Integer.MAX_VALUE);

        // Добавляем баланс асинхронно
        CabinetMod.addBalance(targetPlayer.func_110124_au(), amount)
            .thenAccept(success -> {
                // Вызываем колбэки только если сервер все еще работает
                MinecraftServer server = MinecraftServer.func_71276_C();
                if (server != null) {
                    // thenAccept runs on whichever thread completes the future, so the chat
                    // messages and the data refresh are sent to the main thread instead of running
                    // here.
                    CabinetMod.runOnMainThread(() -> {
                        if (success) {
                            sender.func_145747_a(new ChatComponentText(
                                "Игроку " + targetPlayer.func_70005_c_() + " начислено " + amount + " валюты"));
                            
                            // Отправляем уведомление игроку
                            targetPlayer.func_145747_a(new ChatComponentText(
                                "Вам начислено " + amount + " валюты!"));

                            // Обновляем данные игрока
                            CabinetMod.handlePlayerData(targetPlayer, false);
                        } else {
                            // A false result from addBalance only produces this message; neither
                            // the balance nor the target player is touched.
                            sender.func_145747_a(new ChatComponentText(
                                "Не удалось начислить валюту. Проверьте логи."));
                        }
                    });
                }
            });
    }

    @Override
    public List func_71516_a(ICommandSender sender, String[] args) {
        if (args.length == 1) {
            // Only the first argument is completed, against the server's current list of player
            // names; the amount argument always gets an empty list.
            return func_71530_a(args, MinecraftServer.func_71276_C().func_71213_z());
        }
        return new ArrayList();
    }

    @Override
    public boolean func_71519_b(ICommandSender sender) {
        // The sender must pass a permission level 2 check for this command's name.
        return sender.func_70003_b(2, func_71517_b());
    }
}
