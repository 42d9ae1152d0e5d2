package com.honeywell.barcode;

/**
 * Stand-in for the outside decoder SDK's HSMDecodeResult, which no registry serves: one decoded
 * barcode as plain values.
 */
public class HSMDecodeResult {
    private final int symbologyId;
    private final int symbologyIdEx;
    private final char codeId;
    private final byte[] barcodeDataBytes;
    private final String barcodeData;
    private final BarcodeBounds barcodeBounds;

    public HSMDecodeResult(int symbologyId, int symbologyIdEx, char codeId, byte[] barcodeDataBytes, String barcodeData, BarcodeBounds barcodeBounds) {
        this.symbologyId = symbologyId;
        this.symbologyIdEx = symbologyIdEx;
        this.codeId = codeId;
        this.barcodeDataBytes = barcodeDataBytes;
        this.barcodeData = barcodeData;
        this.barcodeBounds = barcodeBounds;
    }

    public int getSymbologyId() {
        return symbologyId;
    }

    public int getSymbologyIdEx() {
        return symbologyIdEx;
    }

    public char getCodeId() {
        return codeId;
    }

    public int getBarcodeDataLength() {
        return barcodeDataBytes != null ? barcodeDataBytes.length : 0;
    }

    public byte[] getBarcodeDataBytes() {
        return barcodeDataBytes;
    }

    public String getBarcodeData() {
        return barcodeData;
    }

    public BarcodeBounds getBarcodeBounds() {
        return barcodeBounds;
    }
}
