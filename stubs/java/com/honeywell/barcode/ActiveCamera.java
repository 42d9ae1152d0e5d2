package com.honeywell.barcode;

/**
 * Stand-in for the outside decoder SDK's ActiveCamera, which no registry serves.
 */
public enum ActiveCamera {
    REAR_FACING,
    FRONT_FACING
}
