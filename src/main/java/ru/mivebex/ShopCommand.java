/*
 * Registers the player-only chat command "shshop", which opens the shop screen. The execute method
 * rejects non-player senders and any arguments, then asks CabinetMod for that username's shop
 * items asynchronously. When they arrive, it queues work on the server main thread, finds the
 * player again by name and sends them an OpenShopPacket holding the items.
 */
package ru.mivebex;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;

import ru.mivebex.network.PacketHandler;
import ru.mivebex.network.packet.OpenShopPacket;

public class ShopCommand extends CommandBase {
    @Override
    public String func_71517_b() {
        return "shshop";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/shshop";
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (!(sender instanceof EntityPlayerMP)) {
            sender.func_145747_a(new ChatComponentText("Эта команда может быть использована только игроками"));
            return;
        }

        // Any argument at all is a usage error, which reports the "/shshop" usage string.
        if (args.length != 0) {
            throw new WrongUsageException(this.func_71518_a(sender));
        }

        EntityPlayerMP player = (EntityPlayerMP) sender;
        String username = player.func_70005_c_();

        // Загружаем товары магазина асинхронно
        CabinetMod.getShopItems(username).thenAccept(shopItems -> {
            MinecraftServer server = MinecraftServer.func_71276_C();
            if (server != null) {
                // The future's callback may run off the main thread, so player lookup and packet
                // sending are queued onto it.
                CabinetMod.runOnMainThread(() -> {
                    // The player is looked up again by name because they may have left while the
                    // items loaded; a null result means nothing is sent.
                    EntityPlayerMP target = server.func_71203_ab().func_152612_a(username);
                    if (target != null) {
                        // Отправляем данные магазина игроку
                        PacketHandler.sendToPlayer(
                            new OpenShopPacket(shopItems), 
                            target
                        );
                    }
                });
            }
        });
    }

    /**
     * This already refuses non-player senders, so the instanceof check in the execute method only
     * matters for calls that skip this test.
     */
    @Override
    public boolean func_71519_b(ICommandSender sender) {
        // Разрешено выполнять только игрокам
        return sender instanceof EntityPlayerMP;
    }

    @Override
    public int func_82362_a() {
        return 0;
    }
}
