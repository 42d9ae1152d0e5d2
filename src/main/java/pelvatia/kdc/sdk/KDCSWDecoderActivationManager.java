/*
 * Keeps the software decoder's activation state in the private preference file
 * sw_decoder_activation_pref and exchanges activation requests with a remote service. The stored
 * state is a plain activation code, a second code kept encrypted with an AES key from the Android
 * Keystore, an activated flag, the next check date and a period in days. Storing a new plain code
 * clears the encrypted code, the flag and the check date. Changing the period clears the flag and
 * the check date, so callers must record a fresh activation afterwards. activate only builds the
 * request and returns the parsed reply; callers persist the outcome through the setters.
 */
package pelvatia.kdc.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

class KDCSWDecoderActivationManager {
    private static final String TAG = "KDCSWDecoderActivationManager";
    private static final String PREFERENCE_NAME = "sw_decoder_activation_pref";
    private static final String STR_EMPTY = "";

    /**
     * The first group names entries in the preference file; the JSON_ names are field names that
     * activate writes into the request body or reads from the response.
     */
    static class Key {
        static final String PELVATIA_CODE = "PELVATIA_CODE";
        static final String HONEYWELL_CODE = "HONEYWELL_CODE";
        static final String STATUS = "STATUS";
        static final String CHECK_DATE = "CHECK_DATE";
        static final String EXPIRE_DATE = "EXPIRE_DATE";
        static final String PERIOD = "PERIOD";

        static final String JSON_ACTIVATION_CODE = "activationCode";
        static final String JSON_DEVICE_ID = "deviceId";
        static final String JSON_APP_NAME = "appName";
        static final String JSON_APP_VERSION = "appVersion";
        static final String JSON_OS_NAME = "osName";
        static final String JSON_OS_VERSION = "osVersion";

        /**
         * yn is read at the top level of the response and the other four inside the odata object;
         * activate also uses these same strings as the keys of the map it returns.
         */
        static final String JSON_YES_NO = "yn";
        static final String JSON_MESSAGE = "msg";
        static final String JSON_OBJECT_DATA = "odata";
        static final String JSON_RESULT_CODE = "code";
        static final String JSON_RESULT_MESSAGE = "codeMsg";
        static final String JSON_REFERENCE_KEY = "refKey";
        static final String JSON_EXPIRE_DATE = "expriedYymmdd";
    }

    /**
     * Integer values that activate's result map can hold under the code key once the response
     * string has been parsed.
     */
    static class ResultCode {
        static final int ACTIVATION_SUCCESS                 = 1000;
        static final int ACTIVATION_EXPIRED_CODE            = 1001;
        static final int ACTIVATION_INVALID_CODE            = 1002;
        static final int ACTIVATION_EXCEEDED_INSTALL_COUNT  = 1003;
        static final int ACTIVATION_PAYMENT_ERROR           = 1004;
        static final int ACTIVATION_INSUFFICIENT_LICENSE    = 1005;
        static final int ACTIVATION_DISABLED_DEVICE         = 1006;
        static final int ACTIVATION_INVALID_REQUEST_DATA    = 1100;
    }

    /**
     * Encrypts and decrypts short strings with one AES key held in the Android Keystore under
     * ALIAS; the key material stays in the key store, and each call loads the store afresh. init
     * must have created the key before encrypt or decrypt runs, since both expect an entry for
     * ALIAS. Below API 23 (M) no keystore work happens and text passes through unchanged in both
     * directions.
     */
    private static class AESKeyStoreHelper {
        private static final String ALIAS = "SoftwareDecoderActivation";
        private static final String KEYSTORE_TYPE = "AndroidKeyStore";
        private static final int AES_KEY_SIZE = 128;
        private static final byte[] IV = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

        /**
         * Creates the key only when ALIAS is absent, so repeated calls keep the same key and
         * values encrypted earlier stay decryptable. Every failure is printed and swallowed,
         * leaving no key behind.
         */
        private static void init() {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
                    keyStore.load(null);
                    if (!keyStore.containsAlias(ALIAS)) {
                        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_TYPE);
                        // CBC with PKCS7 padding must match the transformation string used in
                        // encrypt and decrypt. Randomized encryption is switched off because those
                        // methods supply their own IV, which the keystore would refuse for
                        // encryption otherwise.
                        KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                                .setKeySize(AES_KEY_SIZE)
                                .setRandomizedEncryptionRequired(false)
                                .setUserAuthenticationRequired(false)
                                .build();

                        keyGenerator.init(keyGenParameterSpec);
                        keyGenerator.generateKey();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (CertificateException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                } catch (NoSuchProviderException e) {
                    e.printStackTrace();
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Returns the Base64 text of the AES/CBC ciphertext of the UTF-8 bytes. If any listed
         * exception is caught, the result stays empty, and setHoneywellCode reports that empty
         * output as a failure.
         */
        private static String encrypt(String plainText) {
            String encryptedText = STR_EMPTY;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
                    keyStore.load(null);
                    KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry)keyStore.getEntry(ALIAS, null);
                    SecretKey secretKey = secretKeyEntry.getSecretKey();

                    Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    c.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(IV));
                    byte[] encrypted = c.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
                    // Flag 0 is Base64.DEFAULT, which ends the text with a newline. Example: a
                    // 5-byte code pads to one 16-byte block, which encodes to 24 characters plus
                    // that newline.
                    encryptedText = Base64.encodeToString(encrypted, 0);
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (UnrecoverableEntryException e) {
                    e.printStackTrace();
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (CertificateException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                }
            } else {
                // no encryption
                encryptedText = plainText;
            }

            return encryptedText;
        }

        /**
         * Reverses encrypt: Base64-decodes with the same flag, then decrypts with the same key,
         * mode and IV. Any caught exception leaves the result empty, so callers cannot tell a
         * failure from an empty value.
         */
        private static String decrypt(String encryptedText) {
            String plainText = STR_EMPTY;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
                    keyStore.load(null);
                    KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry)keyStore.getEntry(ALIAS, null);
                    SecretKey secretKey = secretKeyEntry.getSecretKey();

                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(IV));
                    byte[] byteStr = Base64.decode(encryptedText.getBytes(), 0);
                    plainText = new String(cipher.doFinal(byteStr), StandardCharsets.UTF_8);
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (UnrecoverableEntryException e) {
                    e.printStackTrace();
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (CertificateException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                }
            } else {
                // no encryption
                plainText = encryptedText;
            }

            return plainText;
        }
    }

    private static final String PELVATIA_ACTIVATION_HTTP_URL = "http://activation-service.example/auth/activate";
    private static final String PELVATIA_ACTIVATION_HTTPS_URL = "https://activation-service.example/auth/activate";

    /**
     * Both timeouts are in milliseconds. sendRequest uses them as 10 seconds to connect and 10
     * seconds for each wait while reading.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 10000;

    /**
     * Days added to the activation date to get the next check date. With 0, the check date is the
     * activation day itself, so isPelvatiaCodeCheckRequired returns true from that day on.
     */
    private static final int DEFAULT_PERIOD = 0;

    /**
     * Compares the given code with the stored plain code exactly and case-sensitively. With
     * nothing stored, the comparison is against an empty string, so an empty argument counts as
     * the same. A null context gives false, and a null activationCode throws NullPointerException
     * from contentEquals.
     */
    boolean isSamePelvatiaCode(Context context, String activationCode) {
        SharedPreferences sharedPreferences = (context != null ? context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE): null);

        if(sharedPreferences == null) {
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_SW, TAG, "[ISKC] NULL");
            return false;
        }

        String storedCode = sharedPreferences.getString(Key.PELVATIA_CODE, STR_EMPTY);
        boolean bRet = storedCode.contentEquals(activationCode);
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_SW, TAG, "[ISKC] SAME: " + bRet);

        return bRet;
    }

    /**
     * A new code is never left marked as activated: the encrypted code, the flag and the check
     * date are all cleared, and the caller must record a new activation. A null context does
     * nothing.
     */
    void setPelvatiaCode(Context context, String activationCode) {
        SharedPreferences sharedPreferences = (context != null ? context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE): null);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(Key.PELVATIA_CODE, activationCode);
            editor.apply();

            // Each of these calls opens its own editor and applies it separately, so the three
            // writes are not one atomic change.
            setHoneywellCode(context, STR_EMPTY);
            setPelvatiaCodeActivationStatus(context, false, null);

            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_SW, TAG, "[SKC] Activation Code stored");
        }
    }

    /**
     * Returns an empty string when the context is null, when nothing is stored, or when decryption
     * fails. A stored value is decrypted only after init has made sure the key exists.
     */
    String getHoneywellCode(Context context) {
        SharedPreferences sharedPreferences = (context != null ? context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE) : null);
        String honeywellCode = STR_EMPTY;

        if(sharedPreferences != null) {
            String encryptedCode = sharedPreferences.getString(Key.HONEYWELL_CODE, STR_EMPTY);

            if(!encryptedCode.isEmpty()) {
                AESKeyStoreHelper.init();
                honeywellCode = AESKeyStoreHelper.decrypt(encryptedCode);
            }
        }

        return honeywellCode;
    }

    /**
     * An empty code is stored as an empty string without touching the keystore; this is how
     * setPelvatiaCode clears it. A null code throws NullPointerException from isEmpty.
     */
    boolean setHoneywellCode(Context context, String activationCode) {
        SharedPreferences sharedPreferences = (context != null ? context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE) : null);
        boolean bRet = false;

        if(sharedPreferences != null) {
            String encryptedCode = STR_EMPTY;

            if(!activationCode.isEmpty()) {
                AESKeyStoreHelper.init();
                encryptedCode = AESKeyStoreHelper.encrypt(activationCode);
            }

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(Key.HONEYWELL_CODE, encryptedCode);
            editor.apply();

            // True when clearing, or when encryption produced output. An encryption failure still
            // overwrites the old value with an empty string and returns false. Below API 23, any
            // non-empty code is stored as given and returns true.
            bRet = activationCode.isEmpty() || !encryptedCode.isEmpty();
        }

        return bRet;
    }

    /**
     * Returns true, meaning the code must be verified again, in several cases: when the context is
     * null, when no check date is stored, or when the stored date cannot be parsed. It also
     * returns true when the given moment is at or after the start of the check day. Example: with
     * a check date of day D, any time on the day before D gives false and any time on D or later
     * gives true. A null date throws NullPointerException once a check date is stored.
     */
    boolean isPelvatiaCodeCheckRequired(Context context, Date date) {
        SharedPreferences sharedPreferences = (context != null ? context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE): null);
        String checkDate = (sharedPreferences != null ? sharedPreferences.getString(Key.CHECK_DATE, STR_EMPTY) : STR_EMPTY);
        boolean isCheckRequired = true;

        if (!checkDate.isEmpty()) {
            // Must use the same pattern that setPelvatiaCodeActivationStatus writes.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            try {
                // parse returns midnight at the start of the stored day in the default time zone,
                // so a moment that is not before it falls on that day or later.
                isCheckRequired = !date.before(simpleDateFormat.parse(checkDate));
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_SW, TAG, "[IKCCR] DATE: " + simpleDateFormat.parse(checkDate) + " CHECK_REQUIRED: " + isCheckRequired);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_SW, TAG, "[IKCCR] CHECK DATE IS EMPTY");
        }

        return isCheckRequired;
    }

    /**
     * Reads only the stored flag; whether a recheck is due is decided separately by
     * isPelvatiaCodeCheckRequired.
     */
    boolean isPelvatiaCodeActivated(Context context) {
        SharedPreferences sharedPreferences = (context != null ? context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE): null);
        boolean bRet = (sharedPreferences != null && sharedPreferences.getBoolean(Key.STATUS, false));

        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_SW, TAG, "[IKCA] PELVATIA CODE IS ACTIVATED " + bRet);

        return bRet;
    }

    /**
     * Writes the flag and the next check date together. With a date, the check date is that date
     * plus the stored period in days, formatted yyyy-MM-dd. With null, the check date is cleared,
     * so a check becomes required at once.
     */
    void setPelvatiaCodeActivationStatus(Context context, boolean isActivated, Date date) {
        SharedPreferences sharedPreferences = (context != null ? context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE): null);
        if(sharedPreferences != null) {
            int period = sharedPreferences.getInt(Key.PERIOD, DEFAULT_PERIOD);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String checkDate = STR_EMPTY;
            if(date != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // Calendar.add carries across month and year ends. Example: a period of 30 from
                // the 1st of a 31-day month gives the 31st, and a period of 5 from the 30th gives
                // the 4th of the next month. A zero or negative period puts the check date on or
                // before the activation day.
                calendar.add(Calendar.DAY_OF_MONTH, period);
                checkDate = simpleDateFormat.format(calendar.getTime());
            }

            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_SW, TAG, "[SKAS] CHECK DATE: " + checkDate + " ISACTIVATED: " + isActivated);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(Key.STATUS, isActivated);
            editor.putString(Key.CHECK_DATE, checkDate);
            editor.apply();
        }
    }

    /**
     * A changed period clears the flag and the check date, since the stored check date was
     * computed with the old period; an unchanged period leaves them alone. The new period is
     * stored in either case, so later status updates add it.
     */
    void setActivationPeriod(Context context, int period) {
        SharedPreferences sharedPreferences = (context != null ? context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE): null);
        if(sharedPreferences != null) {
            int storedPeriod = sharedPreferences.getInt(Key.PERIOD, DEFAULT_PERIOD);

            if(storedPeriod != period) {
                setPelvatiaCodeActivationStatus(context, false, null);
            }

            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_SW, TAG, "[SAP] STORED: " + storedPeriod + " NEW: " + period);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(Key.PERIOD, period);
            editor.apply();
        }
    }

    /**
     * Sends the code, device id, package name, app version name, OS name and OS release. The
     * returned map holds yn as a Boolean, code as an Integer, and codeMsg, refKey and
     * expriedYymmdd as Strings, each present only when the reply has it. A null context throws at
     * the first line, and network or JSON failures propagate. Because it does network I/O on the
     * calling thread, it must not run on the Android main thread.
     */
    HashMap<String, Object> activate(Context context, String activationCode, String deviceId) throws JSONException, IOException {
        String appName = context.getPackageName();
        String appVersion = STR_EMPTY;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo (context.getPackageName(), 0);
            // If the lookup fails, appVersion stays empty. A null versionName leaves appVersion
            // out of the request, because org.json's put with a null value removes the key.
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Takes the name of whichever VERSION_CODES field sits at position SDK_INT in the array
        // that getFields returns.
        String osName = Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName();
        String osVersion = Build.VERSION.RELEASE;

        JSONObject reqJson = new JSONObject();
        reqJson.put(Key.JSON_ACTIVATION_CODE, activationCode);
        reqJson.put(Key.JSON_DEVICE_ID, deviceId);
        reqJson.put(Key.JSON_APP_NAME, appName);
        reqJson.put(Key.JSON_APP_VERSION, appVersion);
        reqJson.put(Key.JSON_OS_NAME, osName);
        reqJson.put(Key.JSON_OS_VERSION, osVersion);

        JSONObject response = sendRequest(PELVATIA_ACTIVATION_HTTPS_URL, reqJson);

        HashMap<String, Object> result = new HashMap<>();

        if(response.has(Key.JSON_YES_NO)) {
            result.put(Key.JSON_YES_NO, response.getBoolean(Key.JSON_YES_NO));
        }

        if(response.has(Key.JSON_OBJECT_DATA)) {
            JSONObject objectData= response.getJSONObject(Key.JSON_OBJECT_DATA);

            if (objectData.has(Key.JSON_RESULT_CODE)) {
                // The code arrives as a string and is parsed here. A non-numeric value throws
                // NumberFormatException, which reaches the caller even though it is not declared.
                result.put(Key.JSON_RESULT_CODE, Integer.parseInt(objectData.getString(Key.JSON_RESULT_CODE)));
            }

            if (objectData.has(Key.JSON_RESULT_MESSAGE)) {
                result.put(Key.JSON_RESULT_MESSAGE, objectData.getString(Key.JSON_RESULT_MESSAGE));
            }

            if (objectData.has(Key.JSON_REFERENCE_KEY)) {
                result.put(Key.JSON_REFERENCE_KEY, objectData.getString(Key.JSON_REFERENCE_KEY));
            }

            if (objectData.has(Key.JSON_EXPIRE_DATE)) {
                result.put(Key.JSON_EXPIRE_DATE, objectData.getString(Key.JSON_EXPIRE_DATE));
            }
        }

        return result;
    }

    /**
     * Posts the JSON as UTF-8 and parses the whole response body as one JSON object. An HTTP
     * status of 400 or above makes getInputStream throw IOException. An empty or non-JSON body
     * throws JSONException.
     */
    private JSONObject sendRequest(String url, JSONObject json) throws JSONException, IOException {
        StringBuilder stringBuilder = new StringBuilder();
        URL reqUrl = new URL(url);

        HttpURLConnection connection = (HttpURLConnection) reqUrl.openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);

        // setDoOutput(true) is what permits getOutputStream. Getting the stream also connects, so
        // every request property must be set before this line.
        OutputStream outputStream = connection.getOutputStream();
        outputStream.write(json.toString().getBytes("UTF-8"));
        outputStream.flush();

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        // readLine drops line terminators, so the lines of a multi-line body are joined directly;
        // whitespace between JSON tokens is insignificant, so parsing is unaffected.
        for (String line; (line = bufferedReader.readLine()) != null; ) {
            stringBuilder.append(line);
        }

        return new JSONObject(stringBuilder.toString());
    }
}
