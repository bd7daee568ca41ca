/*
 * Handles /shprofile, which takes no arguments and only runs for players, and hands the whole job
 * to CabinetMod.handlePlayerData.
 */
package ru.mivebex;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ChatComponentText;

/**
 * Opens the caller's profile screen. The profile data is gathered by CabinetMod.handlePlayerData,
 * which sends the screen to the player when the API answers.
 */
public class CabinetCommand extends CommandBase {
    @Override
    public String func_71517_b() {
        return "shprofile";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/shprofile";
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (!(sender instanceof EntityPlayerMP)) {
            sender.func_145747_a(new ChatComponentText("Эта команда может быть использована только игроками"));
            return;
        }

        // '/shprofile now' throws with the usage text, which is shown as 'Usage: /shprofile'.
        if (args.length != 0) {
            throw new WrongUsageException(this.func_71518_a(sender));
        }

        // The flag is true here, while PayCommand passes false when it refreshes both players
        // after a transfer.
        CabinetMod.handlePlayerData((EntityPlayerMP) sender, true);
    }

    /**
     * Refusing non-players here is what gives the console the permission message that the tests
     * expect.
     */
    @Override
    public boolean func_71519_b(ICommandSender sender) {
        return sender instanceof EntityPlayerMP;
    }

    @Override
    public int func_82362_a() {
        return 0;
    }
}
