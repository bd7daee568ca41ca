// Stand-in for the host program's start: a console that starts the web API stand-in, points the
// mod's config at it, loads the mod jar into the stand-in host and reads one action a line.
// Not the real game.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Console {
    /** Put after the last line of input. */
    private static final String END = new String("end of input");

    private static final String HELP = String.join("\n",
            "login <name> [op]        a player joins (the first is the client's own player)",
            "logout <name>            a player leaves",
            "/<command>               the client's own player runs a command, e.g. /shshop",
            "as <name> /<command>     a named player runs a command",
            "console <command>        the server console runs a command, e.g. console shaddbalance Steve 100",
            "tick <n>                 n server ticks pass at once (it also ticks 20 a second by itself)",
            "kill <player> <mob>      the player kills a mob: zombie, skeleton, creeper, spider, enderman, witch, blaze, ghast, pig",
            "inventory                the client opens its inventory screen",
            "screen                   the client's screen as text",
            "click <x> <y>            a left click on the screen",
            "type <text>              keys typed on the screen",
            "key <code>               a key by LWJGL code: 1 Escape, 14 Backspace, 28 Enter",
            "scroll <x> <y> <delta>   the mouse wheel (positive is up)",
            "hud                      the HUD",
            "items <player>           a player's inventory",
            "wait <ms>                time passes while the server ticks, e.g. for background work",
            "mods                     the loaded mods",
            "stop                     the server stops and the host ends");

    public static void main(String[] args) throws Exception {
        Set<String> otherMods = new LinkedHashSet<>(Arrays.asList("luckperms", "shopbasket"));
        Path apiData = null;
        String modJar = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--without") && i + 1 < args.length) {
                otherMods.remove(args[++i]);
            } else if (args[i].equals("--api-data") && i + 1 < args.length) {
                apiData = Paths.get(args[++i]);
            } else {
                modJar = args[i];
            }
        }
        if (modJar == null) {
            System.err.println("Usage: java -jar host-standin.jar [--without luckperms|shopbasket] [--api-data file.json] <mod.jar>");
            System.exit(2);
        }
        PrintStream out = new PrintStream(System.out, true, "UTF-8");

        Reader data = apiData != null ? Files.newBufferedReader(apiData, StandardCharsets.UTF_8)
                : new InputStreamReader(Console.class.getResourceAsStream("/example-api-data.json"), StandardCharsets.UTF_8);
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        WebApi api = new WebApi(data, new java.math.BigInteger(1, key).toString(16));
        String url = api.start(0);
        writeConfig(new File("config/cabinetmod.properties"), url, api.getApiKey());
        out.println("Web API stand-in at " + url);

        Host host = new Host(out, otherMods);
        host.loadMod(Host.findModClass(new File(modJar)));
        host.start();
        out.println("Loaded mods: " + String.join(", ", host.getLoadedMods()));
        out.println("Type help for the actions.");

        // Lines are read on a thread of their own; while none is waiting, the server ticks 20 times
        // a second, as a real one does.
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String read; (read = in.readLine()) != null; ) {
                    input.add(read);
                }
            } catch (IOException e) {
                out.println("error: " + e);
            }
            input.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            // The server ticks only when no line arrives within 50 ms, so a steady stream of input
            // holds ticks back; a real server ticks on its own thread every 50 ms whatever the
            // input.
            String line = input.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {
                host.tick(1);
                continue;
            }
            if (line == END) {
                break;
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            if (line.equals("stop")) {
                break;
            }
            try {
                run(host, line, out);
            } catch (Exception e) {
                out.println("error: " + e);
            }
        }
        host.stop();
        Thread.sleep(1000);
        api.stop();
        out.println("Stopped.");
        System.exit(0);
    }

    /** Points api_url, playtime_api_url and api_secret at the stand-in; other lines stay. */
    public static void writeConfig(File file, String url, String key) throws IOException {
        List<String> lines = new ArrayList<>();
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
                if (!line.startsWith("api_url=") && !line.startsWith("playtime_api_url=") && !line.startsWith("api_secret=")) {
                    lines.add(line);
                }
            }
        }
        lines.add("api_secret=" + key);
        lines.add("api_url=" + url);
        lines.add("playtime_api_url=" + url);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), lines, StandardCharsets.ISO_8859_1);
    }

    static void run(Host host, String line, PrintStream out) throws Exception {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "help": out.println(HELP); break;
            case "login": host.login(words[1], words.length > 2 && words[2].equals("op")); break;
            case "logout": host.logout(words[1]); break;
            case "as": host.command(words[1], line.substring(line.indexOf(words[2], 3 + words[1].length()))); break;
            case "console": host.command(null, line.substring("console".length()).trim()); break;
            case "tick": host.tick(Integer.parseInt(words[1])); break;
            case "kill": host.kill(words[1], words[2]); break;
            case "inventory": host.openInventory(); break;
            case "screen": host.screen().forEach(out::println); break;
            case "click": host.click(Integer.parseInt(words[1]), Integer.parseInt(words[2])); break;
            case "type": host.type(line.substring("type".length()).trim()); break;
            case "key": host.key('\0', Integer.parseInt(words[1])); break;
            case "scroll": host.scroll(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3])); break;
            case "hud": host.hud().forEach(out::println); break;
            case "items": host.items(words[1]).forEach(out::println); break;
            case "wait": host.pass(Long.parseLong(words[1])); break;
            case "mods": out.println(String.join(", ", host.getLoadedMods())); break;
            default:
                if (line.startsWith("/") && host.mc.field_71439_g != null) {
                    host.command(host.mc.field_71439_g.func_70005_c_(), line);
                } else {
                    out.println("Unknown action; type help.");
                }
        }
    }
}
