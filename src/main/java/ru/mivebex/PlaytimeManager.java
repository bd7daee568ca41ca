/*
 * Tracks each player's online time in server ticks, keeps the totals in a JSON file keyed by UUID
 * string, and reports newly played whole minutes to an HTTP API. Login seeds the in-memory maps
 * and fetches the API total in the background. Each tick end adds one tick to every online player,
 * and every 6000 counted ticks per player the file is written and the increment posted; logout and
 * saveAllPlayers post what remains. playerLastApiSaveTicks holds the total already reported, so
 * each post sends only the difference. Network work runs on CabinetMod's executor, which is why
 * the maps are concurrent and failed posts restore the baseline with a conditional replace.
 */
package ru.mivebex;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PlaytimeManager {

    private static final Logger LOGGER = LogManager.getLogger("Cabinet-PlaytimeManager");
    private static final String PLAYTIME_DATA_FILE = "config/playtime_data.json";
    /**
     * Counted server ticks between periodic saves for one player; with the 1200-ticks-per-minute
     * conversion used throughout, 6000 is five minutes.
     */
    private static final int SAVE_INTERVAL_TICKS = 6000;

    /**
     * Total ticks each player has been online. It is the value written to the file and the source
     * of every minute figure.
     */
    private static final Map<UUID, Long> playerPlaytimeTicks = new ConcurrentHashMap<>();
    /**
     * Value of serverTickCounter at the player's login or last periodic save; the entry is removed
     * on logout.
     */
    private static final Map<UUID, Long> playerLastSaveTime = new ConcurrentHashMap<>();
    /**
     * Tick total already reported to the API; every increment is the current total minus this
     * baseline. Logout does not remove the entry, so a player who rejoins during the same run is
     * not fetched from the API again.
     */
    private static final Map<UUID, Long> playerLastApiSaveTicks = new ConcurrentHashMap<>();

    /**
     * Counts tick ends since the class was loaded and is not stored, so it starts again from zero
     * after a restart.
     */
    private static long serverTickCounter = 0;
    private static final Gson gson = new Gson();

    /**
     * Copies the file's totals into memory, overwriting entries for the same UUIDs and keeping all
     * others. With no file it only creates the parent directory. Any error other than a bad key is
     * logged and ends the load, and entries already copied stay.
     */
    public static void loadData() {
        try {
            File playtimeFile = new File(PLAYTIME_DATA_FILE);
            if (!playtimeFile.exists()) {
                LOGGER.info("Файл данных времени игры не найден, создан новый: " + playtimeFile.getAbsolutePath());
                playtimeFile.getParentFile().mkdirs();
                return;
            }
            
            try (FileReader reader = new FileReader(playtimeFile)) {
                // The anonymous TypeToken subclass keeps the generic type, so Gson builds Long
                // values; fromJson can still return null, which the check below treats as nothing
                // to load.
                Type type = new TypeToken<Map<String, Long>>(){}.getType();
                Map<String, Long> data = gson.fromJson(reader, type);
                
                if (data != null) {
                    int loaded = 0;
                    for (Map.Entry<String, Long> entry : data.entrySet()) {
                        try {
                            // UUID.fromString throws IllegalArgumentException for a malformed key,
                            // and only that one entry is skipped.
                            UUID uuid = UUID.fromString(entry.getKey());
                            playerPlaytimeTicks.put(uuid, entry.getValue());
                            loaded++;
                        } catch (IllegalArgumentException e) {
                            LOGGER.warn("Неверный UUID в данных времени игры: " + entry.getKey());
                        }
                    }
                    LOGGER.info("Загружено время игры для " + loaded + " игроков из файла");
                }
            }
        } catch (Exception e) {
            LOGGER.error("Ошибка при загрузке данных времени игры: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Merges the file contents with the in-memory totals, so players absent from memory keep their
     * stored values. Zero or negative totals are never written. A file that cannot be read or
     * parsed is left as it is, so the totals it holds are not lost. Saves are synchronized, so
     * one save never reads a file that another is rewriting.
     */
    private static synchronized void saveData() {
        try {
            File playtimeFile = new File(PLAYTIME_DATA_FILE);
            // Creating the directory first keeps FileWriter from failing when the config folder
            // does not exist yet.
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
                    LOGGER.error("Файл времени игры не прочитан, сохранение пропущено: " + e.getMessage());
                    return;
                }
            }
            
            // In-memory totals override file values for the same UUID.
            for (Map.Entry<UUID, Long> entry : playerPlaytimeTicks.entrySet()) {
                if (entry.getValue() != null && entry.getValue() > 0) {
                    data.put(entry.getKey().toString(), entry.getValue());
                }
            }
            
            // FileWriter truncates the file, so the whole merged map is written back each time.
            try (FileWriter writer = new FileWriter(playtimeFile)) {
                gson.toJson(data, writer);
                writer.flush();
            }
        } catch (Exception e) {
            LOGGER.error("Ошибка при сохранении данных времени игры: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Read-merge-write for one UUID, so every other stored total, including those of offline
     * players, stays in the file. It is synchronized on the class like saveData, so the tick
     * thread and executor threads never interleave on the file. An absent or non-positive total
     * rewrites the file unchanged. An unreadable file skips the write.
     */
    private static synchronized void savePlayerPlaytimeToFile(UUID playerUUID, String username) {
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
                    LOGGER.error("Файл времени игры не прочитан, сохранение для " + username + " пропущено: " + e.getMessage());
                    return;
                }
            }
            
            Long ticks = playerPlaytimeTicks.get(playerUUID);
            if (ticks != null && ticks > 0) {
                data.put(playerUUID.toString(), ticks);
                // Minutes are floored, e.g. 7300 ticks / 1200 = 6 minutes.
                LOGGER.debug("Сохранено время игры в файл для " + username + ": " + (ticks / 1200L) + " минут");
            }
            
            try (FileWriter writer = new FileWriter(playtimeFile)) {
                gson.toJson(data, writer);
                writer.flush();
            }
        } catch (Exception e) {
            LOGGER.error("Ошибка при сохранении времени игры в файл для " + username + ": " + e.getMessage());
        }
    }

    /**
     * Posts minutes played since the baseline without touching the total. For example, a total of
     * 14400 with a baseline of 7200 gives 7200 ticks, which is 6 minutes. An increment under 1200
     * ticks returns before the baseline moves, so those ticks count toward the next call. The
     * method returns before the request finishes.
     */
    private static void savePlaytimeToApiWithoutReset(UUID playerUUID, String username) {
        Long currentTicks = playerPlaytimeTicks.get(playerUUID);
        if (currentTicks == null || currentTicks <= 0) {
            return;
        }
        
        Long lastApiSaveTicks = playerLastApiSaveTicks.getOrDefault(playerUUID, 0L);
        long incrementTicks = currentTicks - lastApiSaveTicks;
        
        if (incrementTicks <= 0) {
            return;
        }
        
        // Integer division floors the tick difference to whole minutes.
        int incrementMinutes = (int)(incrementTicks / 1200L);
        
        if (incrementMinutes <= 0) {
            return;
        }
        
        // The tick total is captured before submitting, because the tick thread keeps incrementing
        // the live value while the request runs. It becomes the baseline at once, so a save that
        // starts while this request runs sends only newer minutes.
        final long savedCurrentTicks = currentTicks;
        playerLastApiSaveTicks.put(playerUUID, savedCurrentTicks);
        
        CabinetMod.getExecutorService().submit(() -> {
            try {
                URL postUrl = new URL(CabinetMod.PLAYTIME_API_URL + "/api/user/playtime");
                HttpURLConnection postConn = (HttpURLConnection) postUrl.openConnection();
                postConn.setRequestMethod("POST");
                postConn.setDoOutput(true);
                // Connect and each read wait at most two seconds, which limits how long a stalled
                // API holds an executor thread.
                postConn.setConnectTimeout(2000);
                postConn.setReadTimeout(2000);
                postConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                postConn.setRequestProperty("X-Api-Key", CabinetMod.API_SECRET);
                
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("username", username);
                jsonObject.addProperty("playtime", incrementMinutes);
                jsonObject.addProperty("server", CabinetMod.SERVER_NAME);
                
                String json = gson.toJson(jsonObject);
                // getResponseCode below sends the request and blocks until the status line
                // arrives.
                postConn.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
                
                int responseCode = postConn.getResponseCode();
                // After any result but HTTP 200 the baseline goes back, unless a later save has
                // moved it, so the next period's increment still includes these minutes.
                if (responseCode == 200) {
                    // The file write reads the live total, which can already be above
                    // savedCurrentTicks because the tick thread keeps counting.
                    savePlayerPlaytimeToFile(playerUUID, username);
                    LOGGER.info("Периодически сохранено время игры для " + username + ": +" + incrementMinutes + " минут. Локальное время на момент сохранения: " + (savedCurrentTicks / 1200L) + " минут");
                    postConn.getInputStream().close();
                } else {
                    // replace with an expected value restores the old baseline only while it still
                    // equals savedCurrentTicks, so a baseline set by a newer save is not
                    // overwritten.
                    playerLastApiSaveTicks.replace(playerUUID, savedCurrentTicks, lastApiSaveTicks);
                    LOGGER.warn("Не удалось сохранить время игры в API для " + username + ", код ответа: " + responseCode);
                }
                
                postConn.disconnect();
            } catch (Exception e) {
                playerLastApiSaveTicks.replace(playerUUID, savedCurrentTicks, lastApiSaveTicks);
                LOGGER.error("Ошибка при сохранении времени игры в API для " + username + ": " + e.getMessage());
            }
        });
    }

    /**
     * Used at logout and by saveAllPlayers. The total is written to the file first and on the
     * calling thread, then the same baseline-and-post sequence as the periodic save runs. The
     * in-memory total is kept. Unlike the periodic save, a non-positive or sub-minute increment
     * moves the baseline up to the current total, so those ticks are not carried into a later
     * report.
     */
    private static void saveAndResetPlaytime(UUID playerUUID, String username) {
        Long currentTicks = playerPlaytimeTicks.get(playerUUID);
        if (currentTicks == null || currentTicks <= 0) {
            return;
        }
        
        savePlayerPlaytimeToFile(playerUUID, username);
        
        Long lastApiSaveTicks = playerLastApiSaveTicks.getOrDefault(playerUUID, 0L);
        long incrementTicks = currentTicks - lastApiSaveTicks;
        
        // This happens when the baseline is at or above the total, e.g. just after initialization
        // set both to the same value.
        if (incrementTicks <= 0) {
            playerLastApiSaveTicks.put(playerUUID, currentTicks);
            return;
        }
        
        int incrementMinutes = (int)(incrementTicks / 1200L);
        
        if (incrementMinutes <= 0) {
            playerLastApiSaveTicks.put(playerUUID, currentTicks);
            return;
        }
        
        final long savedCurrentTicks = currentTicks;
        // As in the periodic save, the baseline moves before the request and goes back after a
        // failure.
        playerLastApiSaveTicks.put(playerUUID, savedCurrentTicks);
        
        CabinetMod.getExecutorService().submit(() -> {
            try {
                URL postUrl = new URL(CabinetMod.PLAYTIME_API_URL + "/api/user/playtime");
                HttpURLConnection postConn = (HttpURLConnection) postUrl.openConnection();
                postConn.setRequestMethod("POST");
                postConn.setDoOutput(true);
                postConn.setConnectTimeout(2000);
                postConn.setReadTimeout(2000);
                postConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                postConn.setRequestProperty("X-Api-Key", CabinetMod.API_SECRET);
                
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("username", username);
                jsonObject.addProperty("playtime", incrementMinutes);
                jsonObject.addProperty("server", CabinetMod.SERVER_NAME);
                
                String json = gson.toJson(jsonObject);
                postConn.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
                
                int responseCode = postConn.getResponseCode();
                // The file is not rewritten here, because it was already written before the
                // request.
                if (responseCode == 200) {
                    LOGGER.info("Сохранено время игры при выходе для " + username + ": +" + incrementMinutes + " минут, локальное время на момент сохранения: " + (savedCurrentTicks / 1200L) + " минут");
                    postConn.getInputStream().close();
                } else {
                    playerLastApiSaveTicks.replace(playerUUID, savedCurrentTicks, lastApiSaveTicks);
                    LOGGER.warn("Не удалось сохранить время игры в API для " + username + ", код ответа: " + responseCode);
                }
                
                postConn.disconnect();
            } catch (Exception e) {
                playerLastApiSaveTicks.replace(playerUUID, savedCurrentTicks, lastApiSaveTicks);
                LOGGER.error("Ошибка при сохранении времени игры в API для " + username + ": " + e.getMessage());
            }
        });
    }

    private static void initializePlayerFromApi(UUID playerUUID, String username) {
        // Read on the calling thread before submitting, so it is the total known at login; the
        // failure path restores it as the baseline.
        final long storedTicks = playerPlaytimeTicks.getOrDefault(playerUUID, 0L);
        CabinetMod.getExecutorService().submit(() -> {
            try {
                // Username and server name are URL-encoded, since a username can hold characters
                // that would otherwise break the path or query.
                URL getUrl = new URL(CabinetMod.PLAYTIME_API_URL + "/api/user/byname/" + URLEncoder.encode(username, "UTF-8") + "?server=" + URLEncoder.encode(CabinetMod.SERVER_NAME, "UTF-8"));
                HttpURLConnection getConn = (HttpURLConnection) getUrl.openConnection();
                getConn.setRequestMethod("GET");
                getConn.setConnectTimeout(2000);
                getConn.setReadTimeout(2000);
                getConn.setRequestProperty("X-Api-Key", CabinetMod.API_SECRET);
                
                // Stays 0 when the body has no playtime field or it is JSON null, so any positive
                // local total then wins.
                int playtimeFromApi = 0;
                try {
                    // For status codes of 400 or above, getInputStream throws, and like any parse
                    // or getAsInt error this ends in the outer catch.
                    try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(getConn.getInputStream(), "utf-8"))) {
                        StringBuilder response = new StringBuilder();
                        String responseLine = null;
                        while ((responseLine = br.readLine()) != null) {
                            // Lines are trimmed and joined with no separator, which leaves the
                            // JSON parseable.
                            response.append(responseLine.trim());
                        }
                        
                        JsonObject responseJson = gson.fromJson(response.toString(), JsonObject.class);
                        if (responseJson.has("playtime")) {
                            JsonElement playtimeElement = responseJson.get("playtime");
                            if (playtimeElement == null || playtimeElement.isJsonNull()) {
                                playtimeFromApi = 0;
                            } else {
                                playtimeFromApi = playtimeElement.getAsInt();
                            }
                        }
                    }
                } finally {
                    getConn.disconnect();
                }
                
                // Converts minutes to ticks, e.g. 90 minutes × 1200 = 108000 ticks.
                long playtimeTicksFromApi = playtimeFromApi * 1200L;
                
                // The locally stored time wins when it is ahead of the API value
                Long currentTicks = playerPlaytimeTicks.get(playerUUID);
                // The compared value is read when the response arrives, so it includes ticks
                // played since login. For example, 150000 local ticks against 100 API minutes
                // (120000 ticks) sets the total to 150000.
                long ticksToSet = playtimeTicksFromApi;
                if (currentTicks != null && currentTicks > playtimeTicksFromApi) {
                    ticksToSet = currentTicks;
                    LOGGER.info("В файле больше времени чем в API для " + username + ": файл=" + (currentTicks / 1200L) + " мин, API=" + playtimeFromApi + " мин, используем файл");
                }
                
                playerPlaytimeTicks.put(playerUUID, ticksToSet);
                // The baseline starts equal to the chosen total, so nothing is reported until new
                // time is played.
                playerLastApiSaveTicks.put(playerUUID, ticksToSet);
                
                LOGGER.info("Инициализировано время для " + username + ": " + ticksToSet / 1200L + " минут (" + ticksToSet + " тиков) из " + (currentTicks != null && currentTicks > playtimeTicksFromApi ? "файла" : "API"));
                
                if (currentTicks != null && currentTicks > playtimeTicksFromApi) {
                    long diffTicks = currentTicks - playtimeTicksFromApi;
                    int diffMinutes = (int)(diffTicks / 1200L);
                    if (diffMinutes > 0) {
                        LOGGER.info("Отправляем разницу между файлом и API для " + username + ": " + diffMinutes + " минут");
                        // With the example numbers, the baseline drops back to 120000, and the
                        // post then sends 30000 / 1200 = 25 minutes. That call runs on the
                        // executor thread and submits its request as a further task.
                        playerLastApiSaveTicks.put(playerUUID, playtimeTicksFromApi);
                        savePlaytimeToApiWithoutReset(playerUUID, username);
                    }
                }
            } catch (Exception e) {
                LOGGER.warn("Не удалось получить время из API для инициализации " + username + ": " + e.getMessage());
                // On failure, the total stored at login counts as already reported, so it is not
                // sent again as one increment; only minutes played since login are reported.
                playerLastApiSaveTicks.put(playerUUID, storedTicks);
            }
        });
    }

    /**
     * Floors ticks to minutes, e.g. 2399 ticks gives 1, and gives 0 for an unknown player or a
     * non-positive total.
     */
    public static int getPlaytimeMinutes(UUID playerUUID) {
        Long ticks = playerPlaytimeTicks.get(playerUUID);
        return ticks != null && ticks > 0 ? (int)(ticks / 1200L) : 0;
    }

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only EntityPlayerMP instances are handled, so other player objects are ignored.
        if (!(event.player instanceof EntityPlayerMP)) {
            return;
        }
        
        EntityPlayerMP player = (EntityPlayerMP) event.player;
        UUID playerUUID = player.func_110124_au();
        String username = player.func_70005_c_();
        
        // Seeding 0 leaves any total loaded from the file in place and gives the tick loop an
        // entry to count from.
        if (!playerPlaytimeTicks.containsKey(playerUUID)) {
            playerPlaytimeTicks.putIfAbsent(playerUUID, 0L);
        }
        // The 0 baseline is put after the fetch is submitted; putIfAbsent keeps the real value if
        // the background task has already stored one.
        if (!playerLastApiSaveTicks.containsKey(playerUUID)) {
            initializePlayerFromApi(playerUUID, username);
            playerLastApiSaveTicks.putIfAbsent(playerUUID, 0L);
        }
        
        // The periodic save timer starts at login, so the first save comes 6000 counted ticks
        // later.
        playerLastSaveTime.put(playerUUID, serverTickCounter);
        
        LOGGER.debug("Игрок " + username + " вошел, время игры: " + getPlaytimeMinutes(playerUUID) + " минут");
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.player instanceof EntityPlayerMP)) {
            return;
        }
        
        EntityPlayerMP player = (EntityPlayerMP) event.player;
        UUID playerUUID = player.func_110124_au();
        String username = player.func_70005_c_();
        
        // The save runs before the timer entry is removed; the total and the baseline stay in
        // memory for a later login.
        saveAndResetPlaytime(playerUUID, username);
        
        playerLastSaveTime.remove(playerUUID);
        
        LOGGER.debug("Игрок " + username + " вышел, время игры сохранено");
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // The event fires in both phases, and filtering to END makes the counter advance once per
        // tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        
        // The counter advances even when the player list is unavailable, so save intervals measure
        // ticks rather than ticks with players online.
        serverTickCounter++;
        
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server == null || server.func_71203_ab() == null) {
            return;
        }
        
        // Each EntityPlayerMP in the list gains exactly one tick per counted tick.
        for (Object obj : server.func_71203_ab().field_72404_b) {
            if (obj instanceof EntityPlayerMP) {
                EntityPlayerMP player = (EntityPlayerMP) obj;
                UUID playerUUID = player.func_110124_au();
                
                Long currentTicks = playerPlaytimeTicks.getOrDefault(playerUUID, 0L);
                playerPlaytimeTicks.put(playerUUID, currentTicks + 1);
                
                // A player with no timer entry defaults to 0, so once the counter passes 6000 that
                // player is saved at once.
                Long lastSave = playerLastSaveTime.getOrDefault(playerUUID, 0L);
                if (serverTickCounter - lastSave >= SAVE_INTERVAL_TICKS) {
                    // The file write is synchronous on the tick thread, and only the API post is
                    // deferred.
                    savePlayerPlaytimeToFile(playerUUID, player.func_70005_c_());
                    savePlaytimeToApiWithoutReset(playerUUID, player.func_70005_c_());
                    playerLastSaveTime.put(playerUUID, serverTickCounter);
                }
            }
        }
    }

    /**
     * Runs the logout-style save for every EntityPlayerMP in the server's player list, then
     * saveData merges every in-memory total into the file, including players who have already
     * left. The posts are asynchronous and may still be running when this returns. Timer entries
     * are left in place.
     */
    public static void saveAllPlayers() {
        MinecraftServer server = MinecraftServer.func_71276_C();
        if (server != null && server.func_71203_ab() != null) {
            for (Object obj : server.func_71203_ab().field_72404_b) {
                if (obj instanceof EntityPlayerMP) {
                    EntityPlayerMP player = (EntityPlayerMP) obj;
                    UUID playerUUID = player.func_110124_au();
                    String username = player.func_70005_c_();
                    saveAndResetPlaytime(playerUUID, username);
                }
            }
        }
        saveData();
    }
}
