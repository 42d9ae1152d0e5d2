package com.honeywell.barcode;

import android.content.Context;
import android.graphics.Bitmap;

import com.honeywell.plugins.SwiftPlugin;
import com.honeywell.plugins.decode.DecodeResultListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the outside decoder SDK's HSMDecoder, which no registry serves. It keeps the
 * settings the project reads back and answers them; it has no engine, camera, sound, aimer or
 * overlay, so it decodes nothing, has no images and calls no listener or plugin.
 */
public class HSMDecoder {
    private static HSMDecoder instance;

    private final Set<Integer> enabledSymbologies = new HashSet<>();
    private final Map<Integer, Integer> decoderProperties = new HashMap<>();
    private int[] window = new int[4];
    private WindowMode windowMode = WindowMode.OFF;
    private double zoomRatio = 1;
    private boolean flashOnDecode, decoding;

    private HSMDecoder() {
    }

    public static synchronized HSMDecoder getInstance(Context context) {
        if (instance == null)
            instance = new HSMDecoder();
        return instance;
    }

    public static synchronized void disposeInstance() {
        instance = null;
    }

    public void scanBarcode() {
    }

    public void scanBarcodeInFreezeMode() {
    }

    public void addResultListener(DecodeResultListener listener) {
    }

    public void removeResultListener(DecodeResultListener listener) {
    }

    public void enableFlashOnDecode(boolean enable) {
        flashOnDecode = enable;
    }

    public boolean isFlashOnDecodeEnabled() {
        return flashOnDecode;
    }

    public void enableSound(boolean enable) {
    }

    public void enableAimer(boolean enable) {
    }

    public void setAimerColor(int color) {
    }

    public void setOverlayText(String text) {
    }

    public void setOverlayTextColor(int color) {
    }

    public void enableDecoding(boolean enable) {
        decoding = enable;
    }

    public boolean isDecodingEnabled() {
        return decoding;
    }

    public void setOCRActiveTemplate(int template) {
    }

    public void setOCRUserTemplate(byte[] template) {
    }

    public void enableSymbology(int symbology) {
        enabledSymbologies.add(symbology);
    }

    public void disableSymbology(int symbology) {
        enabledSymbologies.remove(symbology);
    }

    public boolean isSymbologyEnabled(int symbology) {
        return enabledSymbologies.contains(symbology);
    }

    /**
     * Stores the value and returns 1 (success).
     */
    public int setDecoderProperty(int property, int value) {
        decoderProperties.put(property, value);
        return 1;
    }

    /**
     * Returns 0 for a property never set.
     */
    public int getDecoderProperty(int property) {
        Integer value = decoderProperties.get(property);
        return value != null ? value : 0;
    }

    public void setActiveCamera(ActiveCamera camera) {
    }

    public void setWindow(int left, int right, int top, int bottom) {
        window = new int[] {left, right, top, bottom};
    }

    public int[] getWindow() {
        return window.clone();
    }

    public void setWindowMode(WindowMode mode) {
        windowMode = mode;
    }

    public WindowMode getWindowMode() {
        return windowMode;
    }

    public void setZoomRatio(double ratio) {
        zoomRatio = ratio;
    }

    public double getZoomRatio() {
        return zoomRatio;
    }

    public Bitmap getLastProcessedImage() {
        return null;
    }

    public Bitmap getLastDecodedImage() {
        return null;
    }

    public Bitmap getLastBarcodeImage(BarcodeBounds bounds) {
        return null;
    }

    public void registerPlugin(SwiftPlugin plugin) {
    }

    public void unRegisterPlugin(SwiftPlugin plugin) {
    }

    public void registerFreezeFrameCallBack(FreezeFrameListener listener) {
    }

    /**
     * There is no camera, so no connection is made.
     */
    public boolean initCameraConnection() {
        return false;
    }

    public boolean releaseCameraConnection() {
        return false;
    }
}
