/*
 * Saves and reads string settings in the app-private "decode_pref" shared preferences. putString
 * writes in the background through apply. getString answers only the firmware version key and
 * falls back to "1.00.00" when no value is stored or no Context is given.
 */
package pelvatia.kdc.sdk;

import android.content.Context;
import android.content.SharedPreferences;

class KDCDecoderConfiguration {

    class ConfigKey {
        static final String FIRMWARE_VERSION = "firmware_version";

    }

    class Default {
        static final String FIRMWARE_VERSION = "1.00.00";
    }

    private static final String PREFERENCE_NAME = "decode_pref";

    void putString(Context context, String key, String value) {
        // With a null context, no write happens and no error is raised.
        SharedPreferences pref = context != null ? context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE) : null;
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    String getString(Context context, String key) {
        SharedPreferences pref = context != null ? context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE) : null;

        String sRet = "";

        // Any other key returns an empty string, even if putString stored a value under it; a null
        // key throws NullPointerException in the string switch.
        switch (key) {
            case ConfigKey.FIRMWARE_VERSION:
                sRet = pref != null ? pref.getString(key, Default.FIRMWARE_VERSION) : Default.FIRMWARE_VERSION;
                break;
            default:
                break;
        }

        return sRet ;
    }
}
