package com.honeywell.barcode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the outside decoder SDK's camera preview view, which no registry serves. There is
 * no camera, so it shows nothing and scans nothing.
 */
public class HSMDecodeComponent extends View {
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
    }

    public void setFreezeMode(boolean freeze) {
    }
}
