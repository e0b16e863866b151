package com.PelteTo;

/**
 * The stores the plug-in is built for; AppstoreInit takes one by its ordinal.
 */
public enum AppstoreType {
    /**
     * AppstoreInit's number is the ordinal: 0 GooglePlay, 1 Amazon, 2 ASB. Keep this order.
     */
    GooglePlay,
    Amazon,
    ASB
}
