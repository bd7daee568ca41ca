// Stand-in for the host program: an integrated Minecraft 1.7.10 server with its own client in one
// process, with Forge's lifecycle and events. It loads a @Mod class and does what the real host
// would do around it: log players in and out, run commands, tick, let players kill mobs, and show
// the client's screen and HUD as text. Not the real game.
package host;

import com.mojang.authlib.GameProfile;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartedEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppingEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.inventory.GuiInventory;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.DamageSource;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

import org.lwjgl.input.Mouse;

public class Host {
    public static class Zombie extends Entity {}
    public static class Skeleton extends Entity {}
    public static class Creeper extends Entity {}
    public static class Spider extends Entity {}
    public static class Enderman extends Entity {}
    public static class Witch extends Entity {}
    public static class Blaze extends Entity {}
    public static class Ghast extends Entity {}
    public static class Pig extends Entity {}

    static {
        for (Class<? extends Entity> mob : List.of(Zombie.class, Skeleton.class, Creeper.class, Spider.class,
                Enderman.class, Witch.class, Blaze.class, Ghast.class, Pig.class)) {
            EntityList.addMapping(mob, "minecraft:" + mob.getSimpleName().toLowerCase());
        }
    }

    public final Minecraft mc = Minecraft.func_71410_x();
    public final MinecraftServer server;
    private final Set<String> otherMods;
    private final List<Object> mods = new ArrayList<>();
    /** Every player who has joined, by name; one who comes back has what they had, as saved player data. */
    private final Map<String, EntityPlayerMP> players = new HashMap<>();
    private LuckPermsStandIn luckPerms;

    /** otherMods: the ids of the mods besides the loaded @Mod classes, such as luckperms. */
    public Host(PrintStream out, Set<String> otherMods) {
        this.server = new MinecraftServer(out);
        this.otherMods = new LinkedHashSet<>(otherMods);
        Loader.setLoadedMods(this.otherMods);
    }

    /** The @Mod class in a mod jar, loaded by a class loader of its own. */
    public static Class<?> findModClass(File jar) throws IOException, ClassNotFoundException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Host.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        try (JarFile file = new JarFile(jar)) {
            for (Enumeration<JarEntry> entries = file.entries(); entries.hasMoreElements(); ) {
                String name = entries.nextElement().getName();
                if (name.endsWith(".class") && !name.contains("$")) {
                    Class<?> type = Class.forName(name.replace('/', '.').substring(0, name.length() - 6), false, loader);
                    if (type.isAnnotationPresent(Mod.class)) {
                        return type;
                    }
                }
            }
        }
        throw new ClassNotFoundException("No @Mod class in " + jar);
    }

    public Object loadMod(Class<?> modClass) throws ReflectiveOperationException {
        Object mod = modClass.getDeclaredConstructor().newInstance();
        mods.add(mod);
        Set<String> loaded = new LinkedHashSet<>(Loader.getLoadedMods());
        loaded.add(modClass.getAnnotation(Mod.class).modid());
        Loader.setLoadedMods(loaded);
        return mod;
    }

    public Set<String> getLoadedMods() {
        return Loader.getLoadedMods();
    }

    /** preInit and init, then the server starts: server starting and server started. */
    public void start() throws ReflectiveOperationException {
        lifecycle(new FMLPreInitializationEvent(Side.CLIENT));
        lifecycle(new FMLInitializationEvent(Side.CLIENT));
        MinecraftServer.setServer(server);
        if (Loader.isModLoaded("luckperms")) {
            luckPerms = new LuckPermsStandIn();
            server.func_71187_D().registerCommand(luckPerms);
        }
        lifecycle(new FMLServerStartingEvent(Side.CLIENT, server));
        lifecycle(new FMLServerStartedEvent(Side.CLIENT));
    }

    /** Server stopping, then every player's connection closes and the server is gone. */
    public void stop() throws ReflectiveOperationException {
        lifecycle(new FMLServerStoppingEvent(Side.CLIENT));
        for (Object player : new ArrayList<>(server.func_71203_ab().field_72404_b)) {
            logout(((EntityPlayerMP) player).func_70005_c_());
        }
        MinecraftServer.setServer(null);
    }

    private void lifecycle(Object event) throws ReflectiveOperationException {
        for (Object mod : mods) {
            for (Method method : mod.getClass().getMethods()) {
                if (method.isAnnotationPresent(Mod.EventHandler.class)
                        && method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == event.getClass()) {
                    try {
                        method.invoke(mod, event);
                    } catch (InvocationTargetException e) {
                        if (e.getCause() instanceof RuntimeException) {
                            throw (RuntimeException) e.getCause();
                        }
                        throw e;
                    }
                }
            }
        }
    }

    public LuckPermsStandIn getLuckPerms() {
        return luckPerms;
    }

    public EntityPlayerMP player(String name) {
        EntityPlayerMP player = server.func_71203_ab().func_152612_a(name);
        if (player == null) {
            throw new IllegalArgumentException("No player " + name + " online");
        }
        return player;
    }

    /** A player joins with an offline-mode UUID; the first one online is the client's own player. */
    public EntityPlayerMP login(String name, boolean operator) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        EntityPlayerMP player = players.computeIfAbsent(name, key -> new EntityPlayerMP(server, new GameProfile(uuid, name)));
        server.func_71203_ab().setOperator(player.func_146103_bH(), operator);
        synchronized (mc) {
            if (mc.field_71439_g == null) {
                mc.field_71439_g = new EntityClientPlayerMP(name);
                mc.field_71441_e = new Object();
            }
        }
        server.func_71203_ab().field_72404_b.add(player);
        server.print("[" + name + " joined the game" + (operator ? " as an operator" : "") + "]");
        FMLCommonHandler.instance().bus().post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void logout(String name) {
        EntityPlayerMP player = player(name);
        FMLCommonHandler.instance().bus().post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.func_71203_ab().field_72404_b.remove(player);
        server.print("[" + name + " left the game]");
        synchronized (mc) {
            if (mc.field_71439_g != null && mc.field_71439_g.func_70005_c_().equals(player.func_70005_c_())) {
                mc.field_71439_g = null;
                mc.field_71441_e = null;
                mc.func_147108_a(null);
            }
        }
    }

    /** Runs a command line as the named player, or as the console when the name is null. */
    public int command(String playerName, String line) {
        return server.func_71187_D().func_71556_a(playerName == null ? server : player(playerName), line);
    }

    /** Server ticks, each with a tick of every online player. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
            for (Object player : server.func_71203_ab().field_72404_b) {
                FMLCommonHandler.instance().bus().post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, (Entity) player));
                FMLCommonHandler.instance().bus().post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, (Entity) player));
            }
            FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }

    /** Time passes: the server ticks 20 times a second for that long. */
    public void pass(long millis) throws InterruptedException {
        for (long i = 0; i < Math.max(1, millis / 50); i++) {
            tick(1);
            Thread.sleep(50);
        }
    }

    /** The player kills a mob known by its id, such as "zombie" or "minecraft:zombie". */
    public void kill(String playerName, String mob) throws ReflectiveOperationException {
        String id = mob.contains(":") ? mob : "minecraft:" + mob.toLowerCase();
        for (Map.Entry<Class<?>, String> entry : EntityList.field_75626_c.entrySet()) {
            if (entry.getValue().equals(id)) {
                Entity victim = (Entity) entry.getKey().getDeclaredConstructor().newInstance();
                server.print("[" + playerName + " killed " + id + "]");
                MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(victim, new DamageSource("player", player(playerName))));
                return;
            }
        }
        throw new IllegalArgumentException("No mob " + id + "; known: " + EntityList.field_75626_c.values());
    }

    /** The client opens its inventory screen. */
    public void openInventory() {
        mc.func_147108_a(new GuiInventory());
    }

    /** The current screen as text: what it drew, then its buttons. */
    public List<String> screen() {
        synchronized (mc) {
            List<String> lines = new ArrayList<>();
            GuiScreen screen = mc.field_71462_r;
            if (screen == null) {
                lines.add("no screen open");
                return lines;
            }
            mc.field_71466_p.takeDrawn();
            screen.func_73863_a(-1, -1, 0);
            lines.add(screen.getClass().getSimpleName() + " " + screen.field_146294_l + "x" + screen.field_146295_m);
            for (String drawn : mc.field_71466_p.takeDrawn()) {
                lines.add("  " + drawn);
            }
            for (Object entry : screen.field_146292_n) {
                GuiButton button = (GuiButton) entry;
                if (button.field_146125_m) {
                    lines.add("  button " + button.field_146127_k + " \"" + button.field_146126_j + "\" at "
                            + button.field_146128_h + "," + button.field_146129_i + " " + button.field_146120_f + "x"
                            + button.field_146121_g + (button.field_146124_l ? "" : " (disabled)"));
                }
            }
            return lines;
        }
    }

    /** The client draws a frame before it reads input, as it does many times a second. */
    private void frame(GuiScreen screen, int mouseX, int mouseY) {
        screen.func_73863_a(mouseX, mouseY, 0);
        mc.field_71466_p.takeDrawn();
    }

    /** A left click at a point of the screen, in GUI pixels. */
    public void click(int x, int y) {
        mouse(x, y, 0, true, 0);
    }

    /** The wheel turned at a point; positive turns it up. */
    public void scroll(int x, int y, int delta) {
        mouse(x, y, -1, false, delta);
    }

    private void mouse(int x, int y, int button, boolean pressed, int wheel) {
        synchronized (mc) {
            GuiScreen screen = mc.field_71462_r;
            if (screen != null) {
                frame(screen, x, y);
                Mouse.setEvent(x * mc.field_71443_c / screen.field_146294_l,
                        (screen.field_146295_m - 1 - y) * mc.field_71440_d / screen.field_146295_m, button, pressed, wheel);
                screen.func_146274_d();
            }
        }
    }

    /** Types text, a key each character. */
    public void type(String text) {
        for (char typed : text.toCharArray()) {
            int keyCode = typed >= '1' && typed <= '9' ? typed - '1' + 2 : typed == '0' ? 11 : 0;
            key(typed, keyCode);
        }
    }

    /** One key, by its LWJGL code: 1 Escape, 14 Backspace, 28 Enter, 211 Delete. */
    public void key(char typed, int keyCode) {
        synchronized (mc) {
            if (mc.field_71462_r != null) {
                frame(mc.field_71462_r, -1, -1);
                mc.field_71462_r.handleKey(typed, keyCode);
            }
        }
    }

    /** What the HUD draws. */
    public List<String> hud() {
        synchronized (mc) {
            mc.field_71466_p.takeDrawn();
            MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Post(RenderGameOverlayEvent.ElementType.ALL));
            return mc.field_71466_p.takeDrawn();
        }
    }

    /** A player's inventory, then what fell to the ground beside the player. */
    public List<String> items(String playerName) {
        EntityPlayerMP player = player(playerName);
        List<String> lines = new ArrayList<>();
        for (ItemStack stack : player.field_71071_by.mainInventory) {
            if (stack != null) {
                lines.add(stack.toString());
            }
        }
        for (ItemStack stack : player.dropped) {
            lines.add(stack + " (on the ground)");
        }
        return lines;
    }
}
