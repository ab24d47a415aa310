// Stand-in for the phone's Nokia UI class: there is no vibrator, so a pulse does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    /**
     * No range check, unlike Nokia's.
     */
    public static void startVibra(int frequency, long duration) {
    }
}
