// Stand-in for the Nokia UI API's DeviceControl (served by no registry): the phone's backlight
// is a device, so this only keeps the level last asked for.
package com.nokia.mid.ui;

public class DeviceControl {

    public static int lights = -1;

    public static void setLights(int num, int level) {
        lights = level;
    }
}
