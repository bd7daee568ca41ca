// Stand-in for the LuckPerms host plug-in: the "lp" command lines Cabinet runs through the server
// (creategroup, user ... parent add|remove, user ... meta setsuffix, user ... info), kept in
// memory and told to whoever ran them. Not the real plug-in.
package host;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.util.ChatComponentText;

public class LuckPermsStandIn extends CommandBase {
    private static final Pattern WORD = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|(\\S+)");

    private final Set<String> groups = new LinkedHashSet<>();
    private final Map<String, Set<String>> parents = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> suffixes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    @Override
    public String func_71517_b() {
        return "lp";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/lp creategroup <group> | /lp user <player> parent add|remove <group> [server=<name>]"
                + " | /lp user <player> meta setsuffix \"<suffix>\" [server=<name>] | /lp user <player> info";
    }

    @Override
    public synchronized void func_71515_b(ICommandSender sender, String[] args) {
        List<String> words = new ArrayList<>();
        Matcher matcher = WORD.matcher(String.join(" ", args));
        while (matcher.find()) {
            words.add(matcher.group(1) != null ? matcher.group(1).replaceAll("\\\\(.)", "$1") : matcher.group(2));
        }
        if (words.size() == 2 && words.get(0).equals("creategroup")) {
            tell(sender, groups.add(words.get(1)) ? "Группа " + words.get(1) + " создана" : "Группа " + words.get(1) + " уже существует");
            return;
        }
        if (words.size() >= 3 && words.get(0).equals("user")) {
            String user = words.get(1);
            String context = words.get(words.size() - 1).startsWith("server=") ? " (" + words.get(words.size() - 1) + ")" : "";
            if (words.size() >= 5 && words.get(2).equals("parent") && words.get(3).equals("add")) {
                if (!groups.contains(words.get(4))) {
                    tell(sender, "Группа " + words.get(4) + " не существует");
                    return;
                }
                parents.computeIfAbsent(user, k -> new LinkedHashSet<>()).add(words.get(4) + context);
                tell(sender, user + ": добавлена группа " + words.get(4) + context);
                return;
            }
            if (words.size() >= 5 && words.get(2).equals("parent") && words.get(3).equals("remove")) {
                parents.computeIfAbsent(user, k -> new LinkedHashSet<>()).remove(words.get(4) + context);
                tell(sender, user + ": удалена группа " + words.get(4) + context);
                return;
            }
            if (words.size() >= 5 && words.get(2).equals("meta") && words.get(3).equals("setsuffix")) {
                suffixes.put(user, words.get(4) + context);
                tell(sender, user + ": суффикс \"" + words.get(4) + "\"" + context);
                return;
            }
            if (words.size() == 3 && words.get(2).equals("info")) {
                tell(sender, user + ": группы " + getParents(user) + ", суффикс " + suffixes.get(user));
                return;
            }
        }
        throw new WrongUsageException(func_71518_a(sender));
    }

    public synchronized Set<String> getGroups() {
        return new LinkedHashSet<>(groups);
    }

    /** Each group with its context, such as "igrok (server=1.7.10)". */
    public synchronized Set<String> getParents(String user) {
        return new LinkedHashSet<>(parents.getOrDefault(user, new LinkedHashSet<>()));
    }

    public synchronized String getSuffix(String user) {
        return suffixes.get(user);
    }

    private static void tell(ICommandSender sender, String text) {
        sender.func_145747_a(new ChatComponentText("[LuckPerms] " + text));
    }
}
