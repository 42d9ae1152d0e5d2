package com.honeywell.barcode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the outside decoder SDK's camera preview view, which no registry serves. It shows
 * nothing and only keeps the two flags it is given.
 */
public class HSMDecodeComponent extends View {
    private boolean scanningEnabled;
    private boolean freezeMode;

    public HSMDecodeComponent(Context context) {
        super(context);
    }

    public HSMDecodeComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HSMDecodeComponent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void enableScanning(boolean enable) {
        scanningEnabled = enable;
    }

    public void setFreezeMode(boolean freeze) {
        freezeMode = freeze;
    }
}
