package com.honeywell.plugins.decode;

import com.honeywell.barcode.HSMDecodeResult;

/**
 * Stand-in for the outside decoder SDK's result callback, which no registry serves.
 */
public interface DecodeResultListener {
    void onHSMDecodeResult(HSMDecodeResult[] results);
}
