package ru.mivebex;

import static org.junit.jupiter.api.Assertions.fail;

import host.Console;
import host.Host;
import host.WebApi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * One stand-in host with Cabinet loaded, as the start runs it, shared by every test in the JVM:
 * the web API stand-in with the test data (api-data.json), Steve online as the client's own player, and Alex.
 */
abstract class TestHost {
    static final WebApi API;
    static final Host HOST;

    static {
        try {
            Path config = new File("config").toPath();
            if (Files.exists(config)) {
                try (Stream<Path> files = Files.walk(config)) {
                    files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
            // A group label the owner wrote in UTF-8.
            Files.createDirectories(config);
            Files.write(config.resolve("cabinetmod.properties"), "group_display.architect=Архитектор\n".getBytes(StandardCharsets.UTF_8));
            API = new WebApi(new InputStreamReader(TestHost.class.getResourceAsStream("/api-data.json"), StandardCharsets.UTF_8), "test-key");
            Console.writeConfig(new File("config/cabinetmod.properties"), API.start(0), API.getApiKey());
            HOST = new Host(System.out, Set.of("luckperms", "shopbasket", "ftbquests"));
            HOST.loadMod(CabinetMod.class);
            HOST.start();
            HOST.login("Steve", true);
            HOST.login("Alex", false);
            // The login pushes the balance four times within five seconds; tests start after them.
            HOST.pass(5500);
        } catch (IOException | ReflectiveOperationException | InterruptedException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Test classes extend this class, so the host is up before their first test. */
    TestHost() {}

    static EntityPlayerMP steve() {
        return HOST.player("Steve");
    }

    static EntityPlayerMP alex() {
        return HOST.player("Alex");
    }

    /** A call to the web API stand-in, as the mod makes it. */
    static JsonObject api(String method, String path, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(API.getUrl() + path).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("X-Api-Key", API.getApiKey());
        if (body != null) {
            conn.setDoOutput(true);
            conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A number the web API keeps for a player, such as "playtime". */
    static int apiNumber(String username, String field) throws IOException {
        return api("GET", "/api/user/byname/" + username + "?server=1.7.10", null).get(field).getAsInt();
    }

    static int balance(EntityPlayerMP player) throws Exception {
        return CabinetMod.getBalance(player.func_110124_au()).get();
    }

    /** The client's screen as one text. */
    static String screen() {
        return String.join("\n", HOST.screen());
    }

    static String hud() {
        return String.join("\n", HOST.hud());
    }

    /**
     * Waits up to ten seconds for the condition while the server ticks, so work handed to the
     * server thread gets done; a condition that throws is not met yet.
     */
    static void await(String what, Callable<Boolean> condition) {
        await(what, condition, true);
    }

    /** The same, but the server ticks only when ticking is true. */
    static void await(String what, Callable<Boolean> condition, boolean ticking) {
        long end = System.currentTimeMillis() + 10000;
        while (!met(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                if (ticking) {
                    HOST.pass(50);
                } else {
                    Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static boolean met(Callable<Boolean> condition) {
        try {
            return condition.call();
        } catch (Exception e) {
            return false;
        }
    }

    /** A step of a test, which may throw. */
    interface Step {
        void run() throws Exception;
    }

    /**
     * Runs the step while the config file holds the text, such as a file cut short, then puts back
     * what the file held, or deletes it when there was none. The file is written under the lock
     * that playtime saves take, so a save still running from an earlier test cannot mix into it.
     */
    static void withConfigFile(String name, String text, Step step) throws Exception {
        Path file = new File("config", name).toPath();
        byte[] saved;
        synchronized (PlaytimeManager.class) {
            saved = Files.exists(file) ? Files.readAllBytes(file) : null;
            Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        }
        try {
            step.run();
        } finally {
            synchronized (PlaytimeManager.class) {
                if (saved != null) {
                    Files.write(file, saved);
                } else {
                    Files.delete(file);
                }
            }
        }
    }

    /** Waits until no shop list request, such as the one a new profile screen sends, is pending. */
    static void awaitShopRequests() {
        await("shop requests", () -> CabinetMod.shopItemsRequestInProgress.values().stream().noneMatch(flag -> flag.get()));
    }

    /** Waits for a chat line to the player that contains the text. */
    static void awaitChat(List<String> chat, String text) {
        await("chat \"" + text + "\" in " + chat, () -> chat.stream().anyMatch(line -> line.contains(text)));
    }
}
