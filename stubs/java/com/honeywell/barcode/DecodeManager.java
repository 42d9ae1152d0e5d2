package com.honeywell.barcode;

/**
 * Stand-in for the outside decoder SDK's DecodeManager, which no registry serves. There is no
 * engine, so there is nothing to destroy.
 */
public class DecodeManager {
    public static void destroyInstance() {
    }
}
