package ru.mivebex;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

/**
 * Утилита для работы с LuckPerms через Reflection. Позволяет получать группы игроков и проверять
 * принадлежность к donations track.
 */
public class LuckPermsUtil {

  /**
   * These fields are set only by the static initializer. When LuckPerms or Bukkit classes are
   * absent they stay false or null, and callers check them before use.
   */
  private static boolean luckPermsAvailable = false;
  private static Object luckPermsApi = null;
  private static Method getUserMethod = null;
  private static Method getPrimaryGroupMethod = null;
  private static Method getGroupsMethod = null;
  private static Method getGroupDisplayNameMethod = null; // Метод для получения отображаемого
  // названия роли
  private static Method getTrackManagerMethod = null;
  private static Method getTrackMethod = null;
  private static Method getInheritedGroupsMethod = null;

  static {
    // Runs once when the class loads. All exceptions are caught inside, so a missing LuckPerms
    // never stops this class from loading.
    initializeLuckPerms();
  }

  /**
   * Инициализация LuckPerms API через Reflection
   */
  private static void initializeLuckPerms() {
    // Class.forName throws when Bukkit is absent, so the outer catch, not the null check, is what
    // handles a non-Bukkit server.
    try {
      // Проверяем наличие Bukkit PluginManager
      Class<?> bukkitClass = Class.forName("org.bukkit.plugin.PluginManager");
      if (bukkitClass == null) {
        CabinetMod.LOGGER.debug("Bukkit PluginManager not found");
        return;
      }

      // The inner try keeps a failed API lookup apart from a missing Bukkit. If a step throws
      // after the flag is set, the flag stays true and later Method fields stay null, which is why
      // callers test both.
      try {
        // Пытаемся получить API через статический метод getApi
        Class<?> lpProviderClass = Class.forName("me.lucko.luckperms.api.LuckPermsApi");
        Method getApiMethod = lpProviderClass.getMethod("getApi");
        luckPermsApi = getApiMethod.invoke(null);

        luckPermsAvailable = (luckPermsApi != null);

        if (luckPermsAvailable) {
          // Попытка получить методы через Reflection
          Class<?> apiClass = luckPermsApi.getClass();
          // This field is reused. It first holds getUserManager, then the manager's getUser(UUID),
          // which is what getPrimaryGroup later invokes.
          getUserMethod = findMethod(apiClass, "getUserManager");
          if (getUserMethod != null) {
            // Получаем UserManager
            Object userManager = getUserMethod.invoke(luckPermsApi);
            // A null manager throws here and is caught by the inner catch.
            Class<?> userManagerClass = userManager.getClass();
            getUserMethod = findMethod(userManagerClass, "getUser", UUID.class);
          }

          // Получаем методы для работы с User
          Class<?> userClass = Class.forName("me.lucko.luckperms.api.User");
          // These are resolved on the User type rather than the runtime class, so they can be
          // invoked on any implementation.
          getPrimaryGroupMethod = findMethod(userClass, "getPrimaryGroup");
          getGroupsMethod = findMethod(userClass, "getOwnGroups");
          getInheritedGroupsMethod = findMethod(userClass, "getInheritedGroups");

          CabinetMod.LOGGER.info("LuckPerms API initialized successfully via Reflection");
        }
      } catch (Exception e) {
        CabinetMod.LOGGER.debug(
                "Could not initialize LuckPerms API via LuckPermsProvider: " + e.getMessage());
      }
    } catch (Exception e) {
      CabinetMod.LOGGER.debug("LuckPerms not available: " + e.getMessage());
      luckPermsAvailable = false;
    }
  }

  /**
   * Находит метод в классе по имени и параметрам
   */
  private static Method findMethod(Class<?> clazz, String methodName, Class<?>... paramTypes) {
    // If the requested signature is missing, a same-named no-arg method is returned instead, so
    // the result may take different parameters. Null means neither exists.
    try {
      return clazz.getMethod(methodName, paramTypes);
    } catch (NoSuchMethodException e) {
      // Пытаемся найти метод без параметров
      try {
        return clazz.getMethod(methodName);
      } catch (NoSuchMethodException e2) {
        return null;
      }
    }
  }

  /**
   * Проверяет, доступен ли LuckPerms
   */
  public static boolean isLuckPermsAvailable() {
    // Дополнительная проверка, если API недоступен
    return luckPermsAvailable || checkLuckPermsCommand();
  }

  /**
   * Приблизительная проверка доступности LuckPerms по наличию сервера
   */
  private static boolean checkLuckPermsCommand() {
    // Only a running server is checked here, so isLuckPermsAvailable can be true while every group
    // lookup still falls back to "default".
    try {
      MinecraftServer server = MinecraftServer.func_71276_C();
      if (server != null) {
        return true; // Предполагаем, что LuckPerms доступен, если сервер работает
      }
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Получает основную группу игрока (например: helper, moder, admin, hvark, default) через метод
   * getPrimaryGroup
   */
  public static String getPrimaryGroup(EntityPlayerMP player) {
    // Never returns null. "default" covers a null player and every failed lookup.
    if (player == null) {
      return "default";
    }

    try {
      // Пытаемся использовать LuckPerms API напрямую
      if (luckPermsAvailable && getUserMethod != null && getPrimaryGroupMethod != null) {
        // The manager is fetched again on each call because only its getUser method is stored.
        UUID playerUuid = player.func_110124_au();

        // Получаем UserManager
        Object userManager = luckPermsApi.getClass().getMethod("getUserManager").invoke(luckPermsApi);

        // Получаем пользователя
        Object user = getUserMethod.invoke(userManager, playerUuid);

        // A null user, or a null or empty group, falls through to the Bukkit path rather than
        // returning.
        if (user != null) {
          // Получаем основную группу
          String group = (String) getPrimaryGroupMethod.invoke(user);
          if (group != null && !group.isEmpty()) {
            return group;
          }
        }
      }
    } catch (Exception e) {
      CabinetMod.LOGGER.debug("Could not get primary group via Reflection: " + e.getMessage());
    }

    // Если API недоступен, пытаемся другим способом
    return getPrimaryGroupViaCommand(player);
  }

  /**
   * Получает основную группу, если сервер запущен; сама команда LuckPerms не выполняется
   */
  private static String getPrimaryGroupViaCommand(EntityPlayerMP player) {
    if (player == null) {
      return "default";
    }

    // Any failure here or in the Bukkit path ends as "default", never null.
    try {
      MinecraftServer server = MinecraftServer.func_71276_C();
      if (server == null) {
        return "default";
      }

      // Команда: /lp user <name> info
      String username = player.func_70005_c_();
      String command = "lp user " + username + " info";

      // Пытаемся получить группы через Bukkit API
      return getPrimaryGroupViaBukkit(player);
    } catch (Exception e) {
      CabinetMod.LOGGER.debug("Could not get primary group via command: " + e.getMessage());
      return "default";
    }
  }

  /**
   * Получает основную группу через Bukkit API (если сервер работает как Bukkit)
   */
  private static String getPrimaryGroupViaBukkit(EntityPlayerMP player) {
    // Each method is looked up by name on the runtime class at every call. A missing method or a
    // null intermediate object throws and is caught below.
    try {
      // Пытаемся получить LuckPerms через Bukkit
      Class<?> bukkitClass = Class.forName("org.bukkit.Bukkit");
      Method getServerMethod = bukkitClass.getMethod("getServer");
      Object bukkitServer = getServerMethod.invoke(null);

      if (bukkitServer == null) {
        return "default";
      }

      // Получаем плагин LuckPerms через PluginManager
      Method getPluginManagerMethod = bukkitServer.getClass().getMethod("getPluginManager");
      Object pluginManager = getPluginManagerMethod.invoke(bukkitServer);

      Method getPluginMethod = pluginManager.getClass().getMethod("getPlugin", String.class);
      Object luckPermsPlugin = getPluginMethod.invoke(pluginManager, "LuckPerms");

      if (luckPermsPlugin == null) {
        // Пытаемся имя в нижнем регистре
        luckPermsPlugin = getPluginMethod.invoke(pluginManager, "luckperms");
      }

      if (luckPermsPlugin == null) {
        return "default";
      }

      // Получаем LuckPerms API через плагин
      Method getApiMethod = luckPermsPlugin.getClass().getMethod("getApi");
      Object api = getApiMethod.invoke(luckPermsPlugin);

      if (api == null) {
        return "default";
      }

      // Получаем UserManager
      Method getUserManagerMethod = api.getClass().getMethod("getUserManager");
      Object userManager = getUserManagerMethod.invoke(api);

      // Получаем пользователя
      Method getUserMethod2 = userManager.getClass().getMethod("getUser",
              UUID.class);
      // The user can be null when not loaded, which gives "default".
      Object user = getUserMethod2.invoke(userManager, player.func_110124_au());

      if (user == null) {
        return "default";
      }

      // Получаем основную группу
      Method getPrimaryGroupMethod2 = user.getClass().getMethod("getPrimaryGroup");
      String primaryGroup = (String) getPrimaryGroupMethod2.invoke(user);

      return (primaryGroup != null && !primaryGroup.isEmpty()) ? primaryGroup : "default";
    } catch (Exception e) {
      CabinetMod.LOGGER.debug("Could not get primary group via Bukkit: " + e.getMessage());
      return "default";
    }
  }

  /**
   * Получает группу из donations track
   */
  public static String getDonationGroup(EntityPlayerMP player) {
    if (player == null) {
      return null;
    }

    // Returns null for a null player, on any exception, or when the Bukkit path finds no track
    // match.
    try {
      // Сначала пытаемся получить основную группу
      String primaryGroup = getPrimaryGroup(player);
      // getPrimaryGroup also returns "default" when lookup fails, so a lookup failure and a real
      // default group both continue to the Bukkit path.
      if (primaryGroup != null && !primaryGroup.equals("default")) {
        // Любая основная группа, кроме default, считается donation группой
        return primaryGroup;
      }

      // Если основная группа default, пытаемся через Bukkit
      return getDonationGroupViaBukkit(player);
    } catch (Exception e) {
      CabinetMod.LOGGER.debug("Could not get donation group: " + e.getMessage());
      return null;
    }
  }

  /**
   * Получает donation группу через Bukkit API
   */
  private static String getDonationGroupViaBukkit(EntityPlayerMP player) {
    try {
      Class<?> bukkitClass = Class.forName("org.bukkit.Bukkit");
      Method getServerMethod = bukkitClass.getMethod("getServer");
      Object bukkitServer = getServerMethod.invoke(null);

      if (bukkitServer == null) {
        return null;
      }

      // Получаем LuckPerms через Bukkit
      Method getPluginManagerMethod = bukkitServer.getClass().getMethod("getPluginManager");
      Object pluginManager = getPluginManagerMethod.invoke(bukkitServer);

      Method getPluginMethod = pluginManager.getClass().getMethod("getPlugin", String.class);
      Object luckPermsPlugin = getPluginMethod.invoke(pluginManager, "LuckPerms");

      if (luckPermsPlugin == null) {
        luckPermsPlugin = getPluginMethod.invoke(pluginManager, "luckperms");
      }

      if (luckPermsPlugin == null) {
        return null;
      }

      // Получаем LuckPerms API через плагин
      Method getApiMethod = luckPermsPlugin.getClass().getMethod("getApi");
      Object api = getApiMethod.invoke(luckPermsPlugin);

      if (api == null) {
        return null;
      }

      // Получаем TrackManager для проверки donations track
      Method getTrackManagerMethod = api.getClass().getMethod("getTrackManager");
      Object trackManager = getTrackManagerMethod.invoke(api);

      // Получаем donations track
      Method getTrackMethod = trackManager.getClass().getMethod("getTrack",
              String.class);
      // The track name is fixed. A server without a "donations" track always gets null here.
      Object donationsTrack = getTrackMethod.invoke(trackManager, "donations");

      if (donationsTrack == null) {
        return null;
      }

      // Получаем UserManager для получения групп пользователя
      Method getUserManagerMethod = api.getClass().getMethod("getUserManager");
      Object userManager = getUserManagerMethod.invoke(api);

      // Получаем пользователя
      Method getUserMethod2 = userManager.getClass().getMethod("getUser",
              UUID.class);
      Object user = getUserMethod2.invoke(userManager, player.func_110124_au());

      if (user == null) {
        return null;
      }

      // Получаем наследованные группы пользователя
      Method getInheritedGroupsMethod2 = user.getClass().getMethod("getInheritedGroups");
      Object inheritedGroups = getInheritedGroupsMethod2.invoke(user);

      if (inheritedGroups == null) {
        return null;
      }

      // Получаем список групп в donations track
      Method getGroupsMethod2 = donationsTrack.getClass().getMethod("getGroups");
      Object trackGroups = getGroupsMethod2.invoke(donationsTrack);

      if (trackGroups == null) {
        return null;
      }

      // The primary group is resolved again, and only its membership in the track decides the
      // result. For example, primary "vip" with track groups ["vip", "premium"] returns "vip",
      // while "default" returns null.
      String primaryGroup = getPrimaryGroup(player);

      // Проверяем, находится ли основная группа в donations track
      Method containsMethod = trackGroups.getClass().getMethod("contains", Object.class);
      // contains is looked up with an Object parameter so it matches on any collection type, and
      // the Boolean result is unboxed.
      boolean contains = (Boolean) containsMethod.invoke(trackGroups, primaryGroup);

      if (contains) {
        return primaryGroup;
      }

      return null;
    } catch (Exception e) {
      CabinetMod.LOGGER.debug("Could not get donation group via Bukkit: " + e.getMessage());
      return null;
    }
  }

  /**
   * Получает отображаемое название роли (displayName) из LuckPerms
   */
  public static String getGroupDisplayName(String groupName, EntityPlayerMP player) {
    // Null is returned only here. Every later failure returns groupName unchanged.
    if (groupName == null || groupName.isEmpty()) {
      return null;
    }

    try {
      // Пытаемся получить название роли через Bukkit API/LuckPerms API
      Class<?> bukkitClass = Class.forName("org.bukkit.Bukkit");
      Method getServerMethod = bukkitClass.getMethod("getServer");
      Object bukkitServer = getServerMethod.invoke(null);

      if (bukkitServer == null) {
        return groupName;
      }

      // Получаем LuckPerms через Bukkit
      Method getPluginManagerMethod = bukkitServer.getClass().getMethod("getPluginManager");
      Object pluginManager = getPluginManagerMethod.invoke(bukkitServer);

      Method getPluginMethod = pluginManager.getClass().getMethod("getPlugin", String.class);
      Object luckPermsPlugin = getPluginMethod.invoke(pluginManager, "LuckPerms");

      if (luckPermsPlugin == null) {
        luckPermsPlugin = getPluginMethod.invoke(pluginManager, "luckperms");
      }

      if (luckPermsPlugin == null) {
        return groupName; // Fallback к оригинальному названию
      }

      // Получаем LuckPerms API через плагин
      Method getApiMethod = luckPermsPlugin.getClass().getMethod("getApi");
      Object api = getApiMethod.invoke(luckPermsPlugin);

      if (api == null) {
        return groupName;
      }

      // Получаем группу через API
      Method getGroupManagerMethod = api.getClass().getMethod("getGroupManager");
      Object groupManager = getGroupManagerMethod.invoke(api);

      Method getGroupMethod = groupManager.getClass().getMethod("getGroup",
              String.class);
      Object group = getGroupMethod.invoke(groupManager, groupName);

      if (group == null) {
        return groupName;
      }

      // Пытаемся получить displayName через метод getDisplayName
      try {
        // getDisplayName is tried first. A null or empty value falls through to the metadata
        // lookup.
        Method getDisplayNameMethod = group.getClass().getMethod("getDisplayName");
        String displayName = (String) getDisplayNameMethod.invoke(group);
        if (displayName != null && !displayName.isEmpty()) {
          return displayName;
        }
      } catch (NoSuchMethodException e) {
        // Метод getDisplayName не существует, продолжаем к metadata
      }

      // Если не получилось через getDisplayName, пытаемся через metadata
      try {
        // Errors in this block return groupName without being logged.
        Method getMetadataMethod = group.getClass().getMethod("getMetadata");
        Object metadata = getMetadataMethod.invoke(group);

        if (metadata == null) {
          return groupName;
        }

        // Получаем значение "displayname" из metadata
        Method getValueMethod = metadata.getClass().getMethod("getValue",
                String.class);
        // The metadata key is matched as the lowercase string "displayname".
        String displayName = (String) getValueMethod.invoke(metadata, "displayname");

        if (displayName == null || displayName.isEmpty()) {
          return groupName; // Fallback к оригинальному названию
        }

        return displayName;
      } catch (Exception ex) {
        // Если ошибка при работе с metadata, возвращаем оригинальное название
        return groupName;
      }
    } catch (Exception e) {
      CabinetMod.LOGGER.debug("Could not get group display name: " + e.getMessage());
      return groupName; // В случае ошибки возвращаем оригинальное название
    }
  }
}
