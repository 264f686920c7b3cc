/*
 * Groups the integer codes for the live-view output target and the live-view on/off mode as nested
 * holders of static constants.
 */
package com.solsara.pip.usb.ptp;

public class EosConstants {
    public static class EvfOutputDevice {
        public static final int DISABLE = 0;
        public static final int TFT = 0x1;
        public static final int PC = 0x2;

    }

    public static class EvfMode {
        public static final int DISABLE = 0;
        public static final int ENABLE = 0x1;
    }
}
