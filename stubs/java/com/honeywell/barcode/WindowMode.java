package com.honeywell.barcode;

/**
 * Stand-in for the outside decoder SDK's WindowMode, which no registry serves. The order matches
 * KDCSWConstants.KDCSWDecoderWindowMode, since the two are matched by ordinal.
 */
public enum WindowMode {
    OFF,
    CENTERING,
    WINDOWING
}
