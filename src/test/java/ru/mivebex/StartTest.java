/*
 * Checks what loading the mod and a login leave behind: the four config files, the five commands,
 * the six permission groups, and a HUD showing the balance fetched from the web API.
 */
package ru.mivebex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The start: the host loads the mod, and a player logs in. */
class StartTest extends TestHost {
    @Test
    void loadingWritesTheConfigsRegistersTheCommandsAndCreatesTheGroups() {
        for (String file : new String[] {"cabinetmod.properties", "ranks.json", "rank_bonuses.json", "cabinet_economy.json"}) {
            assertTrue(new File("config", file).isFile(), file);
        }
        assertTrue(HOST.server.func_71187_D().getCommands().keySet()
                .containsAll(Arrays.asList("shprofile", "shshop", "shbalance", "shpay", "shaddbalance")));
        assertTrue(HOST.getLuckPerms().getGroups()
                .containsAll(Arrays.asList("novichok", "igrok", "opytnyy", "veteran", "master", "legenda")));
    }

    @Test
    void loginPushesTheApiBalanceToTheHud() throws Exception {
        UUID steve = steve().func_110124_au();
        HOST.logout("Steve");
        // Setting -1 first means a balance left over from the earlier login cannot satisfy the
        // wait.
        BalanceHudOverlay.setBalance(-1);
        HOST.login("Steve", true);
        int balance = CabinetMod.getBalance(steve).get();
        await("the HUD balance", () -> hud().contains("Баланс: $" + balance));
    }
}
