package com.Welrolix.POS.OrderPrint;

/**
 * State of printer 1 that MainActivity's handler keeps for the rest of the app.
 */
public class GlobalContants {
    public static boolean ISCONNECTED_1 = false;
    public static String DEVICENAME_1 = "";
}
