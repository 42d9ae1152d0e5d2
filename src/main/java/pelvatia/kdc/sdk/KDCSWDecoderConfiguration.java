/*
 * Stores decoder settings in the private preference file sw_decoder_pref, separate from the
 * activation state. Integer settings come back as the stored value or a per-key fallback from
 * Default. String settings come back as fixed values whatever putString has written. A null
 * context or an unhandled key gives -1 from getInt; an unhandled key gives an empty string from
 * getString. setDefault clears the file, so every getInt falls back again.
 */
package pelvatia.kdc.sdk;

import android.content.Context;
import android.content.SharedPreferences;

class KDCSWDecoderConfiguration {
    private static final String PREFERENCE_NAME = "sw_decoder_pref";
    static class Key {
        static final String SERIAL_NUMBER = "SERIAL_NUMBER";
        static final String FIRMWARE_VERSION = "FIRMWARE_VERION";
        static final String ONE_SYMBOL = "ONE_SYMBOL";
        static final String TWO_SYMBOL = "TWO_SYMBOL";
        static final String MINIMUM_LENGTH = "MINIMUM_LENGTH";
        static final String ONE_OPTIONS = "ONE_OPTIONS";
        static final String TWO_OPTIONS = "TWO_OPTIONS";
        static final String DATA_PROCESS = "DATA_PROCESS";
    }

    /**
     * Fallbacks for getInt, and the fixed values that getString returns. DATA_PROCESS is the
     * ordinal of WEDGE_ONLY, so reordering that enum changes both this default and the meaning of
     * stored values.
     */
    private static class Default {
        static final String SERIAL_NUMBER = "11z0000000";
        static final String FIRMWARE_VERSION = "1.00.00";
        static final int ONE_SYMBOL = 33554431;
        static final int TWO_SYMBOL = 2047;
        static final int MINIMUM_LENGTH = 4;
        static final int ONE_OPTIONS = -2146435064;
        static final int TWO_OPTIONS = 71585379;
        static final int DATA_PROCESS = KDCConstants.DataProcess.WEDGE_ONLY.ordinal();
    }

    /**
     * A null context makes this a no-op. apply updates the in-memory preferences at once and
     * writes to disk later.
     */
    void putString(Context context, String key, String value) {
        SharedPreferences sharedPreferences = (context != null ? context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE): null);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    /**
     * Gives the fixed serial number or firmware version for those two keys and an empty string for
     * any other key, even when the context is null.
     */
    String getString(Context context, String key) {
        SharedPreferences sharedPreferences = (context != null ? context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE): null);

        String sRet = "";

        // Fixed values; stored preferences are not consulted
        switch(key) {
            case Key.SERIAL_NUMBER:
                sRet = Default.SERIAL_NUMBER;
                break;
            case Key.FIRMWARE_VERSION:
                sRet = Default.FIRMWARE_VERSION;
                break;
        }

        return sRet;
    }

    void putInt(Context context, String key, int value) {
        SharedPreferences sharedPreferences = (context != null ? context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE): null);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(key, value);
            editor.apply();
        }
    }

    /**
     * Example: with nothing stored, MINIMUM_LENGTH returns 4; after putInt with MINIMUM_LENGTH and
     * 6, it returns 6 until setDefault clears it.
     */
    int getInt(Context context, String key) {
        SharedPreferences sharedPreferences = (context != null ? context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE): null);

        int iRet = -1;

        if(sharedPreferences == null) return iRet;

        switch(key) {
            case Key.ONE_SYMBOL:
                iRet = sharedPreferences.getInt(key, Default.ONE_SYMBOL);
                break;
            case Key.TWO_SYMBOL:
                iRet = sharedPreferences.getInt(key, Default.TWO_SYMBOL);
                break;
            case Key.MINIMUM_LENGTH:
                iRet = sharedPreferences.getInt(key, Default.MINIMUM_LENGTH);
                break;
            case Key.ONE_OPTIONS:
                iRet = sharedPreferences.getInt(key, Default.ONE_OPTIONS);
                break;
            case Key.TWO_OPTIONS:
                iRet = sharedPreferences.getInt(key, Default.TWO_OPTIONS);
                break;
            case Key.DATA_PROCESS:
                iRet = sharedPreferences.getInt(key, Default.DATA_PROCESS);
                break;
        }

        return iRet;
    }

    /**
     * Removes every entry in this file only; the activation preferences live in a separate file
     * and are untouched. Afterwards, each handled key read through getInt returns its Default
     * value.
     */
    void setDefault(Context context) {
        SharedPreferences sharedPreferences = (context != null ? context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE): null);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.clear();
            editor.apply();
        }
    }
}
