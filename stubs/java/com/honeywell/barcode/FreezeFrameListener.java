package com.honeywell.barcode;

/**
 * Stand-in for the outside decoder SDK's FreezeFrameListener, which no registry serves. The
 * project only passes it on, so it declares no method.
 */
public interface FreezeFrameListener {
}
