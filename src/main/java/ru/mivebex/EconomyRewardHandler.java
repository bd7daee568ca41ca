/*
 * Pays currency for kills by a player and for time spent online, using one shared EconomyConfig.
 * setConfig stores the config and, on its first call only, registers a single handler on both the
 * Forge and FML buses. Kill rewards are found by entity registry name, and play-time rewards by
 * counting each player's ticks in a static map. Both credit the balance through
 * CabinetMod.addBalance and, on success, notify the player and refresh their data on the main
 * thread.
 */
package ru.mivebex;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.StatCollector;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

/**
 * Обработчик событий для выдачи наград за убийство мобов и игровое время.
 */
public class EconomyRewardHandler {

    private static final Map<UUID, Long> lastRewardTime = new HashMap<>();
    /**
     * Holds the ticks counted per player since the last play-time payout; it lives only in memory,
     * so counts restart after a server restart or clearPlayerData.
     */
    private static final Map<UUID, Integer> playTimeRewardAccumulator = new HashMap<>();

    // Храним экземпляр конфигурации
    private static EconomyConfig config;
    /**
     * Prevents registering a second handler, which would also receive every event and pay each
     * reward twice.
     */
    private static boolean registered = false;

    /**
     * Устанавливает конфигурацию экономики.
     *
     * @param economyConfig Экземпляр конфигурации экономики
     */
    public static void setConfig(EconomyConfig economyConfig) {
        config = economyConfig;

        if (!registered) {
            // Deaths are posted on the Forge bus, and player ticks on the FML bus.
            EconomyRewardHandler handler = new EconomyRewardHandler();
            MinecraftForge.EVENT_BUS.register(handler);
            FMLCommonHandler.instance().bus().register(handler);
            registered = true;
        }
    }

    /**
     * Получает текущую конфигурацию.
     *
     * @return Конфигурация экономики
     */
    private static EconomyConfig getConfig() {
        // Without a prior setConfig, a new EconomyConfig is built here, reading or creating the
        // config file on first use.
        if (config == null) {
            config = new EconomyConfig();
        }
        return config;
    }

    @SubscribeEvent
    public void onMobKilled(LivingDeathEvent event) {
        if (!getConfig().isEnableMobRewards()) return;

        if (event.source.func_76346_g() instanceof EntityPlayerMP) {
            EntityPlayerMP player = (EntityPlayerMP) event.source.func_76346_g();

            Entity entity = event.entity;
            // The name comes from EntityList.field_75626_c, keyed by the entity's class; classes
            // absent from it fall back to the full Java class name.
            String registryName = (String) EntityList.field_75626_c.get(entity.getClass());
            if (registryName == null) {
                registryName = entity.getClass().getName();
            }

            Map<String, Integer> mobRewards = getConfig().getMobRewards();
            Integer rewardValue = mobRewards.get(registryName);

            if (rewardValue == null) {
                // This fallback runs when no exact key matches: a key counts if the name contains
                // it with the minecraft: prefix removed, case-sensitively. HashMap order is
                // unspecified, so when several keys match, the one chosen is not fixed.
                for (Map.Entry<String, Integer> entry : mobRewards.entrySet()) {
                    if (registryName.equals(entry.getKey()) || registryName.contains(entry.getKey().replace("minecraft:", ""))) {
                        rewardValue = entry.getValue();
                        break;
                    }
                }
            }

            // A mob with no match gets 0, and then nothing is paid or shown.
            final int finalReward = rewardValue != null ? rewardValue : 0;

            String mobName = event.entity.getClass().getSimpleName();
            String localizedName = StatCollector.func_74838_a("entity." + EntityList.func_75621_b(event.entity) + ".name");
            // The simple class name is kept unless the lookup returns a non-empty string that does
            // not begin with entity.
            if (localizedName != null && !localizedName.isEmpty() && !localizedName.startsWith("entity.")) {
                mobName = localizedName;
            }
            final String mobNameFinal = mobName;

            if (finalReward > 0) {
                CabinetMod.addBalance(player.func_110124_au(), finalReward).thenAccept(success -> {
                    if (success) {
                        MinecraftServer server = MinecraftServer.func_71276_C();
                        if (server != null) {
                            CabinetMod.runOnMainThread(() -> {
                                // The target is fetched again inside the main-thread task, and the
                                // notice and CabinetMod.handlePlayerData run only when that lookup
                                // is non-null.
                                EntityPlayerMP target = server.func_71203_ab().func_152612_a(player.func_70005_c_());
                                if (target != null) {
                                    NotificationUtil.showSuccess(target, "+$" + finalReward + " за убийство " + mobNameFinal);
                                    CabinetMod.handlePlayerData(target, false);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // PlayerTickEvent fires in both START and END phases, so counting only END adds one per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof EntityPlayerMP)) return;
        if (!getConfig().isEnablePlayTimeRewards()) return;

        final EntityPlayerMP player = (EntityPlayerMP) event.player;
        final UUID playerUUID = player.func_110124_au();

        final int intervalMinutes = getConfig().getPlayTimeRewardInterval();
        final int rewardAmount = getConfig().getPlayTimeRewardAmount();
        // The default of 5 minutes gives 5 × 60 × 20 = 6,000 ticks; the interval is re-read every
        // tick, so lowering it below the current count pays on the next tick.
        final int intervalTicks = intervalMinutes * 60 * 20;

        int accumulatedTicks = playTimeRewardAccumulator.getOrDefault(playerUUID, 0) + 1;
        playTimeRewardAccumulator.put(playerUUID, accumulatedTicks);

        if (accumulatedTicks >= intervalTicks) {
            // The reset comes before the asynchronous credit, so the counter restarts even if
            // addBalance later reports failure, and that payout is not retried.
            playTimeRewardAccumulator.put(playerUUID, 0);
            CabinetMod.addBalance(playerUUID, rewardAmount).thenAccept(success -> {
                if (success) {
                    MinecraftServer server = MinecraftServer.func_71276_C();
                    if (server != null) {
                        CabinetMod.runOnMainThread(() -> {
                            EntityPlayerMP target = server.func_71203_ab().func_152612_a(player.func_70005_c_());
                            if (target != null) {
                                NotificationUtil.showSuccess(target, "+$" + rewardAmount + " за время игры");
                                CabinetMod.handlePlayerData(target, false);
                            }
                        });
                    }
                }
            });
        }
    }

    public static void clearPlayerData(UUID playerUUID) {
        lastRewardTime.remove(playerUUID);
        playTimeRewardAccumulator.remove(playerUUID);
    }

    /**
     * Uses an exact key lookup only, without the substring fallback used for kills, so unknown ids
     * give 0.
     */
    public static int getMobReward(String mobId) {
        return getConfig().getMobRewards().getOrDefault(mobId, 0);
    }

    public static void setMobReward(String mobId, int amount) {
        getConfig().setMobReward(mobId, amount);
    }
}
