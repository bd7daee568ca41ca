// Stand-in for the mouse (LWJGL's Mouse), written from how Cabinet calls it: the host sets the
// current mouse event, and screens read it.
package org.lwjgl.input;

public class Mouse {
    private static int eventX;
    private static int eventY;
    private static int eventButton = -1;
    private static boolean eventButtonState;
    private static int eventDWheel;

    /** Host side: the current event, in display pixels with y counted from the bottom. */
    public static void setEvent(int x, int y, int button, boolean pressed, int dWheel) {
        eventX = x;
        eventY = y;
        eventButton = button;
        eventButtonState = pressed;
        eventDWheel = dWheel;
    }

    public static int getEventX() {
        return eventX;
    }

    public static int getEventY() {
        return eventY;
    }

    public static int getEventButton() {
        return eventButton;
    }

    public static boolean getEventButtonState() {
        return eventButtonState;
    }

    public static int getEventDWheel() {
        return eventDWheel;
    }
}
