/*
 * Wraps the imported HSMDecodeComponent view in a FrameLayout so it can be placed in layouts. Each
 * constructor passes the same context, attributes and style to the inner view and adds it as a
 * child that fills the frame. The scanning and freeze calls forward straight to that view, and
 * getHsmDecodeComponent exposes it for anything else.
 */
package pelvatia.kdc.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.honeywell.barcode.HSMDecodeComponent;

public class KDCSWDecoderComponent extends FrameLayout {

    private HSMDecodeComponent hsmDecodeComponent;

    public KDCSWDecoderComponent(Context context) {
        super(context);

        hsmDecodeComponent = new HSMDecodeComponent(context);

        // MATCH_PARENT in both directions makes the inner view take the whole frame; every
        // constructor adds it this way.
        addView(hsmDecodeComponent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Used when inflating from XML, and the same attribute set is handed to the inner view too.
     */
    public KDCSWDecoderComponent(Context context, AttributeSet attrs) {
        super(context, attrs);

        hsmDecodeComponent = new HSMDecodeComponent(context, attrs);

        addView(hsmDecodeComponent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public KDCSWDecoderComponent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        hsmDecodeComponent = new HSMDecodeComponent(context, attrs, defStyle);

        addView(hsmDecodeComponent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * These four overrides only call super and add no behavior.
     */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * No state is kept in this wrapper, so the inner view alone holds the scanning and freeze
     * settings.
     */
    public void enableScanning (boolean enable) {
        hsmDecodeComponent.enableScanning(enable);
    }

    public void setFreezeMode (boolean freeze) {
        hsmDecodeComponent.setFreezeMode(freeze);
    }

    public HSMDecodeComponent getHsmDecodeComponent() {
        return hsmDecodeComponent;
    }
}
