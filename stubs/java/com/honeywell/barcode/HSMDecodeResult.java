package com.honeywell.barcode;

/**
 * Stand-in for the outside decoder SDK's HSMDecodeResult, which no registry serves: one decoded
 * barcode. Only the outside decoder fills one in, and this stand-in decodes nothing, so a result
 * here carries no barcode.
 */
public class HSMDecodeResult {
    public int getSymbologyId() {
        return 0;
    }

    public int getSymbologyIdEx() {
        return 0;
    }

    public char getCodeId() {
        return 0;
    }

    public int getBarcodeDataLength() {
        return 0;
    }

    public byte[] getBarcodeDataBytes() {
        return null;
    }

    public String getBarcodeData() {
        return null;
    }

    public BarcodeBounds getBarcodeBounds() {
        return null;
    }
}
