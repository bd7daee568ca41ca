/*
 * Adds an icon button to the player inventory screen and, when it is clicked, asks the server for
 * profile data by sending a request packet through PacketHandler.
 */
package ru.mivebex.client;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.gui.inventory.GuiInventory;
import net.minecraftforge.client.event.GuiScreenEvent;

import ru.mivebex.network.PacketHandler;
import ru.mivebex.network.packet.RequestProfileDataPacket;

@SideOnly(Side.CLIENT)
public class InventoryButtonHandler {
    /**
     * Both handlers use this id, one when adding the button and one when matching clicks, so they
     * must agree on it.
     */
    private static final int CABINET_BUTTON_ID = 1000;

    @SubscribeEvent
    public void onGuiInit(GuiScreenEvent.InitGuiEvent.Post event) {
        if (event.gui instanceof GuiInventory) {
            // Добавляем кнопку с иконкой справа от центра экрана
            int buttonX = event.gui.field_146294_l / 2 + 100; // 100 пикселей от центра экрана вправо
            int buttonY = event.gui.field_146295_m / 2 - 22;  // Немного выше центра экрана
            
            IconButton cabinetButton = new IconButton(CABINET_BUTTON_ID, buttonX, buttonY, 20, 20);
            event.buttonList.add(cabinetButton);
        }
    }

    @SubscribeEvent
    public void onButtonAction(GuiScreenEvent.ActionPerformedEvent event) {
        if (event.gui instanceof GuiInventory && event.button.field_146127_k == CABINET_BUTTON_ID) {
            // Запрашиваем у сервера данные профиля для открытия GUI Cabinet
            PacketHandler.sendToServer(new RequestProfileDataPacket());
            // Only this button's clicks are canceled; other inventory buttons pass through
            // untouched.
            event.setCanceled(true);
        }
    }
}
