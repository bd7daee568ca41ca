/*
 * Connects a Forge server to an external web API for player balance, playtime ranks, profile data
 * and an item shop, and maps playtime ranks onto LuckPerms permission groups. Static
 * initialization reads config/cabinetmod.properties into the public static settings. init loads
 * config/ranks.json into a rank list kept sorted by descending minimum hours, which the rank and
 * level methods scan from the top. HTTP calls run on the shared cached executor, and work that
 * must touch players is queued with runOnMainThread and drained in onServerTick, where packets are
 * sent and LuckPerms console commands run. handlePlayerData is the central profile path: it posts
 * the locally computed rank, reads the API profile back, recomputes the rank from the larger
 * playtime and, when asked, opens the profile GUI.
 */
package ru.mivebex;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartedEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppingEvent;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import cpw.mods.fml.relauncher.Side;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.mivebex.client.InventoryButtonHandler;
import ru.mivebex.ftbquests.FTBQuestsIntegration;
import ru.mivebex.network.PacketHandler;
import ru.mivebex.network.packet.OpenProfileGuiPacket;
import ru.mivebex.network.packet.UpdateBalancePacket;

@Mod(
        modid = "cabinet",
        name = "Cabinet",
        version = "1.0.0"
)
public class CabinetMod {
    public static final String MODID = "cabinet";
    public static final String MODNAME = "Cabinet";
    public static final String VERSION = "1.0.0";

    public static final Logger LOGGER = LogManager.getLogger(MODID);

    /**
     * Sent as the X-Api-Key header on every request this class makes. The static initializer
     * replaces it from api_secret, and both the built-in default and the placeholder written into
     * a fresh config file trigger the error banner at startup.
     */
    public static String API_SECRET = "default_secret";

    /**
     * Passed to the API as the "server" JSON field or query parameter, and appended as a server=
     * context to LuckPerms commands. Balances, playtime and rank groups are therefore kept apart
     * per configured server name.
     */
    public static String SERVER_NAME = "1.7.10";

    /**
     * Base URL of the web API (balance, profile, shop), and of the playtime API that
     * PlaytimeManager reports to. The static block below replaces them from the config file.
     */
    public static String API_URL = "https://cabinet-portal.example";
    public static String PLAYTIME_API_URL = "https://playtime.example";

    /**
     * When true, the local playtime total counts in the profile when it is ahead of the API's, and
     * the in-class playtime timer loop keeps running.
     */
    public static boolean ENABLE_PLAYTIME_TRACKING = true;

    /**
     * Rank thresholds from config/ranks.json. loadRanks sorts them by descending min_hours, and
     * getRankForPlayer and getTimeToNextRankOrLevelString depend on that order. An empty list
     * makes every rank lookup return null.
     */
    private static final List<Rank> ranks = new ArrayList<>();
    /**
     * Shared bonus table, filled in init after loadRanks. Its per-rank permission groups take
     * priority over transliterated rank names when a LuckPerms group is chosen.
     */
    private static final BonusConfig bonusConfig = new BonusConfig();
    private static final CooldownManager cooldownManager = new CooldownManager();
    private static final EconomyConfig economyConfig = new EconomyConfig();
    private static final Gson gson = new Gson();
    /**
     * One cached pool serves every HTTP request, delayed login task and nested follow-up request.
     * It creates threads on demand, so submitted tasks run concurrently and their completion order
     * is not fixed.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Maps a lowercase group name to a label. The static initializer fills it with built-in
     * entries and then overrides them with group_display.* properties, and getDisplayNameForGroup
     * reads it.
     */
    private static final Map<String, String> groupDisplayNames = new HashMap<>();

    public static final Map<String, AtomicBoolean> shopItemsRequestInProgress = new ConcurrentHashMap<>();

    /**
     * Tasks handed to the server thread; onServerTick runs them at the end of the next tick.
     */
    private static final Queue<Runnable> mainThreadTasks = new ConcurrentLinkedQueue<>();

    /**
     * Queues the task for the server thread when a server exists. Otherwise it runs the task at
     * once on the caller's thread, so in that case a task cannot assume it is on the server
     * thread. Queued tasks run at the end of the next server tick, in insertion order.
     */
    public static void runOnMainThread(Runnable task) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server != null) {
            mainThreadTasks.add(task);
        } else {
            LOGGER.warn("Attempted to run task on main thread, but server is null.");
            task.run();
        }
    }

    public static BonusConfig getBonusConfig() {
        return bonusConfig;
    }

    public static CooldownManager getCooldownManager() {
        return cooldownManager;
    }

    public static ExecutorService getExecutorService() {
        return executorService;
    }
    
    /**
     * Returns null for null or empty input. Otherwise it returns the configured label for the
     * lowercased name, or failing that the name with its first letter upper-cased and the rest
     * lower-cased. For example, "VIP" finds the "vip" entry and returns "VIP", while "builder" has
     * no entry and becomes "Builder".
     */
    public static String getDisplayNameForGroup(String groupName) {
        if (groupName == null || groupName.isEmpty()) {
            return null;
        }
        String displayName = groupDisplayNames.get(groupName.toLowerCase());
        if (displayName != null && !displayName.isEmpty()) {
            return displayName;
        }
        
        return groupName.substring(0, 1).toUpperCase() + groupName.substring(1).toLowerCase();
    }

    static {
        // Runs once when the class is first initialized, before any instance handler, so every
        // static setting is in place before a request uses it. The path is relative to the process
        // working directory.
        File configFile = new File("config/cabinetmod.properties");
        try {
            // A missing file is created with every known key and is then read back by the same
            // code below. A first start therefore runs with the placeholder secret until the file
            // is edited.
            if (!configFile.exists()) {
                configFile.getParentFile().mkdirs();
                try (FileWriter writer = new FileWriter(configFile)) {
                    writer.write("# Конфигурация Cabinet Mod\n");
                    writer.write("# Секретный ключ API для авторизации запросов к серверу\n");
                    writer.write("# Получите его у администратора сервера Northwind\n");
                    writer.write("api_secret=your_api_secret_here\n");
                    writer.write("# Имя сервера для разделения данных (время игры, ранги) по серверам\n");
                    writer.write("# Например: 1.7.10, 1.20.1, main, test и т.д.\n");
                    writer.write("server_name=1.7.10\n");
                    writer.write("# Адрес веб-API сайта и адрес API времени игры\n");
                    writer.write("api_url=https://cabinet-portal.example\n");
                    writer.write("playtime_api_url=https://playtime.example\n");
                    writer.write("# Включить подсчет времени игры в моде (по умолчанию true, использует PlaytimeManager)\n");
                    writer.write("# Установите false только если хотите использовать внешний плагин\n");
                    writer.write("enable_playtime_tracking=true\n");
                }
                LOGGER.warn("Создан файл конфигурации: " + configFile.getAbsolutePath());
                LOGGER.warn("ПОЖАЛУЙСТА, УКАЖИТЕ ВАШ API_SECRET в файле config/cabinetmod.properties!");
            }

            Properties props = new Properties();
            // Reading through a UTF-8 Reader lets Properties keep non-ASCII values, such as
            // Cyrillic group labels, as written. The InputStream overload of Properties.load would
            // decode them as ISO-8859-1.
            try (Reader reader = new InputStreamReader(new FileInputStream(configFile), StandardCharsets.UTF_8)) {
                props.load(reader);
            }
            // Each getProperty falls back to the value the field was declared with, so a key
            // missing from an existing file leaves that setting at its default.
            // enable_playtime_tracking becomes false for any value other than a case-insensitive
            // "true".
            API_SECRET = props.getProperty("api_secret", "default_secret");
            SERVER_NAME = props.getProperty("server_name", "1.7.10");
            API_URL = props.getProperty("api_url", "https://cabinet-portal.example");
            PLAYTIME_API_URL = props.getProperty("playtime_api_url", "https://playtime.example");
            ENABLE_PLAYTIME_TRACKING = Boolean.parseBoolean(props.getProperty("enable_playtime_tracking", "true"));

            // Built-in labels are set first so that group_display.<group> entries from the file
            // can replace them. Keys are stored lowercase to match the lowercased lookup in
            // getDisplayNameForGroup.
            groupDisplayNames.clear();
            groupDisplayNames.put("admin", "Admin");
            groupDisplayNames.put("administrator", "Admin");
            groupDisplayNames.put("moderator", "Moderator");
            groupDisplayNames.put("mod", "Moderator");
            groupDisplayNames.put("vip", "VIP");
            groupDisplayNames.put("premium", "Premium");
            groupDisplayNames.put("default", "Player");
            groupDisplayNames.put("player", "Player");
            groupDisplayNames.put("user", "Player");
            
            // For example, group_display.VIP=Gold stores "vip" -> "Gold". An empty value is
            // skipped, so the built-in label for that group stays.
            for (String key : props.stringPropertyNames()) {
                if (key.startsWith("group_display.")) {
                    String groupName = key.substring("group_display.".length());
                    String displayName = props.getProperty(key);
                    if (displayName != null && !displayName.isEmpty()) {
                        groupDisplayNames.put(groupName.toLowerCase(), displayName);
                    }
                }
            }

            // Only logs. Requests still go out with whatever secret is set.
            if (API_SECRET.equals("default_secret") || API_SECRET.equals("your_api_secret_here")) {
                LOGGER.error("================================================");
                LOGGER.error("ВНИМАНИЕ: API_SECRET не настроен!");
                LOGGER.error("Укажите ваш API_SECRET в файле: " + configFile.getAbsolutePath());
                LOGGER.error("================================================");
            }
        } catch (Exception e) {
            LOGGER.error("Не удалось загрузить секретный ключ CabinetMod: " + e);
            LOGGER.error("Используется значение по умолчанию. Укажите API_SECRET в config/cabinetmod.properties");
        }
    }

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        // Creates the mod's single packet channel and stores it in the public static network field
        // before packet registration runs. This happens on both client and server.
        network = NetworkRegistry.INSTANCE.newSimpleChannel("cabinet");
        
        PacketHandler.register();
        
        // Client-side event registration runs only in the client process, so a dedicated server
        // skips it.
        if (event.getSide().isClient()) {
            ClientEvents.register();
        }
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        // This instance is registered on both buses. The FML bus delivers the login and logout
        // events and the server ticks, and the Forge bus delivers CommandEvent.
        FMLCommonHandler.instance().bus().register(this);
        MinecraftForge.EVENT_BUS.register(this);

        // The inventory button handler goes on the Forge bus on the client side only.
        if (event.getSide() == Side.CLIENT) {
            MinecraftForge.EVENT_BUS.register(new InventoryButtonHandler());
        }

        // Order matters here. The default bonus file is generated from the loaded rank list, so
        // loadRanks must run first, and bonusConfig.load must run after generation so that a newly
        // written default is what gets loaded. The reward handlers receive their configs only
        // after loading.
        loadRanks();
        BonusConfig.generateDefaultConfig(ranks);
        bonusConfig.load();
        
        EconomyRewardHandler.setConfig(economyConfig);
        RankRewardHandler.setBonusConfig(bonusConfig);
        
        // One PlaytimeManager instance listens on both the Forge and the FML buses. Its saved data
        // is loaded during init, which comes before the server starts and players can join.
        PlaytimeManager playtimeManager = new PlaytimeManager();
        MinecraftForge.EVENT_BUS.register(playtimeManager);
        FMLCommonHandler.instance().bus().register(playtimeManager);
        PlaytimeManager.loadData();
        LOGGER.info("PlaytimeManager зарегистрирован и загружен");

        FTBQuestsIntegration.checkFTBQuests();
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        // The five chat commands are registered with the server being started.
        event.registerServerCommand(new CabinetCommand());
        event.registerServerCommand(new ShopCommand());
        event.registerServerCommand(new BalanceCommand());
        event.registerServerCommand(new PayCommand());
        event.registerServerCommand(new AddBalanceCommand());
    }

    @Mod.EventHandler
    public void serverStopping(FMLServerStoppingEvent event) {
        LOGGER.info("Сервер останавливается, сохраняем время игры всех игроков...");
        // Runs in the stopping phase, so players are still present when PlaytimeManager saves
        // their totals.
        PlaytimeManager.saveAllPlayers();
    }

    /**
     * Writes six default ranks when config/ranks.json is absent, then parses the file into Rank
     * objects. A failed write is only logged. The read below then fails and is logged too, which
     * leaves the rank list unchanged, meaning empty on first load.
     */
    private void loadRanks() {
        File ranksFile = new File("config/ranks.json");
        if (!ranksFile.exists()) {
            try {
                ranksFile.getParentFile().mkdirs();
                try (FileWriter writer = new FileWriter(ranksFile)) {
                    writer.write("[\n");
                    writer.write("  {\n");
                    writer.write("    \"min_hours\": 5000,\n");
                    writer.write("    \"name\": \"Легенда\",\n");
                    writer.write("    \"description\": \"Высший ранг сервера. Эксклюзивные привилегии, уникальные награды и особый статус в сообществе.\",\n");
                    writer.write("    \"min_rank\": 50,\n");
                    writer.write("    \"max_rank\": 50,\n");
                    writer.write("    \"hours_per_rank\": 0\n");
                    writer.write("  },\n");
                    writer.write("  {\n");
                    writer.write("    \"min_hours\": 2000,\n");
                    writer.write("    \"name\": \"Мастер\",\n");
                    writer.write("    \"description\": \"Опытный игрок с глубокими знаниями сервера. Доступ к эксклюзивным функциям и привилегиям.\",\n");
                    writer.write("    \"min_rank\": 31,\n");
                    writer.write("    \"max_rank\": 49,\n");
                    writer.write("    \"hours_per_rank\": 100\n");
                    writer.write("  },\n");
                    writer.write("  {\n");
                    writer.write("    \"min_hours\": 1000,\n");
                    writer.write("    \"name\": \"Ветеран\",\n");
                    writer.write("    \"description\": \"Долгожитель сервера. Расширенные возможности и бонусы за преданность.\",\n");
                    writer.write("    \"min_rank\": 21,\n");
                    writer.write("    \"max_rank\": 30,\n");
                    writer.write("    \"hours_per_rank\": 100\n");
                    writer.write("  },\n");
                    writer.write("  {\n");
                    writer.write("    \"min_hours\": 300,\n");
                    writer.write("    \"name\": \"Опытный\",\n");
                    writer.write("    \"description\": \"Активный участник сервера. Дополнительные награды и возможности.\",\n");
                    writer.write("    \"min_rank\": 11,\n");
                    writer.write("    \"max_rank\": 20,\n");
                    writer.write("    \"hours_per_rank\": 30\n");
                    writer.write("  },\n");
                    writer.write("  {\n");
                    writer.write("    \"min_hours\": 50,\n");
                    writer.write("    \"name\": \"Игрок\",\n");
                    writer.write("    \"description\": \"Регулярный посетитель сервера. Базовые бонусы и привилегии.\",\n");
                    writer.write("    \"min_rank\": 1,\n");
                    writer.write("    \"max_rank\": 10,\n");
                    writer.write("    \"hours_per_rank\": 5\n");
                    writer.write("  },\n");
                    writer.write("  {\n");
                    writer.write("    \"min_hours\": 0,\n");
                    writer.write("    \"name\": \"Новичок\",\n");
                    writer.write("    \"description\": \"Добро пожаловать на сервер! Начните свой путь и получайте награды за активность.\",\n");
                    writer.write("    \"min_rank\": 1,\n");
                    writer.write("    \"max_rank\": 1,\n");
                    writer.write("    \"hours_per_rank\": 0\n");
                    writer.write("  }\n");
                    writer.write("]\n");
                }
                LOGGER.info("Создан файл рангов по умолчанию: " + ranksFile.getAbsolutePath());
            } catch (Exception e) {
                LOGGER.error("Не удалось создать файл рангов: " + e);
            }
        }

        // An empty file or a JSON null parses to null and keeps the previous list. A malformed
        // file throws into the catch and also keeps it.
        try (FileReader reader = new FileReader(ranksFile)) {
            Type rankListType = new TypeToken<ArrayList<Rank>>(){}.getType();
            List<Rank> loadedRanks = gson.fromJson(reader, rankListType);
            if (loadedRanks != null) {
                ranks.clear();
                ranks.addAll(loadedRanks);
                // The descending sort by min_hours lets getRankForPlayer return the first rank
                // whose threshold is met, which is then the highest one reached. Ties keep file
                // order because List.sort is stable.
                ranks.sort(Comparator.comparingInt(Rank::getMinHours).reversed());
                LOGGER.info("Загружено рангов: " + ranks.size());
            }
        } catch (Exception e) {
            LOGGER.error("Не удалось загрузить ранги: " + e);
        }
    }

    /**
     * Linear scan over the descending list. With the default ranks, 350 hours skips 5000, 2000 and
     * 1000 and stops at the 300-hour rank. Returns null for an empty list, or when the hours are
     * below every threshold, such as negative hours with the defaults.
     */
    public static Rank getRankForPlayer(int playTimeHours) {
        for (Rank rank : ranks) {
            if (playTimeHours >= rank.getMinHours()) {
                return rank;
            }
        }
        return null;
    }

    /**
     * Returns -1 when no rank applies, and min_rank for a rank with hours_per_rank 0. Otherwise
     * the level grows by one for every hours_per_rank hours above min_hours and is capped at
     * max_rank. With the default 300-hour rank (levels 11 to 20, 30 hours each), 350 hours gives
     * 11 + 50 / 30 = 12, and 700 hours would give 24, capped to 20.
     */
    public static int getCurrentRankLevel(int playTimeHours) {
        Rank currentRank = getRankForPlayer(playTimeHours);
        if (currentRank == null) {
            return -1;
        }
        if (currentRank.getHoursPerRank() == 0) {
            return currentRank.getMinRank();
        }
        int hoursInRank = playTimeHours - currentRank.getMinHours();
        // For a rank chosen by getRankForPlayer the threshold was met, so this branch only keeps
        // the level from dropping below min_rank.
        if (hoursInRank < 0) {
            return currentRank.getMinRank();
        }
        int levelsGained = hoursInRank / currentRank.getHoursPerRank();
        int currentLevel = currentRank.getMinRank() + levelsGained;
        return Math.min(currentLevel, currentRank.getMaxRank());
    }

    /**
     * Builds the profile text for the next step, or returns null when there is none. The first
     * branch targets the next level inside the current rank. The second targets the first level of
     * the next rank in the list, and is used once the rank has a single level or the player is at
     * its top level. Remaining hours are split into days and hours, with the day part left out
     * when under a day.
     */
    public static String getTimeToNextRankOrLevelString(int playTimeHours) {
        Rank currentRank = getRankForPlayer(playTimeHours);
        if (currentRank == null) return null;

        int currentLevel = getCurrentRankLevel(playTimeHours);
        // With the default 300-hour rank, 350 hours is level 12. Level 13 starts at 300 + (13 -
        // 11) * 30 = 360 hours, so 10 hours remain and the text names the rank with level 13. For
        // a level below max_rank the remaining hours always come out positive.
        if (currentRank.getHoursPerRank() > 0 && currentLevel < currentRank.getMaxRank()) {
            int nextLevel = currentLevel + 1;
            int hoursForNextLevel = currentRank.getMinHours() + (nextLevel - currentRank.getMinRank()) * currentRank.getHoursPerRank();
            int hoursRemaining = hoursForNextLevel - playTimeHours;
            if (hoursRemaining > 0) {
                String rankNameWithLevel = currentRank.getName() + " " + nextLevel;
                // For example, 50 remaining hours become 2 days and 2 hours.
                int days = hoursRemaining / 24;
                int hours = hoursRemaining % 24;
                return days > 0 ? "До ранга " + rankNameWithLevel + ": " + days + "д " + hours + "ч" : "До ранга " + rankNameWithLevel + ": " + hours + "ч";
            }
        }

        // Reached when the rank has a single level or the player is at max_rank.
        if (currentRank.getHoursPerRank() == 0 || currentLevel >= currentRank.getMaxRank()) {
            int currentRankIndex = -1;
            for (int i = 0; i < ranks.size(); i++) {
                Rank r = ranks.get(i);
                // Matching on both name and min_hours finds the current entry even when two ranks
                // share a name.
                if (r.getName().equals(currentRank.getName()) && r.getMinHours() == currentRank.getMinHours()) {
                    currentRankIndex = i;
                    break;
                }
            }

            // Ranks are sorted by descending hours, so the next rank is the previous entry
            if (currentRankIndex > 0) {
                Rank nextRank = ranks.get(currentRankIndex - 1);
                // Skips a neighbour with an equal threshold. With the default ranks, 290 hours is
                // the 50-hour rank at its capped level 10. The previous entry is the 300-hour
                // rank, 10 hours away, and because that rank has levels its name is shown with its
                // min_rank of 11.
                if (nextRank.getMinHours() > playTimeHours && nextRank.getMinHours() > currentRank.getMinHours()) {
                    int hoursRemaining = nextRank.getMinHours() - playTimeHours;
                    if (hoursRemaining > 0) {
                        String nextRankName = nextRank.getName();
                        if (nextRank.getHoursPerRank() > 0) {
                            nextRankName = nextRankName + " " + nextRank.getMinRank();
                        }
                        int days = hoursRemaining / 24;
                        int hours = hoursRemaining % 24;
                        return days > 0 ? "До ранга " + nextRankName + ": " + days + "д " + hours + "ч" : "До ранга " + nextRankName + ": " + hours + "ч";
                    }
                }
            }
        }

        // Null for the top rank of the list at its last level, or when no higher threshold
        // follows.
        return null;
    }

    /**
     * LuckPerms counts as present only if its API class loads through Class.forName and FML
     * reports a mod with id luckperms. If either is missing the method returns false, and a
     * missing class is caught rather than thrown.
     */
    private static boolean isLuckPermsApiPresent() {
        try {
            Class.forName("net.luckperms.api.LuckPerms");
            return Loader.isModLoaded("luckperms");
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Moves the player into the LuckPerms group for a rank. The group is chosen in this order: the
     * permission group of the bonus for the full rank name with its level, then that of the bonus
     * for the base rank name, then the transliterated base name. Returns without any change when
     * the player is null, LuckPerms is absent, neither a group nor a base name exists, or no
     * server is running. Commands are dispatched through the server's command manager with the
     * server as sender.
     */
    public static void applyRankGroup(EntityPlayerMP player, String rankName, String baseRankName, String serverName) {
        if (player == null) {
            LOGGER.warn("applyRankGroup: player is null");
            return;
        }
        
        if (!isLuckPermsApiPresent()) {
            LOGGER.warn("applyRankGroup: LuckPerms not available for " + player.func_70005_c_());
            return;
        }

        String username = player.func_70005_c_();
        String targetGroup = null;

        // For example, a full name with level 35 is looked up before the bare rank name, so a
        // bonus entry for a single level can give that level its own group.
        if (bonusConfig != null && rankName != null && !rankName.isEmpty()) {
            BonusConfig.Bonus fullRankBonus = bonusConfig.getRankBonus(rankName);
            if (fullRankBonus != null && fullRankBonus.getPermissionGroup() != null && !fullRankBonus.getPermissionGroup().isEmpty()) {
                targetGroup = fullRankBonus.getPermissionGroup();
            }
        }

        if ((targetGroup == null || targetGroup.isEmpty()) && baseRankName != null) {
            BonusConfig.Bonus baseRankBonus = bonusConfig != null ? bonusConfig.getRankBonus(baseRankName) : null;
            if (baseRankBonus != null && baseRankBonus.getPermissionGroup() != null && !baseRankBonus.getPermissionGroup().isEmpty()) {
                targetGroup = baseRankBonus.getPermissionGroup();
            }
        }

        if (targetGroup == null || targetGroup.isEmpty()) {
            if (baseRankName != null) {
                targetGroup = transliterateRankName(baseRankName);
            } else {
                return;
            }
        }

        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) {
            return;
        }

        // A null serverName falls back to SERVER_NAME. An empty name drops the context, so the
        // group change then applies without the server= qualifier.
        String finalServerName = serverName != null ? serverName : SERVER_NAME;
        String contextString = (finalServerName != null && !finalServerName.isEmpty()) ? " server=" + finalServerName : "";

        // Collects every name that could be a rank group: the transliterated rank names plus every
        // configured bonus group. Only a primary group in this set is treated as the current rank
        // group, so a primary group outside it is left in place.
        Set<String> allPossibleRankGroups = new HashSet<>();
        for (Rank r : ranks) {
            String groupName = transliterateRankName(r.getName());
            allPossibleRankGroups.add(groupName);
        }
        if (bonusConfig != null && bonusConfig.getAllRankBonuses() != null) {
            for (BonusConfig.Bonus b : bonusConfig.getAllRankBonuses()) {
                if (b != null && b.getPermissionGroup() != null) {
                    allPossibleRankGroups.add(b.getPermissionGroup());
                }
            }
        }

        // Reads only the primary group, so a rank group held as a secondary parent is not seen and
        // not removed. A lookup failure leaves currentRankGroup null, and the target is simply
        // added.
        String currentRankGroup = null;
        try {
            String primaryGroup = LuckPermsUtil.getPrimaryGroup(player);
            if (primaryGroup != null && allPossibleRankGroups.contains(primaryGroup)) {
                currentRankGroup = primaryGroup;
            }
        } catch (Exception e) {
            LOGGER.debug("Could not get current rank group: " + e.getMessage());
        }

        // No command runs when the primary group already equals the target. Otherwise the old rank
        // group is removed before the target is added.
        if (!targetGroup.equals(currentRankGroup)) {
            try {
                if (currentRankGroup != null) {
                    String removeCommand = "lp user " + username + " parent remove " + currentRankGroup + contextString;
                    server.func_71187_D().func_71556_a(server, removeCommand);
                }
                
                String addCommand = "lp user " + username + " parent add " + targetGroup + contextString;
                server.func_71187_D().func_71556_a(server, addCommand);
            } catch (Exception e) {
                LOGGER.error("Ошибка при применении ранга в LuckPerms для " + username + ": " + e.getMessage(), e);
            }
        }

        // The no-rank label gets no suffix. The suffix is the full rank name with its level, so it
        // changes with every level-up.
        if (rankName != null && !rankName.isEmpty() && !rankName.equals("Без ранга")) {
            try {
                // & colour codes become § codes, and quotes are backslash-escaped because the
                // suffix is placed inside double quotes on the command line.
                String suffix = rankName.replace("&", "§").replace("'", "\\'").replace("\"", "\\\"");
                String suffixCommand = "lp user " + username + " meta setsuffix \"" + suffix + "\"" + contextString;
                server.func_71187_D().func_71556_a(server, suffixCommand);
            } catch (Exception e) {
                LOGGER.debug("Не удалось установить suffix ранга для " + username + ": " + e.getMessage());
            }
        }
    }

    /**
     * Reads a player's basket from an optional mod through reflection, and only when a mod with id
     * shopbasket is loaded. Each element must expose public fields id, itemId, name and count of
     * the expected types. Any reflection, cast or unboxing failure returns an empty list rather
     * than a partial one.
     */
    public static List<BasketItem> getBasketItems(String username) {
        if (!Loader.isModLoaded("shopbasket")) {
            return new ArrayList<>();
        }
        
        try {
            Class<?> shopBasketModClass = Class.forName("com.spirithaven.shop.ShopBasketMod");
            Method getBasketItemsMethod = shopBasketModClass.getMethod("getBasketItems", String.class);
            List<?> items = (List<?>) getBasketItemsMethod.invoke(null, username);
            List<BasketItem> basketItems = new ArrayList<>();
            if (items != null) {
                for (Object item : items) {
                    int id = (Integer) item.getClass().getField("id").get(item);
                    String itemId = (String) item.getClass().getField("itemId").get(item);
                    String name = (String) item.getClass().getField("name").get(item);
                    int count = (Integer) item.getClass().getField("count").get(item);
                    basketItems.add(new BasketItem(id, itemId, name, count));
                }
            }
            return basketItems;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * After the server starts, issues lp creategroup for each rank group name and each configured
     * bonus group. The set removes duplicates, so a bonus group equal to a transliterated name is
     * created only once. Failures are logged per group and do not stop the rest.
     */
    @Mod.EventHandler
    public void onServerStarted(FMLServerStartedEvent event) {
        if (isLuckPermsApiPresent()) {
            MinecraftServer server = MinecraftServer.func_71276_C();
            
            LOGGER.info("CabinetMod: Создание групп LuckPerms для рангов...");
            
            Set<String> groupsToCreate = new HashSet<>();
            
            for (Rank rank : ranks) {
                String rankName = rank.getName();
                if (rankName != null && !rankName.isEmpty()) {
                    String groupName = transliterateRankName(rankName);
                    groupsToCreate.add(groupName);
                }
            }
            
            if (bonusConfig != null && bonusConfig.getAllRankBonuses() != null) {
                for (BonusConfig.Bonus bonus : bonusConfig.getAllRankBonuses()) {
                    if (bonus != null && bonus.getPermissionGroup() != null && !bonus.getPermissionGroup().isEmpty()) {
                        groupsToCreate.add(bonus.getPermissionGroup());
                    }
                }
            }
            
            for (String groupName : groupsToCreate) {
                try {
                    String command = "lp creategroup " + groupName;
                    server.func_71187_D().func_71556_a(server, command);
                    LOGGER.info("Создана группа LuckPerms: " + groupName);
                } catch (Exception e) {
                    LOGGER.warn("Не удалось создать группу LuckPerms " + groupName + ": " + e.getMessage());
                }
            }
        }
    }

    /**
     * Builds a group name from a rank name. Russian letters go through the table, ASCII letters
     * and digits are kept, spaces become underscores, everything else is dropped, and the result
     * is lowercased. For example, "Мастер 2" gives "master_2". A null or empty name, or one with
     * no kept characters, gives "default". The map is rebuilt on every call.
     */
    private static String transliterateRankName(String rankName) {
        if (rankName == null || rankName.isEmpty()) {
            return "default";
        }

        Map<Character, String> translitMap = new HashMap<>();
        translitMap.put('А', "A"); translitMap.put('а', "a");
        translitMap.put('Б', "B"); translitMap.put('б', "b");
        translitMap.put('В', "V"); translitMap.put('в', "v");
        translitMap.put('Г', "G"); translitMap.put('г', "g");
        translitMap.put('Д', "D"); translitMap.put('д', "d");
        translitMap.put('Е', "E"); translitMap.put('е', "e");
        translitMap.put('Ё', "Yo"); translitMap.put('ё', "yo");
        translitMap.put('Ж', "Zh"); translitMap.put('ж', "zh");
        translitMap.put('З', "Z"); translitMap.put('з', "z");
        translitMap.put('И', "I"); translitMap.put('и', "i");
        translitMap.put('Й', "Y"); translitMap.put('й', "y");
        translitMap.put('К', "K"); translitMap.put('к', "k");
        translitMap.put('Л', "L"); translitMap.put('л', "l");
        translitMap.put('М', "M"); translitMap.put('м', "m");
        translitMap.put('Н', "N"); translitMap.put('н', "n");
        translitMap.put('О', "O"); translitMap.put('о', "o");
        translitMap.put('П', "P"); translitMap.put('п', "p");
        translitMap.put('Р', "R"); translitMap.put('р', "r");
        translitMap.put('С', "S"); translitMap.put('с', "s");
        translitMap.put('Т', "T"); translitMap.put('т', "t");
        translitMap.put('У', "U"); translitMap.put('у', "u");
        translitMap.put('Ф', "F"); translitMap.put('ф', "f");
        translitMap.put('Х', "Kh"); translitMap.put('х', "kh");
        translitMap.put('Ц', "Ts"); translitMap.put('ц', "ts");
        translitMap.put('Ч', "Ch"); translitMap.put('ч', "ch");
        translitMap.put('Ш', "Sh"); translitMap.put('ш', "sh");
        translitMap.put('Щ', "Shch"); translitMap.put('щ', "shch");
        translitMap.put('Ъ', ""); translitMap.put('ъ', "");
        translitMap.put('Ы', "Y"); translitMap.put('ы', "y");
        translitMap.put('Ь', ""); translitMap.put('ь', "");
        translitMap.put('Э', "E"); translitMap.put('э', "e");
        translitMap.put('Ю', "Yu"); translitMap.put('ю', "yu");
        translitMap.put('Я', "Ya"); translitMap.put('я', "ya");

        StringBuilder result = new StringBuilder();
        // Each character is checked against the map first, so Cyrillic letters never reach the
        // ASCII test. Ъ and Ь map to empty strings and vanish. Other symbols such as '-' or '.'
        // are dropped, so "Lv-1" and "Lv1" give the same name.
        for (char c : rankName.toCharArray()) {
            if (translitMap.containsKey(c)) {
                result.append(translitMap.get(c));
            } else if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                result.append(c);
            } else if (c == ' ') {
                result.append('_');
            }
        }

        String groupName = result.toString().toLowerCase();
        if (groupName.isEmpty()) {
            groupName = "default";
        }
        return groupName;
    }

    private static final Map<String, Long> playerLoginTime = new ConcurrentHashMap<>();

    /**
     * Assigned in preInit and null before that.
     */
    public static SimpleNetworkWrapper network;

    /**
     * On login, starts two background tasks for the player: four delayed balance refreshes, and
     * one handlePlayerData pass after one second that does not open the GUI. Both look the player
     * up again by name on the server thread and compare UUIDs, so a result is dropped if the
     * player has left or the name now belongs to a different account.
     */
    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.player instanceof EntityPlayerMP) {
            EntityPlayerMP player = (EntityPlayerMP) event.player;
            String username = player.func_70005_c_();
            UUID playerUUID = player.func_110124_au();
            
            long loginTime = System.currentTimeMillis();
            playerLoginTime.put(username, loginTime);

            // Callback for each balance result. It runs on whatever thread completes the future,
            // so it hands the packet off to the server thread. A 0 returned by a failed lookup is
            // sent like any other value.
            Consumer<Integer> updateBalance = (balance) -> {
                runOnMainThread(() -> {
                    try {
                        MinecraftServer server = MinecraftServer.func_71276_C();
                        if (server != null && server.func_71203_ab() != null) {
                            EntityPlayerMP target = server.func_71203_ab().func_152612_a(username);
                            if (target != null && target.func_110124_au().equals(playerUUID)) {
                                PacketHandler.sendToPlayer(new UpdateBalancePacket(balance), target);
                                LOGGER.debug("Баланс обновлен при входе для " + username + ": " + balance);
                            } else {
                                LOGGER.debug("Игрок " + username + " не найден при попытке обновления баланса");
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.warn("Ошибка при отправке баланса игроку " + username + ": " + e.getMessage());
                    }
                });
            };
            
            // Refresh the balance several times with growing delays after login
            executorService.submit(() -> {
                try {
                    // The sleeps add up, so refreshes fire about 0.5, 1.5, 3 and 5 seconds after
                    // login. Each getBalance runs asynchronously, so the four replies can finish
                    // out of order. An interrupt stops the remaining refreshes and restores the
                    // interrupt flag.
                    Thread.sleep(500);
                    getBalance(playerUUID).thenAccept(updateBalance);
                    
                    Thread.sleep(1000);
                    getBalance(playerUUID).thenAccept(updateBalance);
                    
                    Thread.sleep(1500);
                    getBalance(playerUUID).thenAccept(updateBalance);
                    
                    Thread.sleep(2000);
                    getBalance(playerUUID).thenAccept(updateBalance);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    LOGGER.error("Ошибка при обновлении баланса при входе для " + username + ": " + e.getMessage());
                }
            });
            
            // handlePlayerData is called on the server thread because it reads player state and
            // the player list. With openGui false it updates balance, rank and rewards but sends
            // no profile packet.
            executorService.submit(() -> {
                try {
                    Thread.sleep(1000);
                    runOnMainThread(() -> {
                        try {
                            MinecraftServer server = MinecraftServer.func_71276_C();
                            if (server != null && server.func_71203_ab() != null) {
                                EntityPlayerMP target = server.func_71203_ab().func_152612_a(username);
                                if (target != null && target.func_110124_au().equals(playerUUID)) {
                                    handlePlayerData(target, false);
                                }
                            }
                        } catch (Exception e) {
                            LOGGER.warn("Ошибка при вызове handlePlayerData для " + username + ": " + e.getMessage());
                        }
                    });
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    LOGGER.error("Ошибка при обновлении данных игрока при входе для " + username + ": " + e.getMessage());
                }
            });
        }
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears the per-player state kept by both reward handlers, keyed by UUID.
        if (event.player instanceof EntityPlayerMP) {
            EntityPlayerMP player = (EntityPlayerMP) event.player;
            String username = player.func_70005_c_();
            UUID playerUUID = player.func_110124_au();

            EconomyRewardHandler.clearPlayerData(playerUUID);
            RankRewardHandler.clearPlayerData(playerUUID);
            playerLoginTime.remove(username);
        }
    }

    /**
     * Runs the tasks queued by runOnMainThread on the server thread. A failing task is logged, so
     * it cannot stop the tick or the tasks after it.
     */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so the queue is drained once per tick after the tick's
        // own work. The loop keeps polling until the queue is empty, which includes tasks added by
        // tasks run in this same loop.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Runnable task;
        while ((task = mainThreadTasks.poll()) != null) {
            try {
                task.run();
            } catch (Exception e) {
                LOGGER.error("Ошибка в задаче основного потока: " + e.getMessage(), e);
            }
        }
    }

    @SubscribeEvent
    public void onCommand(CommandEvent event) {
        if (event.sender instanceof EntityPlayerMP) {
            EntityPlayerMP player = (EntityPlayerMP) event.sender;
            String command = event.command.func_71517_b();
            if (command.equals("shprofile")) {
            }
        }
    }

    /**
     * Local playtime in ticks per player UUID, read and written by the two save helpers below. A
     * tick is one twentieth of a second, so 1200 ticks make a minute.
     */
    private static final Map<UUID, Long> playerPlaytimeTicks = new ConcurrentHashMap<>();
    /**
     * The tick total last confirmed by the API for each player. The difference from
     * playerPlaytimeTicks is what still needs to be posted.
     */
    private static final Map<UUID, Long> playerLastApiSaveTicks = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> playerLastSaveTime = new ConcurrentHashMap<>();
    /**
     * JSON object that maps UUID strings to tick totals.
     */
    private static final String PLAYTIME_DATA_FILE = "config/playtime_data.json";
    private static long serverTickCounter = 0;
    /**
     * 20 * 60 * 5 = 6000 ticks, which is five minutes at 20 ticks per second.
     */
    private static final int SAVE_INTERVAL_TICKS = 20 * 60 * 5;

    /**
     * Returns minutes, read from PlaytimeManager by UUID. handlePlayerData turns them into hours
     * with integer division.
     */
    private static int getPlayTimeFromStats(EntityPlayerMP player) {
        UUID playerUUID = player.func_110124_au();
        return PlaytimeManager.getPlaytimeMinutes(playerUUID);
    }

    private void loadPlaytimeData() {
        try {
            File playtimeFile = new File(PLAYTIME_DATA_FILE);
            if (!playtimeFile.exists()) {
                return;
            }

            try (FileReader reader = new FileReader(playtimeFile)) {
                Type type = new TypeToken<Map<String, Long>>(){}.getType();
                Map<String, Long> data = gson.fromJson(reader, type);
                if (data != null) {
                    for (Map.Entry<String, Long> entry : data.entrySet()) {
                        try {
                            UUID uuid = UUID.fromString(entry.getKey());
                            playerPlaytimeTicks.put(uuid, entry.getValue());
                        } catch (IllegalArgumentException e) {
                            LOGGER.warn("Invalid UUID in playtime data: " + entry.getKey());
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Could not load playtime data: " + e.getMessage());
        }
    }


    private void startPlaytimeTimer() {
        executorService.submit(() -> {
            while (ENABLE_PLAYTIME_TRACKING) {
                try {
                    Thread.sleep(50);
                    serverTickCounter++;
                    
                    MinecraftServer server = MinecraftServer.func_71276_C();
                    if (server != null && server.func_71203_ab() != null) {
                        for (Object obj : server.func_71203_ab().field_72404_b) {
                            if (obj instanceof EntityPlayerMP) {
                                EntityPlayerMP player = (EntityPlayerMP) obj;
                                UUID playerUUID = player.func_110124_au();
                                playerPlaytimeTicks.put(playerUUID, playerPlaytimeTicks.getOrDefault(playerUUID, 0L) + 1);
                                
                                long lastSave = playerLastSaveTime.getOrDefault(playerUUID, 0L);
                                if (serverTickCounter - lastSave >= SAVE_INTERVAL_TICKS) {
                                    savePlayerPlaytimeToFile(playerUUID, player.func_70005_c_());
                                    savePlaytimeToApiWithoutReset(playerUUID, player.func_70005_c_());
                                    playerLastSaveTime.put(playerUUID, serverTickCounter);
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    LOGGER.error("Error in playtime timer: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Read-modify-write of the whole JSON file, so other players' entries survive: the existing
     * map is read, this player's entry is replaced, and the full map is written back. An
     * unreadable or corrupt file is treated as empty, so its other entries are gone after the
     * rewrite. Without a positive tick count, the player's entry stays as read but the file is
     * still rewritten.
     */
    private static void savePlayerPlaytimeToFile(UUID playerUUID, String username) {
        try {
            File playtimeFile = new File(PLAYTIME_DATA_FILE);
            playtimeFile.getParentFile().mkdirs();
            
            Map<String, Long> data = new HashMap<>();
            if (playtimeFile.exists()) {
                try (FileReader reader = new FileReader(playtimeFile)) {
                    Type type = new TypeToken<Map<String, Long>>(){}.getType();
                    Map<String, Long> existing = gson.fromJson(reader, type);
                    if (existing != null) {
                        data.putAll(existing);
                    }
                } catch (Exception e) {
                }
            }
            
            Long ticks = playerPlaytimeTicks.get(playerUUID);
            if (ticks != null && ticks > 0) {
                data.put(playerUUID.toString(), ticks);
                // ticks / 1200 gives whole minutes. For example, 75000 ticks logs 62 minutes.
                LOGGER.info("Сохранено время игры в файл для " + username + ": " + (ticks / 1200) + " минут (тиков: " + ticks + ")");
            } else {
                LOGGER.warn("Не удалось сохранить время игры в файл для " + username + ": ticks=" + ticks);
            }
            
            try (FileWriter writer = new FileWriter(playtimeFile)) {
                gson.toJson(data, writer);
                writer.flush();
            }
        } catch (Exception e) {
            LOGGER.error("Could not save playtime to file for " + username + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    private static int getAccumulatedPlaytimeMinutes(UUID playerUUID) {
        Long ticks = playerPlaytimeTicks.get(playerUUID);
        if (ticks == null || ticks <= 0) {
            return 0;
        }
        return (int) (ticks / 1200L);
    }

    /**
     * Posts the minutes gained since the last confirmed API total without clearing the local
     * counter. The local and confirmed totals are compared first. The increment is rounded up to
     * whole minutes and posted on the executor. On HTTP 200, both totals are replaced by the API's
     * new figure and written to the file.
     */
    private static void savePlaytimeToApiWithoutReset(UUID playerUUID, String username) {
        Long currentTicks = playerPlaytimeTicks.get(playerUUID);
        if (currentTicks == null || currentTicks <= 0) {
            LOGGER.warn("savePlaytimeToApiWithoutReset: currentTicks is null or <= 0 for " + username + ": " + currentTicks);
            return;
        }

        Long lastApiSaveTicks = playerLastApiSaveTicks.getOrDefault(playerUUID, 0L);
        
        // Resync the last saved value from the API when it is unknown or looks stale
        if (lastApiSaveTicks == 0 || lastApiSaveTicks < currentTicks / 2) {
            // Example: a local total of 72000 ticks (60 minutes) with a confirmed 30000 is below
            // half of 72000, so the API's playtime minutes are fetched and multiplied by 1200. If
            // the API is ahead, its total replaces the local one and the file is rewritten. A
            // failed fetch keeps the old confirmed value.
            try {
                URL getUrl = new URL(API_URL + "/api/user/byname/" + URLEncoder.encode(username, "UTF-8") + "?server=" + URLEncoder.encode(SERVER_NAME, "UTF-8"));
                HttpURLConnection getConn = (HttpURLConnection) getUrl.openConnection();
                getConn.setRequestMethod("GET");
                getConn.setConnectTimeout(2000);
                getConn.setReadTimeout(2000);
                getConn.setRequestProperty("X-Api-Key", API_SECRET);
                
                int playtimeFromApi = 0;
                try (BufferedReader br = new BufferedReader(new InputStreamReader(getConn.getInputStream(), "utf-8"))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        response.append(responseLine.trim());
                    }
                    JsonObject responseJson = gson.fromJson(response.toString(), JsonObject.class);
                    if (responseJson.has("playtime")) {
                        JsonElement playtimeElement = responseJson.get("playtime");
                        if (playtimeElement != null && !playtimeElement.isJsonNull()) {
                            playtimeFromApi = playtimeElement.getAsInt();
                        }
                    }
                } finally {
                    getConn.disconnect();
                }
                
                lastApiSaveTicks = playtimeFromApi * 1200L;
                playerLastApiSaveTicks.put(playerUUID, lastApiSaveTicks);
                
                if (lastApiSaveTicks > currentTicks) {
                    playerPlaytimeTicks.put(playerUUID, lastApiSaveTicks);
                    currentTicks = lastApiSaveTicks;
                    savePlayerPlaytimeToFile(playerUUID, username);
                }
            } catch (Exception e) {
                LOGGER.warn("Не удалось синхронизировать lastApiSaveTicks с API для " + username + ": " + e.getMessage());
            }
        }

        // If the confirmed total is equal to or above the local one, nothing is posted.
        long incrementTicks = currentTicks - lastApiSaveTicks;
        if (incrementTicks <= 0) {
            return;
        }

        // Rounded up, so a partial minute is sent as a full one. For example, 1300 ticks gives
        // ceil(1.08) = 2 minutes.
        int incrementMinutes = (int) Math.ceil(incrementTicks / 1200.0);
        if (incrementMinutes <= 0) {
            return;
        }

        // The lambda needs an effectively final copy because the resync above may have reassigned
        // currentTicks.
        final long finalCurrentTicks = currentTicks;

        executorService.submit(() -> {
            try {
                URL postUrl = new URL(API_URL + "/api/user/playtime");
                HttpURLConnection postConn = (HttpURLConnection) postUrl.openConnection();
                postConn.setRequestMethod("POST");
                postConn.setDoOutput(true);
                postConn.setConnectTimeout(2000);
                postConn.setReadTimeout(2000);
                postConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                postConn.setRequestProperty("X-Api-Key", API_SECRET);

                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("username", username);
                jsonObject.addProperty("playtime", incrementMinutes);
                jsonObject.addProperty("server", SERVER_NAME);
                
                String json = gson.toJson(jsonObject);
                LOGGER.info("Отправляем POST запрос на " + API_URL + "/api/user/playtime для " + username + " с данными: " + json);
                
                postConn.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
                postConn.getOutputStream().flush();
                
                int responseCode = postConn.getResponseCode();
                LOGGER.info("Получен ответ от API для " + username + ": HTTP " + responseCode);
                // After a successful post, the API's updated total is read back and becomes both
                // the local and the confirmed total, so any local ticks beyond it are replaced. If
                // that read fails, the local total at submit time is recorded as confirmed
                // instead.
                if (responseCode == 200) {
                    try {
                        URL getUrl = new URL(API_URL + "/api/user/byname/" + URLEncoder.encode(username, "UTF-8") + "?server=" + URLEncoder.encode(SERVER_NAME, "UTF-8"));
                        HttpURLConnection getConn = (HttpURLConnection) getUrl.openConnection();
                        getConn.setRequestMethod("GET");
                        getConn.setConnectTimeout(1000);
                        getConn.setReadTimeout(1000);
                        getConn.setRequestProperty("X-Api-Key", API_SECRET);
                        
                        int updatedPlaytimeFromApi = 0;
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(getConn.getInputStream(), "utf-8"))) {
                            StringBuilder response = new StringBuilder();
                            String responseLine;
                            while ((responseLine = br.readLine()) != null) {
                                response.append(responseLine.trim());
                            }
                            JsonObject responseJson = gson.fromJson(response.toString(), JsonObject.class);
                            if (responseJson.has("playtime")) {
                                JsonElement playtimeElement = responseJson.get("playtime");
                                if (playtimeElement != null && !playtimeElement.isJsonNull()) {
                                    updatedPlaytimeFromApi = playtimeElement.getAsInt();
                                }
                            }
                        } finally {
                            getConn.disconnect();
                        }
                        
                        long updatedPlaytimeTicksFromApi = updatedPlaytimeFromApi * 1200L;
                        playerLastApiSaveTicks.put(playerUUID, updatedPlaytimeTicksFromApi);
                        
                        playerPlaytimeTicks.put(playerUUID, updatedPlaytimeTicksFromApi);
                        savePlayerPlaytimeToFile(playerUUID, username);
                        
                        LOGGER.info("Периодически сохранено время игры для " + username + ": +" + incrementMinutes + " минут (инкремент). Обновлено время в API: " + updatedPlaytimeFromApi + " минут (" + updatedPlaytimeTicksFromApi + " тиков). Файл синхронизирован.");
                    } catch (Exception e) {
                        playerLastApiSaveTicks.put(playerUUID, finalCurrentTicks);
                        LOGGER.warn("Не удалось получить обновленное время из API после сохранения для " + username + ", используем finalCurrentTicks: " + e.getMessage());
                        LOGGER.info("Периодически сохранено время игры для " + username + ": +" + incrementMinutes + " минут (инкремент)");
                    }
                } else {
                    LOGGER.warn("Failed to periodically save playtime to API for " + username + ", response code: " + responseCode);
                    // The error body is read only for the log. It comes from the error stream when
                    // one exists.
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(
                            postConn.getErrorStream() != null ? postConn.getErrorStream() : postConn.getInputStream(),
                            "UTF-8"));
                        StringBuilder errorResponse = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            errorResponse.append(line);
                        }
                        LOGGER.warn("Ответ от API: " + errorResponse.toString());
                    } catch (Exception e) {
                        LOGGER.warn("Не удалось прочитать ответ от API: " + e.getMessage());
                    }
                }
                
                postConn.getInputStream().close();
                postConn.disconnect();
            } catch (Exception e) {
                LOGGER.error("Error periodically saving playtime to API for " + username + ": " + e.getMessage());
            }
        });
    }

    private static void saveAndResetPlaytime(UUID playerUUID, String username) {
        Long currentTicks = playerPlaytimeTicks.get(playerUUID);
        if (currentTicks == null || currentTicks <= 0) {
            return;
        }

        savePlayerPlaytimeToFile(playerUUID, username);

        Long lastApiSaveTicks = playerLastApiSaveTicks.getOrDefault(playerUUID, 0L);
        
        long incrementTicks = currentTicks - lastApiSaveTicks;
        if (incrementTicks <= 0) {
            playerLastApiSaveTicks.put(playerUUID, currentTicks);
            return;
        }

        int incrementMinutes = (int) (incrementTicks / 1200L);
        if (incrementMinutes <= 0) {
            playerLastApiSaveTicks.put(playerUUID, currentTicks);
            return;
        }

        executorService.submit(() -> {
            try {
                URL postUrl = new URL(API_URL + "/api/user/playtime");
                HttpURLConnection postConn = (HttpURLConnection) postUrl.openConnection();
                postConn.setRequestMethod("POST");
                postConn.setDoOutput(true);
                postConn.setConnectTimeout(2000);
                postConn.setReadTimeout(2000);
                postConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                postConn.setRequestProperty("X-Api-Key", API_SECRET);

                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("username", username);
                jsonObject.addProperty("playtime", incrementMinutes);
                jsonObject.addProperty("server", SERVER_NAME);
                
                String json = gson.toJson(jsonObject);
                postConn.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
                
                int responseCode = postConn.getResponseCode();
                if (responseCode == 200) {
                    playerLastApiSaveTicks.put(playerUUID, currentTicks);
                    LOGGER.info("Сохранено время игры для " + username + ": +" + incrementMinutes + " минут (инкремент), общее время: " + (currentTicks / 1200) + " минут");
                } else {
                    LOGGER.warn("Failed to save playtime to API for " + username + ", response code: " + responseCode);
                }
                
                postConn.getInputStream().close();
                postConn.disconnect();
            } catch (Exception e) {
                LOGGER.error("Error saving playtime to API for " + username + ": " + e.getMessage());
            }
        });
    }

    /**
     * Entry point of the profile pipeline. It reads local minutes, floors them to hours (125
     * minutes gives 2), and picks the rank from those hours. It then hands off to the LuckPerms
     * variant when the API and mod are present, and to the variant without groups otherwise.
     * Callers in this class invoke it on the server thread, and all network work happens later on
     * the executor.
     */
    public static void handlePlayerData(EntityPlayerMP player, boolean openGui) {
        String username = player.func_70005_c_();

        int playTimeMinutes = getPlayTimeFromStats(player);
        int playTimeHours = playTimeMinutes / 60;
        Rank playerRank = getRankForPlayer(playTimeHours);

        boolean luckPermsAvailable = isLuckPermsApiPresent();

        if (luckPermsAvailable) {
            sendPlayTimeToSite(player, playTimeMinutes, playerRank, playTimeHours, API_SECRET, bonusConfig, openGui);
        } else {
            sendPlayTimeToSiteWithoutLuckPerms(player, playTimeMinutes, playerRank, playTimeHours, openGui);
        }
    }

    /**
     * Runs in three stages. On the calling thread it gathers the donation group, the admin flag
     * and the local rank name. On the executor it posts that rank, reads the profile back and
     * recomputes the rank. On the server thread it sends the balance, applies rewards, swaps the
     * LuckPerms rank group and, when asked, opens the GUI. The apiSecret and bonusConfig
     * parameters are used in place of the static fields of the same meaning.
     */
    private static void sendPlayTimeToSite(EntityPlayerMP player, int playTime, Rank rank, int playTimeHours, String apiSecret, BonusConfig bonusConfig, boolean openGui) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) {
            return;
        }

        String donatedGroupDisplayName = null;
        // Any LuckPerms failure is swallowed and leaves no donation group. "default" does not
        // count as a donation group. A missing display name falls back to the raw group name.
        if (LuckPermsUtil.isLuckPermsAvailable()) {
            try {
                String donationGroup = LuckPermsUtil.getDonationGroup(player);
                if (donationGroup != null && !donationGroup.isEmpty() && !donationGroup.equals("default")) {
                    donatedGroupDisplayName = LuckPermsUtil.getGroupDisplayName(donationGroup, player);
                    if (donatedGroupDisplayName == null || donatedGroupDisplayName.isEmpty()) {
                        donatedGroupDisplayName = donationGroup;
                    }
                }
            } catch (Exception e) {
            }
        }

        String serverName = SERVER_NAME;

        // Uses the same level formula as getCurrentRankLevel. With the defaults, 60 hours picks
        // the 50-hour rank and gives 1 + (60 - 50) / 5 = 3, so the name is the rank name followed
        // by " 3". A rank with hours_per_rank 0 keeps its bare name.
        String finalRankName = "Без ранга";
        if (rank != null) {
            finalRankName = rank.getName();
            if (rank.getHoursPerRank() > 0) {
                int rankLevel = rank.getMinRank() + (playTimeHours - rank.getMinHours()) / rank.getHoursPerRank();
                if (rankLevel > rank.getMaxRank()) rankLevel = rank.getMaxRank();
                finalRankName = finalRankName + " " + rankLevel;
            }
        }

        String username = player.func_70005_c_();
        // Read on the calling thread before the hand-off. It only decides the fallback profile
        // label when no donation group is known.
        boolean isAdmin = server.func_71203_ab().func_152596_g(player.func_146103_bH());
        UUID playerUUID = player.func_110124_au();

        final String finalRankNameFinal = finalRankName;
        final String donatedGroupDisplayNameFinal = donatedGroupDisplayName;

        // The first post carries the rank name, description, optional donated group and server,
        // but no playtime. getInputStream sends the request and waits for the reply. An error
        // status makes it throw, which ends the whole task in the outer catch, so no balance,
        // reward or GUI packet follows.
        executorService.submit(() -> {
            try {
                URL postUrl = new URL(API_URL + "/api/user/playtime");
                HttpURLConnection postConn = (HttpURLConnection) postUrl.openConnection();
                postConn.setRequestMethod("POST");
                postConn.setDoOutput(true);
                postConn.setConnectTimeout(1500);
                postConn.setReadTimeout(1500);
                postConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                postConn.setRequestProperty("X-Api-Key", apiSecret);
                
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("username", username);
                jsonObject.addProperty("rank_name", finalRankNameFinal);
                jsonObject.addProperty("rank_description", (rank != null) ? rank.getDescription() : "Вы еще не получили ранг.");
                if (donatedGroupDisplayNameFinal != null) {
                    jsonObject.addProperty("donated_group", donatedGroupDisplayNameFinal);
                }
                jsonObject.addProperty("server", (serverName != null ? serverName : SERVER_NAME));
                
                String json = gson.toJson(jsonObject);
                postConn.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
                postConn.getInputStream().close();
                postConn.disconnect();

                // Reads the profile for this server. Any field missing or null in the reply keeps
                // the default set below.
                URL getUrl = new URL(API_URL + "/api/user/byname/" + URLEncoder.encode(username, "UTF-8") + "?server=" + URLEncoder.encode(serverName != null ? serverName : SERVER_NAME, "UTF-8"));
                HttpURLConnection getConn = (HttpURLConnection) getUrl.openConnection();
                getConn.setRequestMethod("GET");
                getConn.setConnectTimeout(1500);
                getConn.setReadTimeout(1500);
                getConn.setRequestProperty("X-Api-Key", apiSecret);

                int gameBalance = 0;
                int playTimeFromApi = 0;
                // The defaults are the locally computed values, so a reply without rank fields
                // makes the comparison below use the local rank name.
                String rankNameFromApi = finalRankNameFinal;
                String rankDescriptionFromApi = (rank != null) ? rank.getDescription() : "Вы еще не получили ранг.";
                String donatedGroupFromApi = null;

                try (BufferedReader br = new BufferedReader(new InputStreamReader(getConn.getInputStream(), "utf-8"))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        response.append(responseLine.trim());
                    }
                    JsonObject responseJson = gson.fromJson(response.toString(), JsonObject.class);
                    if (responseJson.has("game_balance")) {
                        JsonElement gameBalanceElement = responseJson.get("game_balance");
                        if (gameBalanceElement != null && !gameBalanceElement.isJsonNull()) {
                            gameBalance = gameBalanceElement.getAsInt();
                        }
                    }
                    if (responseJson.has("playtime")) {
                        JsonElement playtimeElement = responseJson.get("playtime");
                        if (playtimeElement != null && !playtimeElement.isJsonNull()) {
                            playTimeFromApi = playtimeElement.getAsInt();
                        }
                    }
                    if (responseJson.has("rank_name")) {
                        JsonElement rankNameElement = responseJson.get("rank_name");
                        if (rankNameElement != null && !rankNameElement.isJsonNull()) {
                            rankNameFromApi = rankNameElement.getAsString();
                        }
                    }
                    if (responseJson.has("rank_description")) {
                        JsonElement rankDescElement = responseJson.get("rank_description");
                        if (rankDescElement != null && !rankDescElement.isJsonNull()) {
                            rankDescriptionFromApi = rankDescElement.getAsString();
                        }
                    }
                    if (responseJson.has("donated_group")) {
                        JsonElement donatedGroupElement = responseJson.get("donated_group");
                        if (donatedGroupElement != null && !donatedGroupElement.isJsonNull()) {
                            donatedGroupFromApi = donatedGroupElement.getAsString();
                        }
                    }
                } finally {
                    getConn.disconnect();
                }

                final int gameBalanceFinal = gameBalance;
                // The head image address is the API head endpoint with the URL-encoded player
                // name.
                final String headUrl = API_URL + "/api/user/head?username=" + URLEncoder.encode(username, "UTF-8");
                // Group preference for the profile: the API's donated_group first, then the
                // LuckPerms donation label found earlier, then the admin or player label. Named
                // groups pass through getDisplayNameForGroup, so "vip" shows as "VIP".
                final String technicalGroupName = donatedGroupFromApi != null && !donatedGroupFromApi.isEmpty() ? donatedGroupFromApi :
                                                 (donatedGroupDisplayNameFinal != null ? donatedGroupDisplayNameFinal : null);
                final String donatedGroupForPacket = technicalGroupName != null ? getDisplayNameForGroup(technicalGroupName) :
                                                    (isAdmin ? "Админ" : "Игрок");

                // With tracking on, the larger of the API total and PlaytimeManager's local total
                // counts. The local total starts from the API's at login and already holds the
                // minutes not yet sent, so 600 API minutes against 690 local ones gives 690 minutes,
                // which is 11 whole hours for rank selection.
                int playTimeFromApiFinal = ENABLE_PLAYTIME_TRACKING 
                    ? Math.max(playTimeFromApi, playTime) 
                    : playTimeFromApi;
                // Hours are floored before the rank lookup, so 719 minutes still counts as 11
                // hours.
                int playTimeHoursFromApi = playTimeFromApiFinal / 60;
                Rank calculatedRank = getRankForPlayer(playTimeHoursFromApi);
                String calculatedRankName = "Без ранга";
                String calculatedRankDescription = "Вы еще не получили ранг.";
                if (calculatedRank != null) {
                    calculatedRankName = calculatedRank.getName();
                    if (calculatedRank.getHoursPerRank() > 0) {
                        int rankLevel = calculatedRank.getMinRank() + (playTimeHoursFromApi - calculatedRank.getMinHours()) / calculatedRank.getHoursPerRank();
                        if (rankLevel > calculatedRank.getMaxRank()) rankLevel = calculatedRank.getMaxRank();
                        calculatedRankName = calculatedRankName + " " + rankLevel;
                    }
                    calculatedRankDescription = calculatedRank.getDescription();
                }

                // The rank name stored by the API is compared with the recomputed one, level
                // included. Any difference triggers one more post that updates the stored rank in
                // a separate task, which does not hold up the packets below.
                if (!calculatedRankName.equals(rankNameFromApi)) {
                    LOGGER.info("Ранг игрока " + username + " изменился: " + rankNameFromApi + " -> " + calculatedRankName + " (время: " + playTimeHoursFromApi + " часов)");
                    final String finalCalculatedRankName = calculatedRankName;
                    final String finalCalculatedRankDescription = calculatedRankDescription;
                    final String finalServerName = serverName != null ? serverName : SERVER_NAME;
                    executorService.submit(() -> {
                        try {
                            URL updateUrl = new URL(API_URL + "/api/user/playtime");
                            HttpURLConnection updateConn = (HttpURLConnection) updateUrl.openConnection();
                            updateConn.setRequestMethod("POST");
                            updateConn.setDoOutput(true);
                            updateConn.setConnectTimeout(2000);
                            updateConn.setReadTimeout(2000);
                            updateConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            updateConn.setRequestProperty("X-Api-Key", apiSecret);
                            
                            JsonObject updateJson = new JsonObject();
                            updateJson.addProperty("username", username);
                            updateJson.addProperty("rank_name", finalCalculatedRankName);
                            updateJson.addProperty("rank_description", finalCalculatedRankDescription);
                            updateJson.addProperty("server", finalServerName);
                            
                            String updateJsonStr = gson.toJson(updateJson);
                            updateConn.getOutputStream().write(updateJsonStr.getBytes(StandardCharsets.UTF_8));
                            updateConn.getInputStream().close();
                            updateConn.disconnect();
                            
                            LOGGER.info("Ранг обновлен в API для " + username + ": " + finalCalculatedRankName);
                        } catch (Exception e) {
                            LOGGER.warn("Не удалось обновить ранг в API для " + username + ": " + e.getMessage());
                        }
                    });
                }

                final String calculatedRankNameFinal = calculatedRankName;
                final String calculatedRankDescriptionFinal = calculatedRankDescription;

                // Runs on the server thread. The player is looked up again by name, and everything
                // is skipped if they have logged out meanwhile. calculatedRank is null when no
                // ranks are loaded or the hours are below every threshold; rewards and group
                // changes are then skipped, while the balance and GUI still go out.
                runOnMainThread(() -> {
                    EntityPlayerMP target = server.func_71203_ab().func_152612_a(username);
                    if (target != null) {
                        PacketHandler.sendToPlayer(new UpdateBalancePacket(gameBalanceFinal), target);
                        RankRewardHandler.loadPlayerRankFromApi(target.func_110124_au(), calculatedRankNameFinal, false);
                        
                        if (calculatedRank != null) {
                            RankRewardHandler.checkAndRewardRank(target, calculatedRank, playTimeHoursFromApi);
                            
                            if (isLuckPermsApiPresent()) {
                                String targetGroup = null;
                                String baseRankName = calculatedRank != null ? calculatedRank.getName() : null;
                                
                                // Uses the same group resolution and swap as applyRankGroup,
                                // applied to the recomputed rank and scoped to serverName.
                                if (bonusConfig != null && calculatedRankNameFinal != null && !calculatedRankNameFinal.isEmpty()) {
                                    BonusConfig.Bonus fullRankBonus = bonusConfig.getRankBonus(calculatedRankNameFinal);
                                    if (fullRankBonus != null && fullRankBonus.getPermissionGroup() != null && !fullRankBonus.getPermissionGroup().isEmpty()) {
                                        targetGroup = fullRankBonus.getPermissionGroup();
                                    }
                                }
                                
                                if ((targetGroup == null || targetGroup.isEmpty()) && baseRankName != null) {
                                    BonusConfig.Bonus baseRankBonus = bonusConfig != null ? bonusConfig.getRankBonus(baseRankName) : null;
                                    if (baseRankBonus != null && baseRankBonus.getPermissionGroup() != null && !baseRankBonus.getPermissionGroup().isEmpty()) {
                                        targetGroup = baseRankBonus.getPermissionGroup();
                                    }
                                }
                                
                                if (targetGroup == null || targetGroup.isEmpty()) {
                                    if (baseRankName != null) {
                                        targetGroup = transliterateRankName(baseRankName);
                                    }
                                }
                                
                                if (targetGroup != null && !targetGroup.isEmpty()) {
                                    // serverName holds SERVER_NAME captured earlier, so the group
                                    // and the suffix are scoped to the same server name as the API
                                    // data.
                                    String contextString = (serverName != null && !serverName.isEmpty()) ? " server=" + serverName : "";
                                    
                                    Set<String> allPossibleRankGroups = new HashSet<>();
                                    for (Rank r : ranks) {
                                        String groupName = transliterateRankName(r.getName());
                                        allPossibleRankGroups.add(groupName);
                                    }
                                    if (bonusConfig != null && bonusConfig.getAllRankBonuses() != null) {
                                        for (BonusConfig.Bonus b : bonusConfig.getAllRankBonuses()) {
                                            if (b != null && b.getPermissionGroup() != null) {
                                                allPossibleRankGroups.add(b.getPermissionGroup());
                                            }
                                        }
                                    }
                                    
                                    String currentRankGroup = null;
                                    try {
                                        String primaryGroup = LuckPermsUtil.getPrimaryGroup(target);
                                        if (primaryGroup != null && allPossibleRankGroups.contains(primaryGroup)) {
                                            currentRankGroup = primaryGroup;
                                        }
                                    } catch (Exception e) {
                                        LOGGER.debug("Could not get current rank group: " + e.getMessage());
                                    }
                                    
                                    if (!targetGroup.equals(currentRankGroup)) {
                                        try {
                                            if (currentRankGroup != null) {
                                                String removeCommand = "lp user " + username + " parent remove " + currentRankGroup + contextString;
                                                server.func_71187_D().func_71556_a(server, removeCommand);
                                                LOGGER.info("Удалена группа ранга " + currentRankGroup + " для игрока " + username + " на сервере " + serverName);
                                            }
                                            
                                            String addCommand = "lp user " + username + " parent add " + targetGroup + contextString;
                                            server.func_71187_D().func_71556_a(server, addCommand);
                                            LOGGER.info("Добавлена группа ранга " + targetGroup + " для игрока " + username + " на сервере " + serverName);
                                        } catch (Exception e) {
                                            LOGGER.error("Ошибка при применении ранга в LuckPerms для " + username + ": " + e.getMessage());
                                        }
                                    }
                                    
                                    if (calculatedRankNameFinal != null && !calculatedRankNameFinal.isEmpty() && !calculatedRankNameFinal.equals("Без ранга")) {
                                        try {
                                            String suffix = calculatedRankNameFinal.replace("&", "§").replace("'", "\\'").replace("\"", "\\\"");
                                            String suffixCommand = "lp user " + username + " meta setsuffix \"" + suffix + "\"" + contextString;
                                            server.func_71187_D().func_71556_a(server, suffixCommand);
                                            LOGGER.info("Установлен suffix ранга \"" + suffix + "\" для игрока " + username + " на сервере " + serverName);
                                        } catch (Exception e) {
                                            LOGGER.warn("Не удалось установить suffix ранга для " + username + ": " + e.getMessage());
                                        }
                                    }
                                }
                            }
                        }
                        
                        // With openGui, the basket, the time-to-next-rank text and the profile go
                        // out in one packet after the balance packet. The text is computed from
                        // the same hours as the rank.
                        if (openGui) {
                            List<BasketItem> basketItems = getBasketItems(username);
                            int playTimeHoursForPacket = playTimeFromApiFinal / 60;
                            String timeToNextRank = getTimeToNextRankOrLevelString(playTimeHoursForPacket);
                            PacketHandler.sendToPlayer(new OpenProfileGuiPacket(username, donatedGroupForPacket, gameBalanceFinal, headUrl, playTimeFromApiFinal, calculatedRankNameFinal, calculatedRankDescriptionFinal, basketItems, timeToNextRank), target);
                        }
                    }
                });

            } catch (Exception e) {
                LOGGER.error("Failed to send playtime data for player: " + username, e);
            }
        });
    }

    /**
     * Used when LuckPerms is absent, and changes no group or suffix. The rank post and the profile
     * read run as independent tasks with no order between them. If the profile read fails, a
     * fallback still sends the balance, runs the reward check and opens the GUI from local data.
     */
    private static void sendPlayTimeToSiteWithoutLuckPerms(EntityPlayerMP player, int playTime, Rank rank, int playTimeHours, boolean openGui) {
        String username = player.func_70005_c_();
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null) {
            return;
        }

        executorService.submit(() -> {
            try {
                URL postUrl = new URL(API_URL + "/api/user/playtime");
                HttpURLConnection postConn = (HttpURLConnection) postUrl.openConnection();
                postConn.setRequestMethod("POST");
                postConn.setDoOutput(true);
                postConn.setConnectTimeout(1500);
                postConn.setReadTimeout(1500);
                postConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                postConn.setRequestProperty("X-Api-Key", API_SECRET);
                
                // Here the rank name is computed inside the task, with the same level formula.
                String finalRankName = "Без ранга";
                if (rank != null) {
                    finalRankName = rank.getName();
                    if (rank.getHoursPerRank() > 0) {
                        int rankLevel = rank.getMinRank() + (playTimeHours - rank.getMinHours()) / rank.getHoursPerRank();
                        if (rankLevel > rank.getMaxRank()) rankLevel = rank.getMaxRank();
                        finalRankName = finalRankName + " " + rankLevel;
                    }
                }
                
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("username", username);
                jsonObject.addProperty("rank_name", finalRankName);
                jsonObject.addProperty("rank_description", rank != null ? rank.getDescription() : "Вы еще не получили ранг.");
                jsonObject.addProperty("server", SERVER_NAME);
                
                String json = gson.toJson(jsonObject);
                postConn.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
                postConn.getInputStream().close();
                postConn.disconnect();
            } catch (Exception e) {
                LOGGER.error("Failed to send playtime data for player: " + username, e);
            }
        });

        // The profile read starts only after getBalance completes, and the packets carry that
        // balance; the game_balance field of this second reply is not read.
        getBalance(player.func_110124_au()).thenAccept(gameBalance -> {
            executorService.submit(() -> {
                try {
                    URL getUrl = new URL(API_URL + "/api/user/byname/" + URLEncoder.encode(username, "UTF-8") + "?server=" + URLEncoder.encode(SERVER_NAME, "UTF-8"));
                    HttpURLConnection getConn = (HttpURLConnection) getUrl.openConnection();
                    getConn.setRequestMethod("GET");
                    getConn.setConnectTimeout(1500);
                    getConn.setReadTimeout(1500);
                    getConn.setRequestProperty("X-Api-Key", API_SECRET);
                    
                    // The defaults are local values, including local minutes and the local rank
                    // name, so fields missing from the reply leave the local data in place.
                    int playTimeFromApi = playTime;
                    String rankNameFromApi = "Без ранга";
                    String rankDescriptionFromApi = "Вы еще не получили ранг.";
                    String donatedGroupFromApi = null;
                    if (rank != null) {
                        rankNameFromApi = rank.getName();
                        if (rank.getHoursPerRank() > 0) {
                            int rankLevel = rank.getMinRank() + (playTimeHours - rank.getMinHours()) / rank.getHoursPerRank();
                            if (rankLevel > rank.getMaxRank()) rankLevel = rank.getMaxRank();
                            rankNameFromApi = rankNameFromApi + " " + rankLevel;
                        }
                        rankDescriptionFromApi = rank.getDescription();
                    }
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(getConn.getInputStream(), "utf-8"))) {
                        StringBuilder response = new StringBuilder();
                        String responseLine;
                        while ((responseLine = br.readLine()) != null) {
                            response.append(responseLine.trim());
                        }
                        JsonObject responseJson = gson.fromJson(response.toString(), JsonObject.class);
                        if (responseJson.has("playtime")) {
                            JsonElement playtimeElement = responseJson.get("playtime");
                            if (playtimeElement != null && !playtimeElement.isJsonNull()) {
                                playTimeFromApi = playtimeElement.getAsInt();
                            }
                        }
                        if (responseJson.has("rank_name")) {
                            JsonElement rankNameElement = responseJson.get("rank_name");
                            if (rankNameElement != null && !rankNameElement.isJsonNull()) {
                                rankNameFromApi = rankNameElement.getAsString();
                            }
                        }
                        if (responseJson.has("rank_description")) {
                            JsonElement rankDescElement = responseJson.get("rank_description");
                            if (rankDescElement != null && !rankDescElement.isJsonNull()) {
                                rankDescriptionFromApi = rankDescElement.getAsString();
                            }
                        }
                        if (responseJson.has("donated_group")) {
                            JsonElement donatedGroupElement = responseJson.get("donated_group");
                            if (donatedGroupElement != null && !donatedGroupElement.isJsonNull()) {
                                donatedGroupFromApi = donatedGroupElement.getAsString();
                            }
                        }
                    }
                    getConn.disconnect();

                    final int playTimeFromApiFinal = ENABLE_PLAYTIME_TRACKING 
                        ? Math.max(playTimeFromApi, playTime) 
                        : playTimeFromApi;
                    final int playTimeHoursFromApi = playTimeFromApiFinal / 60;
                    Rank calculatedRank = getRankForPlayer(playTimeHoursFromApi);
                    String calculatedRankName = "Без ранга";
                    String calculatedRankDescription = "Вы еще не получили ранг.";
                    if (calculatedRank != null) {
                        calculatedRankName = calculatedRank.getName();
                        if (calculatedRank.getHoursPerRank() > 0) {
                            int rankLevel = calculatedRank.getMinRank() + (playTimeHoursFromApi - calculatedRank.getMinHours()) / calculatedRank.getHoursPerRank();
                            if (rankLevel > calculatedRank.getMaxRank()) rankLevel = calculatedRank.getMaxRank();
                            calculatedRankName = calculatedRankName + " " + rankLevel;
                        }
                        calculatedRankDescription = calculatedRank.getDescription();
                    }

                    if (!calculatedRankName.equals(rankNameFromApi)) {
                        LOGGER.info("Ранг игрока " + username + " изменился: " + rankNameFromApi + " -> " + calculatedRankName + " (время: " + playTimeHoursFromApi + " часов)");
                        final String finalCalculatedRankName = calculatedRankName;
                        final String finalCalculatedRankDescription = calculatedRankDescription;
                        executorService.submit(() -> {
                            try {
                                URL updateUrl = new URL(API_URL + "/api/user/playtime");
                                HttpURLConnection updateConn = (HttpURLConnection) updateUrl.openConnection();
                                updateConn.setRequestMethod("POST");
                                updateConn.setDoOutput(true);
                                updateConn.setConnectTimeout(2000);
                                updateConn.setReadTimeout(2000);
                                updateConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                updateConn.setRequestProperty("X-Api-Key", API_SECRET);
                                
                                JsonObject updateJson = new JsonObject();
                                updateJson.addProperty("username", username);
                                updateJson.addProperty("rank_name", finalCalculatedRankName);
                                updateJson.addProperty("rank_description", finalCalculatedRankDescription);
                                updateJson.addProperty("server", SERVER_NAME);
                                
                                String updateJsonStr = gson.toJson(updateJson);
                                updateConn.getOutputStream().write(updateJsonStr.getBytes(StandardCharsets.UTF_8));
                                updateConn.getInputStream().close();
                                updateConn.disconnect();
                                
                                LOGGER.info("Ранг обновлен в API для " + username + ": " + finalCalculatedRankName);
                            } catch (Exception e) {
                                LOGGER.warn("Не удалось обновить ранг в API для " + username + ": " + e.getMessage());
                            }
                        });
                    }

                    final String calculatedRankNameFinal = calculatedRankName;
                    final String calculatedRankDescriptionFinal = calculatedRankDescription;

                    // In this variant the admin check runs on the executor thread, after the
                    // network calls.
                    boolean isAdmin = server.func_71203_ab().func_152596_g(player.func_146103_bH());
                    
                    String headUrl;
                    try {
                        headUrl = API_URL + "/api/user/head?username=" + URLEncoder.encode(username, "UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                        throw new RuntimeException(ex);
                    }
                    
                    // Without LuckPerms, only the API's donated_group is considered.
                    String technicalGroupName = donatedGroupFromApi != null && !donatedGroupFromApi.isEmpty() ? donatedGroupFromApi : null;
                    String donatedGroupForPacket = technicalGroupName != null ? getDisplayNameForGroup(technicalGroupName) : 
                                                   (isAdmin ? "Админ" : "Игрок");

                    runOnMainThread(() -> {
                        EntityPlayerMP target = server.func_71203_ab().func_152612_a(username);
                        if (target != null) {
                            PacketHandler.sendToPlayer(new UpdateBalancePacket(gameBalance), target);
                            RankRewardHandler.loadPlayerRankFromApi(target.func_110124_au(), calculatedRankNameFinal, false);
                            
                            if (calculatedRank != null) {
                                RankRewardHandler.checkAndRewardRank(target, calculatedRank, playTimeHoursFromApi);
                            }
                            
                            if (openGui) {
                                List<BasketItem> basketItems = getBasketItems(username);
                                int playTimeHoursForPacket = playTimeFromApiFinal / 60;
                                String timeToNextRank = getTimeToNextRankOrLevelString(playTimeHoursForPacket);
                                PacketHandler.sendToPlayer(new OpenProfileGuiPacket(username, donatedGroupForPacket, gameBalance, headUrl, playTimeFromApiFinal, calculatedRankNameFinal, calculatedRankDescriptionFinal, basketItems, timeToNextRank), target);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Fallback for any failure in the read or in parsing. The packets use local
                    // minutes and the local rank, the label is only admin or player, and
                    // RankRewardHandler.loadPlayerRankFromApi is not called. The
                    // UnsupportedEncodingException branch cannot fire for UTF-8, which every Java
                    // runtime supports.
                    LOGGER.error("Failed to get player data from API for " + username + ": " + e.getMessage(), e);
                    final boolean isAdmin = server.func_71203_ab().func_152596_g(player.func_146103_bH());
                    final String headUrl;
                    try {
                        headUrl = API_URL + "/api/user/head?username=" + URLEncoder.encode(username, "UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                        throw new RuntimeException(ex);
                    }
                    final String donatedGroupForPacket = isAdmin ? "Админ" : "Игрок";
                    
                    final String finalRankName;
                    String tempRankName = "Без ранга";
                    if (rank != null) {
                        tempRankName = rank.getName();
                        if (rank.getHoursPerRank() > 0) {
                            int rankLevel = rank.getMinRank() + (playTimeHours - rank.getMinHours()) / rank.getHoursPerRank();
                            if (rankLevel > rank.getMaxRank()) rankLevel = rank.getMaxRank();
                            tempRankName = tempRankName + " " + rankLevel;
                        }
                    }
                    finalRankName = tempRankName;
                    
                    runOnMainThread(() -> {
                        EntityPlayerMP target = server.func_71203_ab().func_152612_a(username);
                        if (target != null) {
                            PacketHandler.sendToPlayer(new UpdateBalancePacket(gameBalance), target);
                            
                            if (rank != null) {
                                RankRewardHandler.checkAndRewardRank(target, rank, playTimeHours);
                            }
                            
                            if (openGui) {
                                List<BasketItem> basketItems = getBasketItems(username);
                                // The fallback uses local minutes both for the hours and for the
                                // playtime shown.
                                int playTimeHoursForPacket = playTime / 60;
                                String timeToNextRank = getTimeToNextRankOrLevelString(playTimeHoursForPacket);
                                PacketHandler.sendToPlayer(new OpenProfileGuiPacket(username, donatedGroupForPacket, gameBalance, headUrl, playTime, finalRankName, rank != null ? rank.getDescription() : "Вы еще не получили ранг.", basketItems, timeToNextRank), target);
                            }
                        }
                    });
                }
            });
        });
    }

    /**
     * First resolves the UUID to an online player's name, so an offline player yields 0 without
     * any request. The same profile endpoint used for playtime supplies game_balance. Every
     * failure path completes with 0 and never exceptionally: unknown player, non-200 status,
     * missing or null field, or an exception.
     */
    public static CompletableFuture<Integer> getBalance(UUID playerUUID) {
        return CompletableFuture.supplyAsync(() -> {
            String username = getUsername(playerUUID);
            if (username == null) {
                return 0;
            }
            try {
                URL url = new URL(API_URL + "/api/user/byname/" + URLEncoder.encode(username, "UTF-8") + "?server=" + URLEncoder.encode(SERVER_NAME, "UTF-8"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(2000);
                conn.setRequestProperty("X-Api-Key", API_SECRET);

                if (conn.getResponseCode() != 200) {
                    LOGGER.error("Failed to get balance for {}. HTTP Error Code: {}", username, conn.getResponseCode());
                    return 0;
                }

                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        response.append(responseLine.trim());
                    }
                    
                    JsonObject responseJson = gson.fromJson(response.toString(), JsonObject.class);
                    if (responseJson.has("game_balance")) {
                        JsonElement gameBalanceElement = responseJson.get("game_balance");
                        if (gameBalanceElement != null && !gameBalanceElement.isJsonNull()) {
                            return gameBalanceElement.getAsInt();
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Could not get balance for " + username, e);
            }
            return 0;
        }, executorService);
    }

    /**
     * Both sides must be online, because names come from the online player list. Completes true
     * only on HTTP 200. The response body is not read, so the future carries no detail beyond
     * success or failure.
     */
    public static CompletableFuture<Boolean> transfer(UUID fromPlayer, UUID toPlayer, int amount) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String fromUsername = getUsername(fromPlayer);
                String toUsername = getUsername(toPlayer);
                if (fromUsername == null || toUsername == null) {
                    return false;
                }
                URL url = new URL(API_URL + "/api/economy/transfer");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(2000);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("X-Api-Key", API_SECRET);
                
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("from_username", fromUsername);
                jsonObject.addProperty("to_username", toUsername);
                jsonObject.addProperty("amount", amount);
                jsonObject.addProperty("server", SERVER_NAME);
                
                String json = gson.toJson(jsonObject);
                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = json.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }

                if (conn.getResponseCode() != 200) {
                    LOGGER.error("Failed to transfer balance. HTTP Error Code: {}", conn.getResponseCode());
                    return false;
                }
                return true;
            } catch (Exception e) {
                LOGGER.error("Could not transfer balance", e);
                return false;
            }
        }, executorService);
    }

    /**
     * Same contract as transfer, for one player: an online name is required, the result is true
     * only on HTTP 200, and exceptions are logged and turned into false.
     */
    public static CompletableFuture<Boolean> addBalance(UUID playerUUID, int amount) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String username = getUsername(playerUUID);
                if (username == null) {
                    return false;
                }
                URL url = new URL(API_URL + "/api/economy/add");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(2000);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("X-Api-Key", API_SECRET);
                
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("username", username);
                jsonObject.addProperty("amount", amount);
                jsonObject.addProperty("server", SERVER_NAME);
                
                String json = gson.toJson(jsonObject);
                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = json.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }

                if (conn.getResponseCode() != 200) {
                    LOGGER.error("Failed to add balance. HTTP Error Code: {}", conn.getResponseCode());
                    return false;
                }
                return true;
            } catch (Exception e) {
                LOGGER.error("Could not add balance", e);
                return false;
            }
        }, executorService);
    }

    /**
     * Linear scan of online players. Returns null when there is no server or the player is
     * offline. The economy methods call it from executor threads.
     */
    private static String getUsername(UUID playerUUID) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server != null) {
            for (Object obj : server.func_71203_ab().field_72404_b) {
                if (obj instanceof EntityPlayerMP) {
                    EntityPlayerMP player = (EntityPlayerMP) obj;
                    if (player.func_110124_au().equals(playerUUID)) {
                        return player.func_70005_c_();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Fetches this player's shop listing for the configured server. A non-200 status, an empty or
     * "[]" body, or any request or parse failure gives an empty list. Array elements that are not
     * objects are ignored.
     */
    public static CompletableFuture<List<ShopItem>> getShopItems(String username) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String urlString = API_URL + "/api/shop/items-mc" +
                                 "?username=" + URLEncoder.encode(username, "UTF-8") +
                                 "&server_name=" + URLEncoder.encode(SERVER_NAME, "UTF-8");
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("X-Api-Key", API_SECRET);
            
                int responseCode = conn.getResponseCode();
            
                if (responseCode != 200) {
                    return new ArrayList<>();
                }

                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        response.append(responseLine.trim());
                    }
                
                    String responseStr = response.toString();
                
                    if (responseStr == null || responseStr.isEmpty() || responseStr.trim().equals("[]")) {
                        return new ArrayList<>();
                    }
                    
                    JsonArray jsonArray = gson.fromJson(responseStr, JsonArray.class);
                    if (jsonArray == null) {
                        return new ArrayList<>();
                    }

                    List<JsonObject> itemsJson = new ArrayList<>();
                    for (JsonElement element : jsonArray) {
                        if (element.isJsonObject()) {
                            itemsJson.add(element.getAsJsonObject());
                        }
                    }
                
                    List<ShopItem> items = new ArrayList<>();
                    for (JsonObject itemJson : itemsJson) {
                        try {
                            // id, name, price and count are required. A missing one makes get
                            // return null and the call throw, and the per-item catch then drops
                            // just that item. Optional fields fall back to defaults, such as
                            // minecraft:stone for the item id.
                            int id = itemJson.get("id").getAsInt();
                            String name = itemJson.get("name").getAsString();
                            int price = itemJson.get("price").getAsInt();
                            int count = itemJson.get("count").getAsInt();
                            String icon = itemJson.has("icon") && !itemJson.get("icon").isJsonNull() ? 
                                          itemJson.get("icon").getAsString() : "";
                            String status = itemJson.has("status") && !itemJson.get("status").isJsonNull() ? 
                                            itemJson.get("status").getAsString() : "Продается";
                            String description = itemJson.has("description") && !itemJson.get("description").isJsonNull() ? 
                                                itemJson.get("description").getAsString() : "";
                            String category = itemJson.has("category") && !itemJson.get("category").isJsonNull() ? 
                                             itemJson.get("category").getAsString() : "Другое";
                            String itemIdMinecraft = itemJson.has("item_id_minecraft") && !itemJson.get("item_id_minecraft").isJsonNull() ? 
                                                    itemJson.get("item_id_minecraft").getAsString() : "minecraft:stone";
                        
                            ShopItem.DiscountInfo discountInfo = null;
                            // When discount_info is present, all its fields except user_rank are
                            // required. A missing one drops the whole item through the same catch.
                            if (itemJson.has("discount_info") && !itemJson.get("discount_info").isJsonNull()) {
                                JsonObject discountJson = itemJson.get("discount_info").getAsJsonObject();
                                int originalPrice = discountJson.get("original_price").getAsInt();
                                int discountPercent = discountJson.get("discount_percent").getAsInt();
                                int discountAmount = discountJson.get("discount_amount").getAsInt();
                                int finalPrice = discountJson.get("final_price").getAsInt();
                                String userRank = discountJson.has("user_rank") && !discountJson.get("user_rank").isJsonNull() ? 
                                                 discountJson.get("user_rank").getAsString() : "";
                                boolean hasDiscount = discountJson.get("has_discount").getAsBoolean();
                            
                                discountInfo = new ShopItem.DiscountInfo(originalPrice, discountPercent, discountAmount, finalPrice, userRank, hasDiscount);
                            }
                        
                            items.add(new ShopItem(id, name, price, count, icon, status, description, category, itemIdMinecraft, discountInfo));
                        } catch (Exception e) {
                        }
                    }
                    
                    return items;
                }
            } catch (Exception e) {
                return new ArrayList<>();
            }
        }, executorService);
    }

    /**
     * Result handed back by buyShopItem. newBalance is 0 on every failure path, and also on
     * success when the reply lacks new_balance.
     */
    public static class PurchaseResult {
        public final boolean success;
        public final String message;
        public final int newBalance;

        public PurchaseResult(boolean success, String message, int newBalance) {
            this.success = success;
            this.message = message;
            this.newBalance = newBalance;
        }
    }

    /**
     * Posts one purchase by player name, shop item id and quantity. The new balance and the
     * message come from the reply.
     */
    public static CompletableFuture<PurchaseResult> buyShopItem(String username, int shopId, int quantity) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                URL url = new URL(API_URL + "/api/shop/buy-mc");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("X-Api-Key", API_SECRET);
                
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("username", username);
                jsonObject.addProperty("shop_id", shopId);
                jsonObject.addProperty("quantity", quantity);
                jsonObject.addProperty("server", SERVER_NAME);
                
                String json = gson.toJson(jsonObject);
                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = json.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }

                // On an error status, the API's "error" message is used when an error body exists
                // and parses. With no error stream, control falls through to reading the normal
                // stream. For an HTTP error status that read throws and ends in the outer catch,
                // which reports the exception message.
                if (conn.getResponseCode() != 200) {
                    String errorResponse = "";
                    try {
                        InputStream errorStream = conn.getErrorStream();
                        if (errorStream != null) {
                            try (BufferedReader br = new BufferedReader(new InputStreamReader(errorStream, StandardCharsets.UTF_8))) {
                                StringBuilder response = new StringBuilder();
                                String line;
                                while ((line = br.readLine()) != null) {
                                    response.append(line);
                                }
                                errorResponse = response.toString();
                            }
                            
                            JsonObject errorJson = gson.fromJson(errorResponse, JsonObject.class);
                            String errorMessage = errorJson.has("error") ? errorJson.get("error").getAsString() : "Ошибка при покупке";
                            return new PurchaseResult(false, errorMessage, 0);
                        }
                    } catch (Exception e) {
                        // Also catches a body that is not a JSON object or whose error field is
                        // not a string. The status code is reported instead.
                        return new PurchaseResult(false, "Ошибка при покупке (HTTP " + conn.getResponseCode() + ")", 0);
                    }
                }

                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        response.append(responseLine.trim());
                    }
                    
                    JsonObject responseJson = gson.fromJson(response.toString(), JsonObject.class);
                    // The balance and the success text fall back to defaults when the reply omits
                    // them.
                    int newBalance = responseJson.has("new_balance") ? responseJson.get("new_balance").getAsInt() : 0;
                    String message = responseJson.has("message") ? responseJson.get("message").getAsString() : "Товар успешно куплен";
                    return new PurchaseResult(true, message, newBalance);
                }
            } catch (Exception e) {
                return new PurchaseResult(false, "Ошибка при покупке: " + e.getMessage(), 0);
            }
        }, executorService);
    }
}
