/*
 * Checks the rules behind the timed jobs against the default config. These cover rank and level
 * borders by hours of playtime, the time left to the next step, rank-name transliteration, mob
 * rewards and kit cooldowns. They also cover unreadable JSON files, the move onto the server
 * thread and the calls other mods use. Private members are reached by reflection, and the spider
 * reward and the reward-record flag are put back in finally blocks.
 */
package ru.mivebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.entity.player.EntityPlayerMP;

import org.junit.jupiter.api.Test;

import ru.mivebex.ftbquests.FTBQuestsIntegration;

/** The rules the jobs rest on, with the default ranks.json the mod writes on its first start. */
class RulesTest extends TestHost {
    @Test
    void rankAndLevelFollowPlaytimeAtTheBorders() {
        // 49 hours is still Новичок and 50 is Игрок; a negative playtime has no rank.
        assertEquals("Новичок", CabinetMod.getRankForPlayer(49).getName());
        assertEquals("Игрок", CabinetMod.getRankForPlayer(50).getName());
        assertNull(CabinetMod.getRankForPlayer(-1));
        assertEquals(1, CabinetMod.getCurrentRankLevel(0));
        // Level 1 runs from 0 to 54 hours; level 2 starts at 55, level 11 at 300 and level 50 at
        // 5000.
        assertEquals(1, CabinetMod.getCurrentRankLevel(54));
        assertEquals(2, CabinetMod.getCurrentRankLevel(55));
        assertEquals(10, CabinetMod.getCurrentRankLevel(299));
        assertEquals(11, CabinetMod.getCurrentRankLevel(300));
        assertEquals(49, CabinetMod.getCurrentRankLevel(4999));
        assertEquals(50, CabinetMod.getCurrentRankLevel(5000));
        assertEquals(-1, CabinetMod.getCurrentRankLevel(-1));
    }

    @Test
    void timeToNextRankOrLevelAtTheBorders() {
        // 0 hours leaves 50 hours to Игрок 1, written as 2д 2ч (48 + 2).
        assertEquals("До ранга Игрок 1: 2д 2ч", CabinetMod.getTimeToNextRankOrLevelString(0));
        assertEquals("До ранга Игрок 1: 1ч", CabinetMod.getTimeToNextRankOrLevelString(49));
        assertEquals("До ранга Игрок 2: 5ч", CabinetMod.getTimeToNextRankOrLevelString(50));
        // From 95 hours the next step is Опытный 11 at 300, so 205 hours remain: 8 days of 24 plus
        // 13.
        assertEquals("До ранга Опытный 11: 8д 13ч", CabinetMod.getTimeToNextRankOrLevelString(95));
        // 4000 to 5000 is 1000 hours, which is 41 days and 16 hours; at 5000 there is no next
        // step.
        assertEquals("До ранга Легенда: 41д 16ч", CabinetMod.getTimeToNextRankOrLevelString(4000));
        assertNull(CabinetMod.getTimeToNextRankOrLevelString(5000));
        assertNull(CabinetMod.getTimeToNextRankOrLevelString(-1));
    }

    @Test
    void rankNamesTransliterateToGroupNames() throws Exception {
        // transliterateRankName is private, so it is called through reflection.
        Method transliterate = CabinetMod.class.getDeclaredMethod("transliterateRankName", String.class);
        transliterate.setAccessible(true);
        // Letters are lowercased, spaces become underscores and the hyphen is dropped. A name of
        // symbols only, such as '!!!', or null becomes 'default'.
        assertEquals("master_2", transliterate.invoke(null, "Мастер 2"));
        assertEquals("shchityozh", transliterate.invoke(null, "Щит-Ёж"));
        assertEquals("obyom_vip", transliterate.invoke(null, "Объём VIP"));
        assertEquals("default", transliterate.invoke(null, "!!!"));
        assertEquals("default", transliterate.invoke(null, (Object) null));
    }

    @Test
    void mobRewardsAreLookedUpAndSet() throws Exception {
        assertEquals(5, EconomyRewardHandler.getMobReward("minecraft:zombie"));
        assertEquals(0, EconomyRewardHandler.getMobReward("minecraft:pig"));
        EntityPlayerMP alex = alex();
        EconomyRewardHandler.setMobReward("minecraft:spider", 7);
        try {
            int before = balance(alex);
            HOST.kill("Alex", "spider");
            awaitChat(alex.chatReceived, "+$7 за убийство Spider");
            assertEquals(before + 7, balance(alex));
        } finally {
            // Puts the spider reward back to 5 even if the kill checks fail.
            EconomyRewardHandler.setMobReward("minecraft:spider", 5);
        }
        EconomyRewardHandler.setMobReward("minecraft:witch", 0);
        assertEquals(0, EconomyRewardHandler.getMobReward("minecraft:witch"));
    }

    @Test
    void kitsHonourTheirCooldown() throws Exception {
        CooldownManager cooldowns = new CooldownManager();
        UUID player = UUID.randomUUID();
        // A cooldown of -1 means one use ever: allowed before it, refused after it.
        assertTrue(cooldowns.canUseKit(player, "starter", -1));
        cooldowns.setKitUsed(player, "starter");
        assertFalse(cooldowns.canUseKit(player, "starter", -1));
        cooldowns.setKitUsed(player, "daily");
        assertFalse(cooldowns.canUseKit(player, "daily", 24));
        // With a 24-hour cooldown just started, more than 23 hours remain, that is more than
        // 82,800,000 ms.
        assertTrue(cooldowns.getRemainingCooldown(player, "daily", 24) > 23 * 3600 * 1000L);

        // A file cut short, as by an interrupted save, leaves no cooldowns rather than failing.
        withConfigFile("player_cooldowns.json", "{\"", () -> assertTrue(new CooldownManager().canUseKit(player, "starter", -1)));

        // The starter kit, through the rank reward, is given once only.
        EntityPlayerMP alex = alex();
        BonusConfig.Bonus novice = CabinetMod.getBonusConfig().getRankBonus("Новичок");
        assertTrue(HOST.items("Alex").contains("minecraft:bread x16"));
        List<String> items = HOST.items("Alex");
        // The inventory list taken just before must come back unchanged after the Новичок kits are
        // offered again.
        KitRewardHandler.giveRankKits(alex, novice, "Новичок");
        assertEquals(items, HOST.items("Alex"));
    }

    @Test
    void anUnreadableRewardRecordWithholdsRewardsAndIsKept() throws Exception {
        Method load = RankRewardHandler.class.getDeclaredMethod("loadReceivedRanks");
        load.setAccessible(true);
        try {
            withConfigFile("received_ranks.json", "{\"", () -> {
                // Loading the cut file marks the record unreadable, and a reward check at 2000
                // hours must then leave the file exactly as it was.
                load.invoke(null);
                RankRewardHandler.checkAndRewardRank(alex(), CabinetMod.getRankForPlayer(2000), 2000);
                assertEquals("{\"", new String(Files.readAllBytes(new File("config", "received_ranks.json").toPath()), StandardCharsets.UTF_8));
            });
        } finally {
            // The flag is cleared by reflection so that later tests get rank rewards again.
            Field unreadable = RankRewardHandler.class.getDeclaredField("receivedRanksUnreadable");
            unreadable.setAccessible(true);
            unreadable.setBoolean(null, false);
        }
    }

    @Test
    void workFromAPoolThreadRunsOnTheServerThread() throws Exception {
        AtomicReference<Thread> ranOn = new AtomicReference<>();
        // get() waits only for the pool task, so the await is still needed until the queued work
        // has run. The thread it recorded must be this test's own thread.
        CabinetMod.getExecutorService().submit(() -> CabinetMod.runOnMainThread(() -> ranOn.set(Thread.currentThread()))).get();
        await("the task", () -> ranOn.get() != null);
        assertEquals(Thread.currentThread(), ranOn.get());
    }

    @Test
    void publicCallsForOtherMods() throws Exception {
        assertTrue(FTBQuestsIntegration.isFTBQuestsLoaded());
        EntityPlayerMP alex = alex();
        int before = balance(alex);
        FTBQuestsIntegration.rewardPlayer(alex, 15);
        awaitChat(alex.chatReceived, "+$15 валюты за выполнение квеста!");
        assertEquals(before + 15, balance(alex));

        assertEquals("VIP", CabinetMod.getDisplayNameForGroup("vip"));
        // Group lookup ignores case, so BUILDER finds Builder, and an empty name gives null.
        assertEquals("Builder", CabinetMod.getDisplayNameForGroup("BUILDER"));
        assertEquals("Архитектор", CabinetMod.getDisplayNameForGroup("architect"));
        assertNull(CabinetMod.getDisplayNameForGroup(""));

        BattlePassProgress progress = new BattlePassProgress(2, 0, 1200, false, 1, Arrays.asList(
                new BattlePassLevel(10, 1, 0, "currency", "", 10, false, ""),
                new BattlePassLevel(11, 2, 1000, "currency", "", 20, false, ""),
                new BattlePassLevel(12, 3, 1500, "item", "minecraft:diamond", 1, true, "")), Collections.singleton(10));
        // The level thresholds are 0, 1000 and 1500. With 1200 experience, 300 more reach 1500,
        // and 200 have been earned since 1000.
        assertEquals(300, progress.getExperienceForNextLevel());
        assertEquals(200, progress.getCurrentExperienceForLevel());
        // Only reward 10 is in the claimed set.
        assertTrue(progress.isRewardClaimed(10));
        assertFalse(progress.isRewardClaimed(11));
    }
}
