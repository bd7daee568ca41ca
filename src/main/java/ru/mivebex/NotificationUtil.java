/*
 * Delivers info, success, warning, error and titled notifications to a player, preferring the
 * NotificationMod API and falling back to a coloured chat line. A static initializer decides once,
 * when the class loads, whether the mod is present and creates its API object, and every show
 * method reads that shared state. Each call finds the notification type enum and the showToPlayer
 * method by reflection at call time, so a missing class, a missing constant or a failed call is
 * logged as a warning and the message goes to chat instead.
 */
package ru.mivebex;

import cpw.mods.fml.common.Loader;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ChatComponentText;

/**
 * Утилита для отправки push-уведомлений через NotificationMod. Если NotificationMod не установлен,
 * уведомления отправляются через чат.
 */
public class NotificationUtil {

  /**
   * Set from the mod loader, then cleared again if the API object cannot be created, so it stays
   * true only when the mod is loaded and creating the API object succeeded.
   */
  private static boolean notificationModLoaded = false;
  /**
   * Holds the API instance created by reflection; its methods are looked up on its runtime class
   * on every call rather than cached.
   */
  private static Object notificationAPI = null;

  static {
    // Проверяем, загружен ли NotificationMod
    notificationModLoaded = Loader.isModLoaded("notificationmod");
    if (notificationModLoaded) {
      // Class lookup and instantiation exceptions are caught below; after that the chat fallback
      // applies for the rest of the run, because nothing sets the flag again.
      try {
        // Пытаемся загрузить класс API
        Class<?> apiClass = Class.forName("com.github.namikon.notifier.api.NotificationAPI");
        // Создаем экземпляр через рефлексию
        notificationAPI = apiClass.newInstance();
      } catch (Exception e) {
        CabinetMod.LOGGER.warn("Не удалось загрузить NotificationAPI: " + e.getMessage());
        notificationModLoaded = false;
      }
    }
  }

  /**
   * Отправляет уведомление игроку Если NotificationMod не загружен, отправляет через чат
   *
   * @param player Игрок, которому отправляется уведомление
   * @param message Сообщение для отображения
   */
  public static void showInfo(EntityPlayerMP player, String message) {
    if (notificationModLoaded && notificationAPI != null) {
      try {
        // Пытаемся получить Type через рефлексию
        Class<?> typeClass = Class.forName("com.github.namikon.notifier.notification.Notification$Type");
        // Enum.valueOf needs an exact match on the constant name, so this method and the three
        // after it use the fixed names INFO, SUCCESS, WARNING and ERROR.
        Object infoType = Enum.valueOf((Class<Enum>) typeClass, "INFO");

        // Вызываем метод через рефлексию
        notificationAPI.getClass()
                .getMethod("showToPlayer", EntityPlayerMP.class, String.class, typeClass)
                .invoke(notificationAPI, player, message, infoType);
        // Returning here keeps the chat fallback from sending the message a second time.
        return;
      } catch (Exception e) {
        CabinetMod.LOGGER.warn(
                "Ошибка при показе уведомления через NotificationMod: " + e.getMessage());
        // Fallback на чат
      }
    }
    // Reached when the mod is unavailable or the reflective call threw. §b is the Minecraft
    // formatting code for aqua, and the other methods use §a green, §e yellow, §c red and §6 gold
    // to tell the kinds apart.
    player.func_145747_a(new ChatComponentText("§b[Инфо] " + message));
  }

  /**
   * Отправляет уведомление об успехе
   */
  public static void showSuccess(EntityPlayerMP player, String message) {
    if (notificationModLoaded && notificationAPI != null) {
      try {
        Class<?> typeClass = Class.forName("com.github.namikon.notifier.notification.Notification$Type");
        Object successType = Enum.valueOf((Class<Enum>) typeClass, "SUCCESS");
        notificationAPI.getClass()
                .getMethod("showToPlayer", EntityPlayerMP.class, String.class, typeClass)
                .invoke(notificationAPI, player, message, successType);
        return;
      } catch (Exception e) {
        CabinetMod.LOGGER.warn(
                "Ошибка при показе уведомления через NotificationMod: " + e.getMessage());
      }
    }
    player.func_145747_a(new ChatComponentText("§a[Успех] " + message));
  }

  /**
   * Отправляет предупреждение
   */
  public static void showWarning(EntityPlayerMP player, String message) {
    if (notificationModLoaded && notificationAPI != null) {
      try {
        Class<?> typeClass = Class.forName("com.github.namikon.notifier.notification.Notification$Type");
        Object warningType = Enum.valueOf((Class<Enum>) typeClass, "WARNING");
        notificationAPI.getClass()
                .getMethod("showToPlayer", EntityPlayerMP.class, String.class, typeClass)
                .invoke(notificationAPI, player, message, warningType);
        return;
      } catch (Exception e) {
        CabinetMod.LOGGER.warn(
                "Ошибка при показе уведомления через NotificationMod: " + e.getMessage());
      }
    }
    player.func_145747_a(new ChatComponentText("§e[Предупреждение] " + message));
  }

  /**
   * Отправляет уведомление об ошибке
   */
  public static void showError(EntityPlayerMP player, String message) {
    if (notificationModLoaded && notificationAPI != null) {
      try {
        Class<?> typeClass = Class.forName("com.github.namikon.notifier.notification.Notification$Type");
        Object errorType = Enum.valueOf((Class<Enum>) typeClass, "ERROR");
        notificationAPI.getClass()
                .getMethod("showToPlayer", EntityPlayerMP.class, String.class, typeClass)
                .invoke(notificationAPI, player, message, errorType);
        return;
      } catch (Exception e) {
        CabinetMod.LOGGER.warn(
                "Ошибка при показе уведомления через NotificationMod: " + e.getMessage());
      }
    }
    player.func_145747_a(new ChatComponentText("§c[Ошибка] " + message));
  }

  /**
   * Отправляет уведомление с заголовком и типом и описанием
   */
  public static void showNotification(EntityPlayerMP player, String title, String message,
                                      String type) {
    if (notificationModLoaded && notificationAPI != null) {
      try {
        Class<?> typeClass = Class.forName("com.github.namikon.notifier.notification.Notification$Type");
        // The caller's type string must equal an enum constant exactly, case included; for example
        // "info" makes valueOf throw IllegalArgumentException, which the catch handles by sending
        // the chat line instead.
        Object notificationType = Enum.valueOf((Class<Enum>) typeClass, type);
        notificationAPI.getClass()
                .getMethod("showToPlayer", EntityPlayerMP.class, String.class, String.class,
                        typeClass, long.class)
                .invoke(notificationAPI, player, title, message, notificationType, 5000L);
        return;
      } catch (Exception e) {
        CabinetMod.LOGGER.warn(
                "Ошибка при показе уведомления через NotificationMod: " + e.getMessage());
      }
    }
    // The chat form puts the title in brackets, so title "Shop" and message "Done" give a gold
    // line reading [Shop] Done; the type is not shown.
    player.func_145747_a(new ChatComponentText("§6[" + title + "] " + message));
  }
}
