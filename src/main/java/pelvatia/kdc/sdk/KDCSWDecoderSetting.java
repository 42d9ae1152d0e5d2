/*
 * Holds decoder options as values in a string-keyed map that is Serializable, so it can be passed
 * as a whole. Each public setter stores one value under its Key name and overwrites any earlier
 * value for that key. The exception is the enable and disable symbol calls, which append to lists
 * that grow. SDK classes read the raw map through getSettings and can use getAllKey and
 * getAllSymbol to step through the known keys and symbologies. The public getters return a default
 * when a key was never set: false, null or 1.
 */
package pelvatia.kdc.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KDCSWDecoderSetting implements Serializable {
    public void EnableFlashOnDecode(boolean bEnable) {
        settings.put(Key.ENABLE_FLASH_ON_DECODE, bEnable);
    }

    public void EnableSound(boolean bEnable) {
        settings.put(Key.ENABLE_SOUND, bEnable);
    }

    public void EnableAimer(boolean bEnable) {
        settings.put(Key.ENABLE_AIMER, bEnable);
    }

    public void SetAimerColor(int dwColor) {
        settings.put(Key.AIMER_COLOR, dwColor);
    }

    public void SetOverlayText(String strText) {
        settings.put(Key.OVERLAY_TEXT, strText);
    }

    public void SetOverlayTextColor(int dwColor) {
        settings.put(Key.OVERLAY_TEXT_COLOR, dwColor);
    }

    public void EnableDecoding(boolean bEnable) {
        settings.put(Key.ENABLE_DECODE, bEnable);
    }

    public void SetOCRActiveTemplate(int nTemplate) {
        settings.put(Key.SET_OCR_ACTIVE_TEMPLATE, nTemplate);
    }

    public void SetOCRUserTemplate(byte[] pcTemplate) {
        // The array reference is stored as given.
        settings.put(Key.SET_OCR_USER_TEMPLATE, pcTemplate);
    }

    public void EnableSymbol(int symbol) {
        // Appends to the existing list in place and keeps duplicates, so EnableSymbol(5) called
        // twice stores [5, 5]. The enable and disable lists are kept separately, and nothing here
        // reconciles them.
        List<Integer> enableSymbols = settings.get(Key.ENABLE_SYMBOL) != null ? (List<Integer>) settings.get(Key.ENABLE_SYMBOL) : new ArrayList<Integer>();
        enableSymbols.add(symbol);
        settings.put(Key.ENABLE_SYMBOL, enableSymbols);
    }

    public void EnableSymbol(int[] symbols) {
        List<Integer> enableSymbols = settings.get(Key.ENABLE_SYMBOL) != null ? (List<Integer>) settings.get(Key.ENABLE_SYMBOL) : new ArrayList<Integer>();
        // A null array throws NullPointerException in the for-each, before anything is stored.
        for (int symbol : symbols) {
            enableSymbols.add(symbol);
        }
        settings.put(Key.ENABLE_SYMBOL, enableSymbols);
    }

    public void DisableSymbol(int symbol) {
        List<Integer> disableSymbols = settings.get(Key.DISABLE_SYMBOL) != null ? (List<Integer>) settings.get(Key.DISABLE_SYMBOL) : new ArrayList<Integer>();
        disableSymbols.add(symbol);
        settings.put(Key.DISABLE_SYMBOL, disableSymbols);
    }

    public void DisableSymbol(int[] symbols) {
        List<Integer> disableSymbols = settings.get(Key.DISABLE_SYMBOL) != null ? (List<Integer>) settings.get(Key.DISABLE_SYMBOL) : new ArrayList<Integer>();
        for (int symbol : symbols) {
            disableSymbols.add(symbol);
        }
        settings.put(Key.DISABLE_SYMBOL, disableSymbols);
    }

    public void SetActiveCameraType(KDCSWConstants.KDCSWDecoderCameraType cameraType) {
        // Stores the enum's ordinal as an int, whereas SetWindowMode stores the enum itself, so
        // reordering the camera-type constants changes what is stored.
        settings.put(Key.SET_ACTIVE_CAMERA, cameraType.ordinal());
    }

    // Stored in the order left, right, top, bottom
    public void SetWindow(int left, int right, int top, int bottom) {
        int rect[] = new int[4];
        // Example: SetWindow(10, 90, 20, 80) stores {10, 90, 20, 80}, so index 1 holds the right
        // edge, not the top.
        rect[0] = left;
        rect[1] = right;
        rect[2] = top;
        rect[3] = bottom;

        settings.put(Key.WINDOW_RECT, rect);
    }

    public void SetWindowMode(KDCSWConstants.KDCSWDecoderWindowMode windowMode) {
        settings.put(Key.WINDOW_MODE, windowMode);
    }

    public void EnableFullResolutionDecoding(boolean bEnable) {
        settings.put(Key.FULL_RESOLUTION, bEnable);
    }

    public void SetZoomRatio(double ratio) {
        settings.put(Key.ZOOM_RATIO, ratio);
    }

    //Getter
    private static final long serialVersionUID = 1L;
    /**
     * Values stored here are Boolean, Integer, String, byte[], ArrayList, int[], enum or Double,
     * all of which are serializable, so the map can be serialized with this object.
     */
    private Map<String, Object> settings = new HashMap<>();

    Map<String, Object> getSettings() {
        // Returns the live map, so changes made through it alter these settings directly.
        return settings;
    }

    int[] getAllSymbol() {
        // Builds a new array on each call. IsSymbologyEnabled does not consult it and checks only
        // the ENABLE_SYMBOL list.
        return new int [] {
                KDCSWConstants.SYMBOL_UPCA, KDCSWConstants.SYMBOL_UPCA_2CHAR_ADDENDA,
                KDCSWConstants.SYMBOL_UPCA_5CHAR_ADDENDA, KDCSWConstants.SYMBOL_UPCE0, KDCSWConstants.SYMBOL_UPCE1,
                KDCSWConstants.SYMBOL_UPCE_EXPAND, KDCSWConstants.SYMBOL_UPCE_2CHAR_ADDENDA,
                KDCSWConstants.SYMBOL_UPCE_5CHAR_ADDENDA, KDCSWConstants.SYMBOL_EAN8,
                KDCSWConstants.SYMBOL_EAN8_2CHAR_ADDENDA, KDCSWConstants.SYMBOL_EAN8_5CHAR_ADDENDA,
                KDCSWConstants.SYMBOL_EAN13, KDCSWConstants.SYMBOL_EAN13_2CHAR_ADDENDA,
                KDCSWConstants.SYMBOL_EAN13_5CHAR_ADDENDA, KDCSWConstants.SYMBOL_EAN13_ISBN,
                KDCSWConstants.SYMBOL_CODE128, KDCSWConstants.SYMBOL_GS1_128, KDCSWConstants.SYMBOL_CODE128_ISBT,
                KDCSWConstants.SYMBOL_CODE39, KDCSWConstants.SYMBOL_COUPON_CODE, KDCSWConstants.SYMBOL_TRIOPTIC,
                KDCSWConstants.SYMBOL_I25, KDCSWConstants.SYMBOL_S25, KDCSWConstants.SYMBOL_IATA25,
                KDCSWConstants.SYMBOL_M25, KDCSWConstants.SYMBOL_CODE93, KDCSWConstants.SYMBOL_CODE11,
                KDCSWConstants.SYMBOL_CODABAR, KDCSWConstants.SYMBOL_TELEPEN, KDCSWConstants.SYMBOL_MSI,
                KDCSWConstants.SYMBOL_RSS_14, KDCSWConstants.SYMBOL_RSS_LIMITED, KDCSWConstants.SYMBOL_RSS_EXPANDED,
                KDCSWConstants.SYMBOL_CODABLOCK_F, KDCSWConstants.SYMBOL_PDF417, KDCSWConstants.SYMBOL_MICROPDF,
                KDCSWConstants.SYMBOL_COMPOSITE, KDCSWConstants.SYMBOL_COMPOSITE_WITH_UPC, KDCSWConstants.SYMBOL_AZTEC,
                KDCSWConstants.SYMBOL_MAXICODE, KDCSWConstants.SYMBOL_DATAMATRIX,
                KDCSWConstants.SYMBOL_DATAMATRIX_RECTANGLE, KDCSWConstants.SYMBOL_QR, KDCSWConstants.SYMBOL_NEC25,
                KDCSWConstants.SYMBOL_GRID, KDCSWConstants.SYMBOL_DOT, KDCSWConstants.SYMBOL_HANXIN,
                KDCSWConstants.SYMBOL_HK25, KDCSWConstants.SYMBOL_KOREA_POST, KDCSWConstants.SYMBOL_OCR,
                KDCSWConstants.SYMBOL_POSTAL_GROUP_1, KDCSWConstants.SYMBOL_POSTAL_GROUP_2,
                KDCSWConstants.SYMBOL_POSTAL_GROUP_3, KDCSWConstants.SYMBOL_POSTAL_GROUP_4,
                KDCSWConstants.SYMBOL_POSTAL_GROUP_5, KDCSWConstants.SYMBOL_POSTAL_GROUP_6,
                KDCSWConstants.SYMBOL_POSTAL_GROUP_7, KDCSWConstants.SYMBOL_POSTAL_GROUP_8,
                KDCSWConstants.SYMBOL_POSTAL_GROUP_9, KDCSWConstants.SYMBOL_POSTAL_GROUP_10,
                KDCSWConstants.SYMBOL_POSTAL_GROUP_11, KDCSWConstants.SYMBOL_POSTAL_GROUP_12,
                KDCSWConstants.SYMBOL_POSTAL_GROUP_13, KDCSWConstants.SYMBOL_POSTAL_GROUP_14,
                KDCSWConstants.SYMBOL_POSTAL_GROUP_15, KDCSWConstants.SYMBOL_POSTAL_GROUP_16,
                KDCSWConstants.SYMBOL_POSTAL_GROUP_17, KDCSWConstants.SYMBOL_POSTAL_GROUP_18,
                KDCSWConstants.SYMBOL_POSTAL_GROUP_19, KDCSWConstants.SYMBOL_POSTAL_GROUP_20,
                KDCSWConstants.SYMBOL_POSTAL_GROUP_21, KDCSWConstants.SYMBOL_POSTAL_GROUP_22,
                KDCSWConstants.SYMBOL_POSTAL_GROUP_23, KDCSWConstants.SYMBOL_POSTAL_GROUP_24,
                KDCSWConstants.SYMBOL_POSTAL_GROUP_25, KDCSWConstants.SYMBOL_POSTAL_GROUP_26,
                KDCSWConstants.SYMBOL_POSTAL_GROUP_27, KDCSWConstants.SYMBOL_POSTAL_GROUP_28,
                KDCSWConstants.SYMBOL_POSTAL_GROUP_29, KDCSWConstants.SYMBOL_POSTAL_GROUP_30
        };
    }

    String[] getAllKey() {
        // Lists all 16 constants declared in Key, one per setter group, for code that walks every
        // possible setting.
        return new String[] {
                Key.ENABLE_FLASH_ON_DECODE,
                Key.ENABLE_SOUND,
                Key.ENABLE_AIMER,
                Key.AIMER_COLOR,
                Key.OVERLAY_TEXT,
                Key.OVERLAY_TEXT_COLOR,
                Key.ENABLE_DECODE,
                Key.SET_OCR_ACTIVE_TEMPLATE,
                Key.SET_OCR_USER_TEMPLATE,
                Key.ENABLE_SYMBOL,
                Key.DISABLE_SYMBOL,
                Key.SET_ACTIVE_CAMERA,
                Key.WINDOW_RECT,
                Key.WINDOW_MODE,
                Key.FULL_RESOLUTION,
                Key.ZOOM_RATIO
        };
    }

    public boolean IsFlashOnDecodeEnabled()
    {
        // Defaults to false when the key was never set.
        boolean bRet = false;
        if (settings.containsKey(Key.ENABLE_FLASH_ON_DECODE))
            bRet = (boolean)settings.get(Key.ENABLE_FLASH_ON_DECODE);

        return bRet;
    }

    public boolean IsDecodingEnabled()
    {
        boolean bRet = false;
        if (settings.containsKey(Key.ENABLE_DECODE))
            bRet = (boolean)settings.get(Key.ENABLE_DECODE);

        return bRet;
    }

    public boolean IsSymbologyEnabled(int dwSymbology)
    {
        boolean bRet = false;
        // Only the enable list is searched: after EnableSymbol(7) and then DisableSymbol(7), this
        // still returns true for 7.
        if (settings.containsKey(Key.ENABLE_SYMBOL))
        {
            List<Integer> symbols = (List<Integer>)settings.get(Key.ENABLE_SYMBOL);
            for (int symbol : symbols)
            {
                if (symbol == dwSymbology)
                {
                    bRet = true;
                    break;
                }
            }
        }

        return bRet;
    }

    public int[] GetWindow()
    {
        if (settings.containsKey(Key.WINDOW_RECT))
            return (int[])settings.get(Key.WINDOW_RECT);

        return null;
    }

    public KDCSWConstants.KDCSWDecoderWindowMode GetWindowMode()
    {
        if (settings.containsKey(Key.WINDOW_MODE))
            return (KDCSWConstants.KDCSWDecoderWindowMode)settings.get(Key.WINDOW_MODE);

        return null;
    }

    public double GetZoomRatio()
    {
        if (settings.containsKey(Key.ZOOM_RATIO))
            return (double)settings.get(Key.ZOOM_RATIO);

        // Defaults to a ratio of 1 when no zoom was set.
        return 1;
    }

    /**
     * Each key string equals its constant's name, and these strings are the keys of the settings
     * map.
     */
    static class Key {
        static  final String    ENABLE_FLASH_ON_DECODE          = "ENABLE_FLASH_ON_DECODE";
        static  final String    ENABLE_SOUND                    = "ENABLE_SOUND";
        static  final String    ENABLE_AIMER                    = "ENABLE_AIMER";
        static  final String    AIMER_COLOR                     = "AIMER_COLOR";
        static  final String    OVERLAY_TEXT                    = "OVERLAY_TEXT";
        static  final String    OVERLAY_TEXT_COLOR              = "OVERLAY_TEXT_COLOR";
        static  final String    ENABLE_DECODE                  = "ENABLE_DECODE";
        static  final String    SET_OCR_ACTIVE_TEMPLATE         = "SET_OCR_ACTIVE_TEMPLATE";
        static  final String    SET_OCR_USER_TEMPLATE           = "SET_OCR_USER_TEMPLATE";
        static  final String    ENABLE_SYMBOL                   = "ENABLE_SYMBOL";
        static  final String    DISABLE_SYMBOL                  = "DISABLE_SYMBOL";
        static  final String    SET_ACTIVE_CAMERA               = "SET_ACTIVE_CAMERA";
        static  final String    WINDOW_MODE                     = "WINDOW_MODE";
        static  final String    WINDOW_RECT                     = "WINDOW_RECT";
        static  final String    FULL_RESOLUTION                 = "FULL_RESOLUTION";
        static  final String    ZOOM_RATIO                      = "ZOOM_RATIO";
    }
}
