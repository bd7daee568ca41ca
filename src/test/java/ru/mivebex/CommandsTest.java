/*
 * Runs commands through HOST.command, either as the console with a null sender or as a named
 * player. It then checks chat lines, balances and the text of the open screen and HUD. Each check
 * polls with awaitChat or await, because replies such as balances and transfer results arrive
 * after asynchronous API calls.
 */
package ru.mivebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cpw.mods.fml.common.Loader;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.entity.player.EntityPlayerMP;

import org.junit.jupiter.api.Test;

/** The owner's and players' commands, run as the host runs them. */
class CommandsTest extends TestHost {
    /**
     * The server's own chat list, where the replies to console commands land.
     */
    private static final List<String> CONSOLE = HOST.server.chatReceived;

    @Test
    void operatorCreditsAPlayer() throws Exception {
        EntityPlayerMP alex = alex();
        int before = balance(alex);
        HOST.command(null, "shaddbalance Alex 25");
        awaitChat(CONSOLE, "Игроку Alex начислено 25 валюты");
        awaitChat(alex.chatReceived, "Вам начислено 25 валюты!");
        assertEquals(before + 25, balance(alex));

        HOST.command(null, "shaddbalance Alex");
        awaitChat(CONSOLE, "Usage: /shaddbalance <player> <amount>");
        HOST.command(null, "shaddbalance Nobody 5");
        awaitChat(CONSOLE, "Игрок Nobody не найден");
        HOST.command(null, "shaddbalance Alex abc");
        awaitChat(CONSOLE, "'abc' is not a valid number");
        HOST.command("Alex", "/shaddbalance Alex 5");
        awaitChat(alex.chatReceived, "You do not have permission to use this command.");
        // Each refused call above leaves the 25 as the only change: wrong usage, unknown player,
        // bad number and missing permission.
        assertEquals(before + 25, balance(alex));
    }

    @Test
    void profileCommandOpensTheProfileWithTheApiNumbers() throws Exception {
        assertProfileOpens();
    }

    @Test
    void profileOpensWithoutLuckPermsToo() throws Exception {
        Set<String> mods = new LinkedHashSet<>(Loader.getLoadedMods());
        Set<String> without = new LinkedHashSet<>(mods);
        without.remove("luckperms");
        // The profile is then opened with luckperms absent from the loaded mod set; the finally
        // puts the original set back for later tests.
        Loader.setLoadedMods(without);
        try {
            assertProfileOpens();
        } finally {
            Loader.setLoadedMods(mods);
        }
    }

    private static void assertProfileOpens() throws Exception {
        EntityPlayerMP steve = steve();
        // func_147108_a(null) runs first, so the awaited PlayerProfileScreen comes from this
        // command and not from an earlier one.
        HOST.mc.func_147108_a(null);
        HOST.command("Steve", "/shprofile");
        await("the profile screen", () -> screen().startsWith("PlayerProfileScreen"));
        int minutes = PlaytimeManager.getPlaytimeMinutes(steve.func_110124_au());
        String screen = screen();
        // With 135 minutes, for instance, the expected line is 'Время: 2ч 15м', and the rank is
        // looked up for 2 hours.
        for (String text : Arrays.asList("Ник: Steve", "Группа: VIP", "Баланс: $" + balance(steve),
                "Время: " + minutes / 60 + "ч " + minutes % 60 + "м", "Ранг: " + CabinetMod.getRankForPlayer(minutes / 60).getName())) {
            assertTrue(screen.contains(text), text + " in " + screen);
        }
        awaitShopRequests();
    }

    @Test
    void shopCommandOpensTheShopWithTheApiItems() {
        HOST.command("Steve", "/shshop");
        await("the shop screen", () -> screen().startsWith("ShopScreen"));
        String screen = screen();
        // The diamond's '$90 (-10%)' shows that the API's discount reaches the screen.
        assertTrue(screen.contains("Алмаз") && screen.contains("$90 (-10%)") && screen.contains("Маяк"), screen);
    }

    @Test
    void balanceCommandTellsTheBalanceAndSetsTheHud() throws Exception {
        int balance = balance(steve());
        HOST.command("Steve", "/shbalance");
        awaitChat(steve().chatReceived, "Ваш баланс: $" + balance);
        assertTrue(hud().contains("Баланс: $" + balance));
    }

    @Test
    void payMovesCurrencyToAnotherPlayer() throws Exception {
        EntityPlayerMP steve = steve();
        EntityPlayerMP alex = alex();
        int steveBefore = balance(steve);
        int alexBefore = balance(alex);
        HOST.command("Steve", "/shpay Alex 7");
        awaitChat(steve.chatReceived, "Вы перевели 7 валюты игроку Alex");
        awaitChat(alex.chatReceived, "Игрок Steve перевел вам 7 валюты!");
        assertEquals(steveBefore - 7, balance(steve));
        assertEquals(alexBefore + 7, balance(alex));

        // A far larger amount takes the failure branch, and the balance stays where the first
        // transfer left it.
        HOST.command("Steve", "/shpay Alex 99999999");
        awaitChat(steve.chatReceived, "Не удалось перевести валюту");
        assertEquals(steveBefore - 7, balance(steve));
    }

    @Test
    void newCommandsRefuseTheConsole() {
        for (String command : new String[] {"shprofile", "shbalance", "shpay Steve 5"}) {
            // Each command must return 0 from HOST.command and print the permission message. The
            // list is cleared so that the next await sees only the next command's reply.
            assertEquals(0, HOST.command(null, command));
            awaitChat(CONSOLE, "You do not have permission to use this command.");
            CONSOLE.clear();
        }
    }

    @Test
    void newCommandsRefuseAWrongArgumentCount() {
        List<String> chat = steve().chatReceived;
        HOST.command("Steve", "/shprofile now");
        awaitChat(chat, "Usage: /shprofile");
        HOST.command("Steve", "/shbalance now");
        awaitChat(chat, "Usage: /shbalance");
        HOST.command("Steve", "/shpay Alex");
        // One argument for /shpay is just as wrong as any argument for the other two commands.
        awaitChat(chat, "Usage: /shpay <player> <amount>");
    }

    @Test
    void payRefusesAPlayerWhoIsNotOnline() {
        HOST.command("Steve", "/shpay Nobody 5");
        awaitChat(steve().chatReceived, "Игрок Nobody не найден");
    }
}
