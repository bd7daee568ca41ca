/*
 * Drives the shared HOST through logins, ticks, kills and a stop, then polls the web API, player
 * chat and the JSON files under config until the expected state appears. The expected numbers
 * treat 1200 ticks as one minute in the API. Several tests reuse Steve and Alex, so the stop test
 * logs them back in for the tests that follow.
 */
package ru.mivebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/** What runs by itself: login sync, playtime, ranks, rewards, and the save at stop. */
class AutomaticTest extends TestHost {
    /**
     * Reads the whole file as UTF-8 on every call, so each poll sees the latest save.
     */
    private static String file(String name) throws Exception {
        return new String(Files.readAllBytes(new File("config", name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Waits for the text in a config file, which the mod may be rewriting meanwhile. The server
     * does not tick meanwhile, so a total is rewritten with the value it was saved with.
     */
    private static void awaitFile(String name, String text) {
        await(text + " in " + name, () -> file(name).contains(text), false);
    }

    /**
     * Counts matching lines rather than checking whether one exists, so a repeated reward shows up
     * as a higher count.
     */
    private static long chatCount(EntityPlayerMP player, String text) {
        return player.chatReceived.stream().filter(line -> line.contains(text)).count();
    }

    @Test
    void loginSyncsTheProfileToTheApi() throws Exception {
        HOST.login("Newbie", false);
        try {
            await("Newbie's rank in the API", () -> api("GET", "/api/user/byname/Newbie?server=1.7.10", null).get("rank_name").getAsString().equals("Новичок"));
        } finally {
            HOST.logout("Newbie");
        }
    }

    /** Waits until the web API holds that many minutes of playtime for the player. */
    private static void awaitApiPlaytime(String username, int minutes) {
        await(username + "'s " + minutes + " minutes in the API", () -> apiNumber(username, "playtime") == minutes);
    }

    @Test
    void playtimeIsSavedEvery6000TicksAndAtLogout() throws Exception {
        UUID timer = HOST.login("Timer", false).func_110124_au();
        Thread.sleep(1500);
        // 6000 ticks are stored raw in the file and reach the API as 5 minutes.
        HOST.tick(6000);
        awaitFile("playtime_data.json", "\"" + timer + "\":6000");
        awaitApiPlaytime("Timer", 5);

        // 1300 more ticks make 7300, which the logout save turns into 6 whole minutes.
        HOST.tick(1300);
        HOST.logout("Timer");
        awaitApiPlaytime("Timer", 6);
    }

    @Test
    void aFailedLookupAtLoginDoesNotSendTheStoredPlaytimeAgain() throws Exception {
        // Returner's 50 minutes are in the API and, from an earlier run, in the file.
        UUID returner = UUID.nameUUIDFromBytes("OfflinePlayer:Returner".getBytes(StandardCharsets.UTF_8));
        Path data = new File("config", "playtime_data.json").toPath();
        // Under the lock that playtime saves take, so a save still running cannot mix into it.
        synchronized (PlaytimeManager.class) {
            JsonObject totals = Files.exists(data) ? JsonParser.parseString(file("playtime_data.json")).getAsJsonObject() : new JsonObject();
            // 60000 ticks are the 50 minutes that the API already holds for Returner.
            totals.addProperty(returner.toString(), 60000);
            Files.write(data, totals.toString().getBytes(StandardCharsets.UTF_8));
        }
        PlaytimeManager.loadData();

        String url = CabinetMod.PLAYTIME_API_URL;
        // The login's lookup goes to a path that fails. The URL is restored before any ticks, so
        // the later save reaches the API.
        CabinetMod.PLAYTIME_API_URL = API.getUrl() + "/unreachable";
        try {
            HOST.login("Returner", false);
            Thread.sleep(1500);
        } finally {
            CabinetMod.PLAYTIME_API_URL = url;
        }
        HOST.tick(6000);
        // 60000 plus 6000 ticks are 55 minutes; a higher figure would mean the stored 50 were sent
        // a second time.
        awaitApiPlaytime("Returner", 55);
        HOST.logout("Returner");
    }

    @Test
    void anUnreadablePlaytimeFileIsNotOverwritten() throws Exception {
        // The object is never closed, so the file cannot be parsed.
        String cut = "{\"" + UUID.randomUUID() + "\":72000,";
        withConfigFile("playtime_data.json", cut, () -> {
            HOST.login("Reader", false);
            HOST.tick(1300);
            HOST.logout("Reader");
            // 1300 ticks give Reader one minute in the API, and the broken file must still read
            // exactly as it was written.
            awaitApiPlaytime("Reader", 1);
            assertEquals(cut, file("playtime_data.json"));
        });
    }

    @Test
    void aNewRankGivesCurrencyKitsMessageAndGroup() throws Exception {
        EntityPlayerMP ranger = HOST.login("Ranger", false);
        awaitChat(ranger.chatReceived, "Поздравляем! Вы получили ранг Новичок и $100 валюты!");
        awaitChat(ranger.chatReceived, "Вы получили 1 кит(ов) за ранг Новичок!");
        // The Новичок rank kit gives 16 bread and 32 torches.
        assertTrue(HOST.items("Ranger").containsAll(Arrays.asList("minecraft:bread x16", "minecraft:torch x32")));

        HOST.tick(6000);
        HOST.command("Ranger", "/shprofile");
        awaitChat(ranger.chatReceived, "Поздравляем! Вы получили ранг Игрок и $200 валюты!");
        // The group is the transliterated rank name, the same rule that RulesTest checks for
        // transliterateRankName.
        await("the LuckPerms group", () -> HOST.getLuckPerms().getParents("Ranger").contains("igrok (server=1.7.10)"));
        await("the LuckPerms suffix", () -> "Игрок 1 (server=1.7.10)".equals(HOST.getLuckPerms().getSuffix("Ranger")));
        // The pattern finds Ranger's UUID key followed by an array that contains Игрок before its
        // closing bracket.
        await("Ranger's ranks in received_ranks.json", () -> file("received_ranks.json").matches("(?s).*" + ranger.func_110124_au() + "\": \\[[^]]*\"Игрок\".*"));
        HOST.logout("Ranger");
    }

    @Test
    void killingAListedMobPays() throws Exception {
        EntityPlayerMP steve = steve();
        int before = balance(steve);
        // The pig is killed first and pays nothing, so the only credit in the balance is the
        // zombie's 5.
        HOST.kill("Steve", "pig");
        HOST.kill("Steve", "zombie");
        awaitChat(steve.chatReceived, "+$5 за убийство Zombie");
        assertEquals(before + 5, balance(steve));
        assertFalse(steve.chatReceived.stream().anyMatch(line -> line.contains("за убийство Pig")));
    }

    @Test
    void playtimePaysEveryInterval() throws Exception {
        EntityPlayerMP alex = alex();
        long rewards = chatCount(alex, "+$10 за время игры");
        int before = balance(alex);
        HOST.tick(6000);
        await("the playtime reward", () -> chatCount(alex, "+$10 за время игры") == rewards + 1);
        // The balance check is only a lower bound, not an exact sum.
        assertTrue(balance(alex) >= before + 10);
    }

    @Test
    void stoppingSavesThePlaytimeOfEveryOnlinePlayer() throws Exception {
        UUID stopper = HOST.login("Stopper", false).func_110124_au();
        Thread.sleep(1500);
        // 2400 ticks are the 2 minutes, and the raw 2400, that the stop must save.
        HOST.tick(2400);
        try {
            // The web API stand-in answers only once the stop and the logouts after it are done.
            synchronized (API) {
                HOST.stop();
            }
        } finally {
            // The finally puts the server back and logs Steve and Alex in again, so the tests
            // after this one still find them.
            MinecraftServer.setServer(HOST.server);
            HOST.login("Steve", true);
            HOST.login("Alex", false);
        }
        awaitApiPlaytime("Stopper", 2);
        awaitFile("playtime_data.json", "\"" + stopper + "\":2400");
        // The logout that follows the stop does not send the same minutes again.
        HOST.pass(500);
        assertEquals(2, apiNumber("Stopper", "playtime"));
    }
}
