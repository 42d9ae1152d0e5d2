package pelvatia.kdc.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/** Public constants of SDK */
public class KDCConstants {
    /**
     * Holder of constants and nested types only; the private constructor keeps it from being
     * instantiated.
     */
    private KDCConstants(){}

    /**
     * Tag strings naming where a device list came from; each value is distinct, so lists from
     * different sources can be told apart by string comparison.
     */
    public static class DeviceListType {
        public static final String BONDED_BLUETOOTH_LIST = "BondedBluetooth";
        public static final String SCANNED_BLUETOOTH_LIST = "ScannedBluetooth";
        public static final String ATTACHED_USB_LIST = "AttachedUsbDevice";
        public static final String SOFTWARE_DECODER_LIST = "SoftwareDecoder";
    }

    /**
     * Key strings whose values equal their own constant names; for example, KEY_ERROR_CODE holds
     * "KEY_ERROR_CODE".
     */
    public static class ErrorKey {
        public static final String KEY_ERROR_CODE = "KEY_ERROR_CODE";
        public static final String KEY_ERROR_INTERNAL = "KEY_ERROR_INTERNAL";
        public static final String KEY_ERROR_DESCRIPTION = "KEY_ERROR_DESCRIPTION";
    }

    /**
     * Connection states are plain ints from 0 to 8, not an enum, so any int is accepted where a
     * state is expected. CONNECTED_XP67 (6) is a separate value from CONNECTED (3), so a test
     * against 3 alone does not match it.
     */
    public static final int CONNECTION_STATE_NONE = 0;
    public static final int CONNECTION_STATE_LISTEN = 1;
    public static final int CONNECTION_STATE_CONNECTING = 2;
    public static final int CONNECTION_STATE_CONNECTED = 3;
    public static final int CONNECTION_STATE_LOST = 4;
    public static final int CONNECTION_STATE_FAILED = 5;
    public static final int CONNECTION_STATE_CONNECTED_XP67 = 6;
    public static final int CONNECTION_STATE_INITIALIZING = 7;
    public static final int CONNECTION_STATE_INITIALIZING_FAILED = 8;

    /** KDC SDK internal error code */
    public static final int RCODE_NONE = 0;
    /**
     * Every failure code is at least 0xF000 (61440), far from RCODE_NONE = 0. The second hex digit
     * groups codes by module: 0xF0 and 0xF2 are general, 0xF3 is GATT, 0xF4 is USB, 0xF5 is the
     * software decoder and 0xF6 is firmware download.
     */
    public static final int RCODE_UNKNOWN_FAILED = 0xF000;
    public static final int RCODE_UNAVAILABLE = 0xF200;
    public static final int RCODE_OPERATION_FAILED = 0xF201;
    public static final int RCODE_INITIALIZATION_FAILED = 0xF202;

    /** Connection module error code */
    public static final int RCODE_GATT_FAILURE = 0xF300;
    /**
     * GATT codes run contiguously from 0xF300 to 0xF30D; RCODE_USB_NO_PERMISSION is the only code
     * in the 0xF4xx block.
     */
    public static final int RCODE_GATT_INSUFFICIENT_AUTHENTICATION = 0xF301;
    public static final int RCODE_GATT_REQUEST_NOT_SUPPORTED = 0xF302;
    public static final int RCODE_GATT_INSUFFICIENT_ENCRYPTION = 0xF303;
    public static final int RCODE_GATT_INVALID_OFFSET = 0xF304;
    public static final int RCODE_GATT_INVALID_ATTRIBUTE_LENGTH = 0xF305;
    public static final int RCODE_GATT_CONNECTION_CONGESTED = 0xF306;

    public static final int RCODE_GATT_DISCOVER_SERVICE = 0xF307;
    public static final int RCODE_GATT_DISCOVER_CHARACTERISTIC = 0xF308;

    public static final int RCODE_GATT_READ_VALUE = 0xF309;
    public static final int RCODE_GATT_READ_NOT_PERMITTED = 0xF30A;

    public static final int RCODE_GATT_WRITE_VALUE = 0xF30B;
    public static final int RCODE_GATT_WRITE_NOT_PERMITTED = 0xF30C;
    public static final int RCODE_GATT_WRITE_CCCD_FAIL = 0xF30D;

    public static final int RCODE_USB_NO_PERMISSION = 0xF400;

    /** Firmware download module error code */
    public static final int RCODE_DOWNLOAD_ERROR = 0xF600;
    /**
     * Download codes run contiguously from 0xF600 to 0xF60B; the next free value in this block is
     * 0xF60C.
     */
    public static final int RCODE_DOWNLOAD_INVALID_STATE = 0xF601;
    public static final int RCODE_DOWNLOAD_INVALID_PARAMETER = 0xF602;
    public static final int RCODE_DOWNLOAD_NO_RESPONSE = 0xF603;
    public static final int RCODE_DOWNLOAD_INVALID_RESPONSE = 0xF604;
    public static final int RCODE_DOWNLOAD_ERROR_RESEND = 0xF605;
    public static final int RCODE_DOWNLOAD_ERROR_CRC = 0xF606;
    public static final int RCODE_DOWNLOAD_INVALID_PACKET_SIZE = 0xF607;
    public static final int RCODE_DOWNLOAD_FLASH_WRITE_FAILED = 0xF608;
    public static final int RCODE_DOWNLOAD_INVALID_TARGET = 0xF609;

    public static final int RCODE_DOWNLOAD_WAIT_DOWNLOAD_DATA = 0xF60A;
    public static final int RCODE_DOWNLOAD_NOT_SUPPORTED = 0xF60B;

    /** Software decoder error code */
    public static final int RCODE_SW_FAILED_UNKNOWN = 0xF500;
    /**
     * Decoder codes run contiguously from 0xF500 to 0xF515, then the numbering jumps.
     */
    public static final int RCODE_SW_NOT_CREATED = 0xF501;
    public static final int RCODE_SW_INSUFFICIENT_MEMORY = 0xF502;
    public static final int RCODE_SW_ALREADY_CREATED = 0xF503;
    public static final int RCODE_SW_FOLDER_PATH_ERROR = 0xF504;
    public static final int RCODE_SW_DEVICE_ID_ERROR = 0xF505;
    public static final int RCODE_SW_DEVICE_TYPE_ERROR = 0xF506;
    public static final int RCODE_SW_CUSTOMER_ID_ERROR = 0xF507;
    public static final int RCODE_SW_DEACTIVATION_NOT_ALLOWED = 0xF508;
    public static final int RCODE_SW_CURL_FAIL = 0xF509;
    public static final int RCODE_SW_FLEXERA_FAIL = 0xF50A;
    public static final int RCODE_SW_INVALID_KEY = 0xF50B;
    public static final int RCODE_SW_CLOCK_WINDBACK_DETECTED = 0xF50C;
    public static final int RCODE_SW_NO_LICENSE_AVAILABLE = 0xF50D;
    public static final int RCODE_SW_FLEXERA_COM = 0xF50E;
    public static final int RCODE_SW_FLEXERA_NO_RESPONSE = 0xF50F;
    public static final int RCODE_SW_CURL_ERROR = 0xF510;
    public static final int RCODE_SW_CURL_HOST_NOT_FOUND = 0xF511;
    public static final int RCODE_SW_ALL_FEATURES_EXPIRED = 0xF512;
    public static final int RCODE_SW_PERPETUAL_LICENSE = 0xF513;
    public static final int RCODE_SW_LICENSE_INACTIVE = 0xF514;
    public static final int RCODE_SW_BLANK_ID = 0xF515;

    /**
     * Values between 0xF516 and 0xF531 are not assigned here; this group restarts at 0xF532.
     */
    public static final int RCODE_SW_NOT_ACTIVATED = 0xF532;
    public static final int RCODE_SW_ENCRYPTION_ERROR = 0xF533;
    public static final int RCODE_SW_NOT_LOADED = 0xF534;
    public static final int RCODE_SW_INVALID_RESPONSE = 0xF535;
    public static final int RCODE_SW_DECODER_FAILED_UNKNOWN = 0xF536;

    /** SW activation server error code */
    public static final int RCODE_SW_EXPIRED_ACTIVATION_CODE= 0xF565;
    /**
     * Activation server codes 0xF565 to 0xF567 are followed in the same sequence by the payment
     * code 0xF568 and the RKC/SKC codes 0xF569 to 0xF56B.
     */
    public static final int RCODE_SW_INVALID_ACTIVATION_CODE = 0xF566;
    public static final int RCODE_SW_EXCEEDED_INSTALL_COUNT = 0xF567;

    /** SW payment activation error code */
    public static final int RCODE_SW_PAYMENT_ACTIVATION_ERROR = 0xF568;

    /** SW RKC error code*/
    public static final int RCODE_SW_INSUFFICIENT_LICENSE = 0xF569;
    /** Disabled by SKC */
    public static final int RCODE_SW_DISABLED_DEVICE = 0xF56A;
    public static final int RCODE_SW_INVALID_REQUEST_DATA = 0xF56B;

    /** Killing password flag for KillTag function */
    public static final int UHF_KILL_PWD_MASK = 0x80000;
    /**
     * Each *_MASK equals its *_LOCK shifted left by 10: 0x200 << 10 = 0x80000 and 0x01 << 10 =
     * 0x400. Masks fill bits 10 to 19 and lock flags fill bits 0 to 9, so OR-ing any set of them
     * gives a value below 0x100000 (20 bits) with no overlap.
     */
    public static final int UHF_KILL_PWD_LOCK = 0x200;
    /** Killing password flag for LockTag function */
    public static final int UHF_KILL_PWD_PERM_MASK = 0x40000;
    /**
     * Each PERM pair sits one bit below its non-PERM pair: the lock is 0x100 against 0x200 and the
     * mask is 0x40000 against 0x80000.
     */
    public static final int UHF_KILL_PWD_PERM_LOCK = 0x100;

    /** Access password flag for KillTag function */
    public static final int UHF_ACCESS_PWD_MASK = 0x20000;
    public static final int UHF_ACCESS_PWD_LOCK = 0x80;
    /** Access password flag for LockTag function */
    public static final int UHF_ACCESS_PWD_PERM_MASK = 0x10000;
    public static final int UHF_ACCESS_PWD_PERM_LOCK = 0x40;

    /** EPC memory flag for KillTag function */
    public static final int UHF_EPC_MEMORY_MASK = 0x08000;
    public static final int UHF_EPC_MEMORY_LOCK = 0x20;
    /** EPC memory flag for LockTag function */
    public static final int UHF_EPC_MEMORY_PERM_MASK = 0x04000;
    public static final int UHF_EPC_MEMORY_PERM_LOCK = 0x10;

    /** TID memory flag for KillTag function */
    public static final int UHF_TID_MEMORY_MASK = 0x02000;
    public static final int UHF_TID_MEMORY_LOCK = 0x08;
    /** TID memory flag for LockTag function */
    public static final int UHF_TID_MEMORY_PERM_MASK = 0x01000;
    public static final int UHF_TID_MEMORY_PERM_LOCK= 0x04;

    /** User memory flag for KillTag function */
    public static final int UHF_USER_MEMORY_MASK = 0x00800;
    public static final int UHF_USER_MEMORY_LOCK = 0x02;
    /** User memory flag for LockTag function */
    public static final int UHF_USER_MEMORY_PERM_MASK = 0x00400;
    public static final int UHF_USER_MEMORY_PERM_LOCK= 0x01;

    /** Session flag list which is on X bit of query flag (X : 1 0 0 X 0 0 0 0 R Q Q Q Q I S S) */
    public static final int UHF_SESSION_S0 = 0x00;
    /**
     * Session values 0 to 3 fill the two low bits. UHF_SELECTED_FLAG (0x04) is the next bit up, so
     * it can be OR-ed with a session without collision; for example, S2 | SELECTED = 0x06.
     */
    public static final int UHF_SESSION_S1 = 0x01;
    public static final int UHF_SESSION_S2 = 0x02;
    public static final int UHF_SESSION_S3 = 0x03;
    public static final int UHF_SELECTED_FLAG = 0x04;


    /** Truncate flag list which is on X bit of query flag (1 0 0 0 0 0 0 0 R Q Q Q Q X S S) */
    public static final int UHF_TRUNCATE_DISABLE = 0;
    public static final int UHF_TRUNCATE_ENABLE = 1;

    /** Data rate (DR) flag which is on X bit of query flag (1 0 0 0 0 0 0 X R Q Q Q Q I S S) */
    public static final int UHF_DR_08 = 0;
    public static final int UHF_DR_64 = 1;

    /** Cycle flag list which is on QQ bits of query flag (1 0 0 0 0 0 0 0 R Q Q X Q I S S) */
    public static final int UHF_CYCLE_M1 = 0;
    /**
     * Cycle values skip 2: M2 is 1 and M4 is 3, so no constant here maps to 2.
     */
    public static final int UHF_CYCLE_M2 = 1;
    public static final int UHF_CYCLE_M4 = 3;
    public static final int UHF_CYCLE_M8 = 4;

    /** Pilot tone flag which is on X bit of query flag (1 0 0 0 0 0 X 0 R Q Q Q Q I S S) */
    public static final int UHF_TREXT_NO_PILOT = 0;
    public static final int UHF_TREXT_USE_PILOT = 1;

    /** Sel filter flag list which is on QQbits of query flag (1 0 0 0 0 0 Q Q R Q Q Q Q I S S) */
    public static final int UHF_SEL_ALL = 0;
    /**
     * Sel values 0 to 3 use every combination of the two Q bits.
     */
    public static final int UHF_SEL_ALL_EX = 1;
    public static final int UHF_SEL_NOT_SL = 2;
    public static final int UHF_SEL_SL = 3;

    /** SLbit flag list which is on R bit of query flag (1 0 0 0 0 0 0 0 X Q Q Q Q I S S) */
    public static final int UHF_INVENTORY_A = 0;
    public static final int UHF_INVENTORY_B = 1;

    /**
     * Values are seconds, and DISABLED is 0. Only the listed values are recognised, so 7 or 15
     * have no constant.
     */
    public enum SleepTimeout
    {
        /** sleep disable power save */
        DISABLED(0),
        /** 1 second */
        SECOND_1(1),
        /** 2 seconds */
        SECONDS_2(2),
        /** 3 seconds */
        SECONDS_3(3),
        /** 4 seconds */
        SECONDS_4(4),
        /** 5 seconds */
        SECONDS_5(5),
        /** 10 seconds */
        SECONDS_10(10),
        /** 20 seconds */
        SECONDS_20(20),
        /** 30 seconds */
        SECONDS_30(30),
        /** 1 minute */
        MINUTE_1(60),
        /** 2 minutes */
        MINUTES_2(120),
        /** 5 minutes */
        MINUTES_5(300),
        /** 10 minutes */
        MINUTES_10(600);

        private final int value;

        SleepTimeout(int v)
        {
            value = v;
        }

        /**
         * Linear search in declaration order. It returns the first constant whose value matches,
         * or null when none does.
         */
        static SleepTimeout GetSleepTimeout(int v)
        {
            for(SleepTimeout time: SleepTimeout.values())
            {
                if(time.GetValue() == v)
                {
                    return time;
                }
            }
            return null;
        }

        public int GetValue()
        {
            return value;
        }
    }

    /** Action for partial data */
    public enum PartialDataAction
    {
        /** Erase partial data */
        ERASE,
        /** Select partial data */
        SELECT;

        /**
         * The int is the declaration position: ERASE is 0 and SELECT is 1. Reordering or inserting
         * constants changes this mapping. Negative or out-of-range ints return null.
         */
        static PartialDataAction GetActionFlag(int v)
        {
            for(PartialDataAction action: PartialDataAction.values())
            {
                if(action.ordinal() == v)
                {
                    return action;
                }
            }
            return null;
        }
    }

    /** LED status */
    public enum LEDState
    {
        /** Green Led off */
        GREEN_LED_OFF,
        /** Green Led on */
        GREEN_LED_ON,
        /** Red Led off */
        RED_LED_OFF,
        /** Red Led on */
        RED_LED_ON,
        /** Red and Green LED off */
        BOTH_LED_OFF,
        /** Red and Green LED on */
        BOTH_LED_ON;

        /**
         * Lookup by declaration position: GREEN_LED_OFF is 0 and BOTH_LED_ON is 5. Anything else
         * returns null, so the order of the constants must not change.
         */
        static LEDState GetLEDState(int v)
        {
            for(LEDState ledState: LEDState.values())
            {
                if(ledState.ordinal() == v)
                {
                    return ledState;
                }
            }
            return null;
        }
    }

    public enum BrightnessLevel
    {
        LEVEL0,
        LEVEL1,
        LEVEL2,
        LEVEL3,
        LEVEL4,
        LEVEL5,
        LEVEL6,
        LEVEL7,
        LEVEL8,
        LEVEL9,
        LEVEL10,
        LEVEL11,
        LEVEL12,
        LEVEL13,
        LEVEL14,
        LEVEL15;

        /**
         * The level number equals the ordinal, from 0 to 15; 16 or a negative value returns null.
         */
        static BrightnessLevel GetBrightnessLevel(int v)
        {
            for(BrightnessLevel level: BrightnessLevel.values())
            {
                if(level.ordinal() == v)
                {
                    return level;
                }
            }
            return null;
        }
    }

    /**
     * Values skip 2: ENGLISH is 1 and FRENCH is 3, so GetLanguage(2) returns null.
     */
    public enum Language
    {
        /** disable */
        DISABLE(0),
        /** English */
        ENGLISH(1),
        /** French */
        FRENCH(3),
        /** Italian */
        ITALIAN(4),
        /** Spanish */
        SPANISH(5),
        /** Korean */
        KOREAN(6),
        /** Japanese */
        JAPANESE(7);

        private final int value;

        Language(int v)
        {
            value = v;
        }

        /**
         * Public, unlike most lookups here. It returns null when no value matches.
         */
        public static Language GetLanguage(int v) {
            for(Language language: Language.values())
            {
                if(language.GetValue() == v)
                {
                    return language;
                }
            }
            return null;
        }

        public int GetValue() {
            return value;
        }
    }

    public enum MessageTextAttribute
    {
        /** use normal text */
        NORMAL_TEXT,
        /** use reverse text */
        REVERSE_TEXT;

        /**
         * Lookup by ordinal: 0 is NORMAL_TEXT, 1 is REVERSE_TEXT, and any other value is null.
         */
        static MessageTextAttribute GetMessageTextAttribute(int position)
        {
            for(MessageTextAttribute messageTextAttribute: MessageTextAttribute.values())
            {
                if(messageTextAttribute.ordinal() == position)
                {
                    return messageTextAttribute;
                }
            }
            return null;
        }
    }

    /**
     * The constructor argument is the AES key length in bytes: 128/8 = 16, 192/8 = 24 and 256/8 =
     * 32.
     */
    public enum AESBitLengths
    {
        AES_128_BITS(16),
        AES_192_BITS(24),
        AES_256_BITS(32);

        private final int length;

        AESBitLengths(int length)
        {
            this.length = length;
        }

        /**
         * Looks up by ordinal, not by key length: 0 gives AES_128_BITS and 2 gives AES_256_BITS,
         * while 16 gives null. GetValue then yields the byte length, for example 16.
         */
        static AESBitLengths GetAESBitLengths(int position)
        {
            for(AESBitLengths aesBitLengths: AESBitLengths.values())
            {
                if(aesBitLengths.ordinal() == position)
                {
                    return aesBitLengths;
                }
            }
            return null;
        }

        public int GetValue()
        {
            return length;
        }
    }

    public enum NFCDataFormat
    {
        /** transmit NFC data using KDC data packet format */
        PACKET_FORMAT,
        /** transmit NFC data only */
        DATA_ONLY;

        /**
         * Lookup by ordinal: PACKET_FORMAT is 0 and DATA_ONLY is 1.
         */
        static NFCDataFormat GetNFCDataFormat(int position)
        {
            for(NFCDataFormat nfcDataFormat: NFCDataFormat.values())
            {
                if(nfcDataFormat.ordinal() == position)
                {
                    return nfcDataFormat;
                }
            }
            return null;
        }
    }

    /** KDC operation mode */
    public enum OperationMode
    {
        NORMAL(0),
        APPLICATION(1);

        private final int mode;
        OperationMode(int mode) {
            this.mode = mode;
        }
        /**
         * Matches the stored mode field, which here equals the ordinal (0 and 1).
         */
        static OperationMode GetOperationMode(int mode)
        {
            for(OperationMode operationMode: OperationMode.values())
            {
                if(operationMode.GetMode() == mode)
                {
                    return operationMode;
                }
            }
            return null;
        }

        /**
         * The number of declared constants; with modes 0 and 1 it equals the highest mode plus
         * one.
         */
        static int Count() {return OperationMode.values().length;}

        int GetMode() {
            return mode;
        }
    }

    /**
     * Values are minutes, and DISABLED is 0. Minutes 6 to 9, 11 to 14 and anything above 15 have
     * no constant and return null.
     */
    public enum HIDAutoLockTime
    {
        /** disabled */
        DISABLED(0),
        /** 1 minute */
        MINUTE_1(1),
        /** 2 minutes */
        MINUTES_2(2),
        /** 3 minutes */
        MINUTES_3(3),
        /** 4 minutes */
        MINUTES_4(4),
        /** 5 minutes */
        MINUTES_5(5),
        /** 10 minutes */
        MINUTES_10(10),
        /** 15 minutes */
        MINUTES_15(15);

        private final int value;

        HIDAutoLockTime(int v)
        {
            value = v;
        }

        static HIDAutoLockTime GetHIDAutoLockTime(int v)
        {
            for(HIDAutoLockTime time: HIDAutoLockTime.values())
            {
                if(time.GetValue() == v)
                {
                    return time;
                }
            }
            return null;
        }

        public int GetValue()
        {
            return value;
        }
    }
    /**
     * The value equals the ordinal here (0 to 6), but the lookup compares the stored value, so
     * inserting a constant with an explicit value keeps the existing numbers.
     */
    public enum HIDKeyboard
    {
        /** English keyboard */
        ENGLISH(0),
        /** German keyboard */
        GERMAN(1),
        /** French keyboard */
        FRENCH(2),
        /** Italian keyboard */
        ITALIAN(3),
        /** Spanish keyboard */
        SPANISH(4),
        /** Japanese keyboard */
        JAPANESE(5),
        /** Danish keyboard */
        DANISH(6);

        private final int value;

        HIDKeyboard(int v)
        {
            value = v;
        }

        static HIDKeyboard GetHIDKeyboard(int v)
        {
            for(HIDKeyboard keyboard: HIDKeyboard.values())
            {
                if(keyboard.GetValue() == v)
                {
                    return keyboard;
                }
            }
            return null;
        }

        public int GetValue()
        {
            return value;
        }
    }

    /**
     * Values are seconds; 4 is not listed, so GetHIDInitialDelay(4) returns null.
     */
    public enum HIDInitialDelay
    {
        /** disabled */
        DISABLED(0),
        /** 1 second */
        SECOND_1(1),
        /** 2 seconds */
        SECONDS_2(2),
        /** 3 seconds */
        SECONDS_3(3),
        /** 5 seconds */
        SECONDS_5(5),
        /** 10 seconds */
        SECONDS_10(10);

        private final int value;

        HIDInitialDelay(int v)
        {
            value = v;
        }

        static HIDInitialDelay GetHIDInitialDelay(int v)
        {
            for(HIDInitialDelay delay: HIDInitialDelay.values())
            {
                if(delay.GetValue() == v)
                {
                    return delay;
                }
            }
            return null;
        }

        public int GetValue()
        {
            return value;
        }
    }

    /**
     * Values are milliseconds; 40 is not listed, so GetHIDInterDelay(40) returns null.
     */
    public enum HIDInterDelay
    {
        /** disabled */
        DISABLED(0),
        /** 10 mseconds */
        MSECS_10(10),
        /** 20 mseconds */
        MSECS_20(20),
        /** 30 mseconds */
        MSECS_30(30),
        /** 50 mseconds */
        MSECS_50(50),
        /** 100 mseconds */
        MSECS_100(100);

        private final int value;

        HIDInterDelay(int v)
        {
            value = v;
        }

        static HIDInterDelay GetHIDInterDelay(int v)
        {
            for(HIDInterDelay delay: HIDInterDelay.values())
            {
                if(delay.GetValue() == v)
                {
                    return delay;
                }
            }
            return null;
        }

        public int GetValue()
        {
            return value;
        }
    }

    public enum HIDControlCharacter
    {
        /** control character send disable */
        DISABLE,
        /** use ALT+number pad method, If decoded data includes illegal characters, you need to use ALT+number pad method */
        ALT_NUMPAD,
        /** use control character method, If decoded data includes illegal characters, you need to use CNTL + character method */
        CNTL_CHAR,
        /** replace to vertial bar when sending control character */
        REPLACE_TO_PIPE;

        /**
         * Lookup by ordinal: DISABLE is 0 and REPLACE_TO_PIPE is 3.
         */
        static HIDControlCharacter GetHIDControlCharacter(int v)
        {
            for(HIDControlCharacter control: HIDControlCharacter.values())
            {
                if(control.ordinal() == v)
                {
                    return control;
                }
            }
            return null;
        }
    }
    /**
     * Each ordinal equals the delay in seconds (SECONDS_7 has ordinal 7), and the lookup relies on
     * this.
     */
    public enum BluetoothAutoPowerOnDelay
    {
        /** disable power on by USB connection */
        DISABLED,
        /** 1 second */
        SECOND_1,
        /** 2 seconds */
        SECONDS_2,
        /** 3 seconds */
        SECONDS_3,
        /** 4 seconds */
        SECONDS_4,
        /** 5 seconds */
        SECONDS_5,
        /** 6 seconds */
        SECONDS_6,
        /** 7 seconds */
        SECONDS_7,
        /** 8 seconds */
        SECONDS_8,
        /** 9 seconds */
        SECONDS_9,
        /** 10 seconds */
        SECONDS_10;

        /**
         * Unlike most lookups here, this never returns null. A negative delay gives DISABLED, 0 to
         * 10 gives the matching constant, and anything above 10 is clamped to SECONDS_10.
         */
        static BluetoothAutoPowerOnDelay GetBluetoothAutoPowerOnDelay(int delay)
        {
            // Checked before the loop, so negative input maps to disabled instead of falling
            // through to the clamp.
            if(delay < 0) return DISABLED;

            for(BluetoothAutoPowerOnDelay autoPowerOn: BluetoothAutoPowerOnDelay.values())
            {
                if(autoPowerOn.ordinal() == delay)
                {
                    return autoPowerOn;
                }
            }
            // Reached only for delay > 10, because every value from 0 to 10 matches an ordinal.
            return SECONDS_10;
        }
    }

    /**
     * There is no disabled entry; every minute value from 1 to 30 is present.
     */
    public enum BluetoothAutoPowerOffDelay
    {
        /** 1 minute */
        MINUTE_1(1),
        /** 2 minutes */
        MINUTES_2(2),
        /** 3 minutes */
        MINUTES_3(3),
        /** 4 minutes */
        MINUTES_4(4),
        /** 5 minutes */
        MINUTES_5(5),
        /** 6 minutes */
        MINUTES_6(6),
        /** 7 minutes */
        MINUTES_7(7),
        /** 8 minutes */
        MINUTES_8(8),
        /** 9 minutes */
        MINUTES_9(9),
        /** 10 minutes */
        MINUTES_10(10),
        /** 11 minutes */
        MINUTES_11(11),
        /** 12 minutes */
        MINUTES_12(12),
        /** 13 minutes */
        MINUTES_13(13),
        /** 14 minutes */
        MINUTES_14(14),
        /** 15 minutes */
        MINUTES_15(15),
        /** 16 minutes */
        MINUTES_16(16),
        /** 17 minutes */
        MINUTES_17(17),
        /** 18 minutes */
        MINUTES_18(18),
        /** 19 minutes */
        MINUTES_19(19),
        /** 20 minutes */
        MINUTES_20(20),
        /** 21 minutes */
        MINUTES_21(21),
        /** 22 minutes */
        MINUTES_22(22),
        /** 23 minutes */
        MINUTES_23(23),
        /** 24 minutes */
        MINUTES_24(24),
        /** 25 minutes */
        MINUTES_25(25),
        /** 26 minutes */
        MINUTES_26(26),
        /** 27 minutes */
        MINUTES_27(27),
        /** 28 minutes */
        MINUTES_28(28),
        /** 29 minutes */
        MINUTES_29(29),
        /** 30 minutes */
        MINUTES_30(30);

        private final int minutes;

        BluetoothAutoPowerOffDelay(int minutes)
        {
            this.minutes = minutes;
        }

        /**
         * Never returns null. Below 1 gives MINUTES_5, not MINUTE_1. Values 1 to 30 match exactly,
         * and anything above 30 gives MINUTES_30.
         */
        static BluetoothAutoPowerOffDelay GetBluetoothAutoPowerOffDelay(int minutes)
        {
            // Zero and negative input fall back to five minutes, which is neither the minimum nor
            // the maximum.
            if(minutes < 1) return MINUTES_5;

            for(BluetoothAutoPowerOffDelay delay: BluetoothAutoPowerOffDelay.values())
            {
                if(delay.GetValue() == minutes)
                {
                    return delay;
                }
            }
            // Reached only for minutes > 30, because 1 to 30 all match.
            return MINUTES_30;
        }

        public int GetValue()
        {
            return minutes;
        }
    }

    /**
     * The value equals the ordinal (0 to 4), but the lookup compares the stored value and returns
     * null for 5 or more.
     */
    public enum DeviceProfile
    {
        /** SPP profile */
        SPP(0),
        /** HID profile only for iOS */
        HID_iOS(1),
        /** iPhone profile */
        iPHONE(2),
        /** SPP 2.0 profile */
        SPP2_0(3),
        /** HID profile */
        HID_NORMAL(4);

        private final int value;

        DeviceProfile(int v)
        {
            value = v;
        }

        static DeviceProfile GetDeviceProfile(int v)
        {
            for(DeviceProfile profile: DeviceProfile.values())
            {
                if(profile.GetValue() == v)
                {
                    return profile;
                }
            }
            return null;
        }

        public int GetValue()
        {
            return value;
        }
    }

    /**
     * Values run from 0 to 2; Count() is 3.
     */
    public enum Volume
    {
        /** No volume, silent */
        NONE(0),
        /** Low */
        LOW(1),
        /** High */
        HIGH(2);

        private final int volume;

        Volume(int volume)
        {
            this.volume = volume;
        }

        static Volume GetVolume(int v)
        {
            for(Volume volume: Volume.values())
            {
                if(volume.GetValue() == v)
                {
                    return volume;
                }
            }
            return null;
        }

        static int Count() {return Volume.values().length;}

        public int GetValue()
        {
            return volume;
        }
    }

    /**
     * Values run from 0 to 6 and equal the ordinals; GetDisplayFormat returns null outside that
     * range.
     */
    public enum DisplayFormat
    {
        TIME_BATTERY(0),
        TYPE_TIME(1),
        TYPE_BATTERY(2),
        MEMORY(3),
        GPS(4),
        BARCODE_ONLY(5),
        GRAPHIC(6);

        private final int format;

        DisplayFormat(int format)
        {
            this.format = format;
        }

        static DisplayFormat GetDisplayFormat(int v)
        {
            for(DisplayFormat displayFormat: DisplayFormat.values())
            {
                if(displayFormat.GetValue() == v)
                {
                    return displayFormat;
                }
            }
            return null;
        }

        public int GetValue()
        {
            return format;
        }
    }

    /**
     * Values run from 0 to 2; a value of 3 or more has no constant.
     */
    public enum ScrollType
    {
        /** enable scroll vertically */
        VERTICAL(0),
        /** enable scroll horizontally */
        HORIZONTAL(1),
        /** enable scroll vertically and horizontally */
        ALL(2);

        private final int type;

        ScrollType(int type)
        {
            this.type = type;
        }

        static ScrollType GetScrollType(int v)
        {
            for(ScrollType t: ScrollType.values())
            {
                if(t.GetValue() == v)
                {
                    return t;
                }
            }
            return null;
        }

        public int GetValue()
        {
            return type;
        }
    }

    /**
     * Values run from 0 to 2; Count() is 3.
     */
    public enum AIMIDStatus
    {
        /** disable AIM ID and HHP ID strings transmission */
        NONE(0),
        /** transmit both AIM ID and HHP ID strings before scanned data */
        PREFIX(1),
        /** transmit both AIM ID and HHP ID strings after scanned data */
        SUFFIX(2);

        private final int aimIdStatus;

        AIMIDStatus(int v)
        {
            this.aimIdStatus = v;
        }

        static AIMIDStatus GetAIMIDStatus(int v)
        {
            for(AIMIDStatus aim: AIMIDStatus.values())
            {
                if(aim.GetValue() == v)
                {
                    return aim;
                }
            }
            return null;
        }

        static int Count() {return AIMIDStatus.values().length;}

        public int GetValue()
        {
            return aimIdStatus;
        }
    }

    /**
     * Values run from 0 to 4 in declaration order; other ints return null.
     */
    public enum MemoryConfiguration
    {
        MEMORY_0P5M_3P5M(0),
        MEMORY_1M_3M(1),
        MEMORY_2M_2M(2),
        MEMORY_3M_1M(3),
        MEMORY_4M_0M(4);

        private final int memoryConfiguration;

        MemoryConfiguration(int v)
        {
            this.memoryConfiguration = v;
        }

        static MemoryConfiguration GetMemoryConfiguration(int v)
        {
            for(MemoryConfiguration mc: MemoryConfiguration.values())
            {
                if(mc.GetValue() == v)
                {
                    return mc;
                }
            }
            return null;
        }

        public int GetValue()
        {
            return memoryConfiguration;
        }
    }

    /**
     * Lookup by ordinal: FONT8X8 is 0 and FONT32X32 is 7, so reordering changes the numbers.
     */
    public enum FontSize
    {
        FONT8X8,
        FONT10X16,
        FONT16X16,
        FONT16X24,
        FONT16X32,
        FONT24X24,
        FONT24X32,
        FONT32X32;

        static FontSize GetFontSize(int v)
        {
            for(FontSize fontSize: FontSize.values())
            {
                if(fontSize.ordinal() == v)
                {
                    return fontSize;
                }
            }
            return null;
        }
    }

    /**
     * Values are 0 and 1; any other value returns null.
     */
    public enum GPSPowerMode
    {
        /** Normal mode, simple data format */
        NORMAL(0),
        /** Power saving mode, complex position data format */
        SAVE(1);

        private final int mode;

        GPSPowerMode(int v)
        {
            this.mode = v;
        }

        static GPSPowerMode GetGPSPowerMode(int v)
        {
            for(GPSPowerMode gpsPowerMode: GPSPowerMode.values())
            {
                if(gpsPowerMode.GetValue() == v)
                {
                    return gpsPowerMode;
                }
            }
            return null;
        }

        public int GetValue()
        {
            return mode;
        }
    }

    /** Terminator character list that can be assigned at the final of decoded data */
    public enum DataTerminator
    {
        /** disable terminator */
        NONE,
        /** carriage return */
        CR,
        /** line feed */
        LF,
        /** carriage return + line feed */
        CRLF,
        /** tab */
        TAB,
        /** right arrow */
        RIGHT_ARROW,
        /** left arrow */
        LEFT_ARROW,
        /** down arrow */
        DOWN_ARROW,
        /** up arrow */
        UP_ARROW;

        /**
         * Reads the bytes as decimal text, not as a raw number: the bytes of "3" give CRLF, while
         * a single byte of value 3 does not parse and gives null. The bytes are decoded with the
         * platform default charset. A null array throws NullPointerException here, outside the try
         * block.
         */
        static DataTerminator GetDataTerminator(byte[] terminator)
        {
            return GetDataTerminator(new String(terminator));
        }

        /**
         * Any parse failure, including a null, empty, spaced or non-digit string, is caught, has
         * its stack trace printed, and gives null. A signed string such as "+3" parses to 3.
         */
        static DataTerminator GetDataTerminator(String terminator) {
            try
            {
                return GetDataTerminator(Integer.parseInt(terminator));
            }catch(Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Lookup by ordinal: NONE is 0 and UP_ARROW is 8. Negative or larger values return null.
         */
        static DataTerminator GetDataTerminator(int terminator)
        {
            for(DataTerminator dataTerminator: DataTerminator.values())
            {
                if(dataTerminator.ordinal() == terminator)
                {
                    return dataTerminator;
                }
            }
            return null;
        }
    }

    public enum DataFormat
    {
        /** send only barcode data */
        BARCODE_ONLY,
        /** send data wrapped by special packet format */
        PACKET_DATA;

        /**
         * Lookup by ordinal: BARCODE_ONLY is 0 and PACKET_DATA is 1.
         */
        static DataFormat GetDataFormat(int format)
        {
            for(DataFormat dataFormat: DataFormat.values())
            {
                if(dataFormat.ordinal() == format)
                {
                    return dataFormat;
                }
            }
            return null;
        }
    }

    public enum DataProcess
    {
        /** send scanned data to connected app and does not save in internal memory */
        WEDGE_ONLY,
        /** send scanned data to connected app and always save in internal memory */
        WEDGE_STORE_ALWAYS,
        /** save scanned data in internal memory and does not send */
        STORE_ONLY,
        /** save scanned data in internal memory only when the data is sent successfully to connected device */
        STORE_IF_SENT,
        /** save scanned data in internal memory only when the data is not sent to connected device */
        STORE_IF_NOT_SENT;

        /**
         * Public lookup by ordinal: WEDGE_ONLY is 0 and STORE_IF_NOT_SENT is 4.
         */
        public static DataProcess GetDataProcess(int process)
        {
            for(DataProcess dataProcess: DataProcess.values())
            {
                if(dataProcess.ordinal() == process)
                {
                    return dataProcess;
                }
            }
            return null;
        }
    }

    public enum MSRTrack
    {
        TRACK1,
        TRACK2,
        TRACK3
    }

    public enum MSRTrackSeparator
    {
        /** No separator between track data */
        NONE,
        /** Space is used as separator between track data fields */
        SPACE,
        /** Comma is used as separator between track data fields */
        COMMA,
        /** Semicolon is used as separator between track data fields */
        SEMICOLON,
        /** Carriage return is used as separator between track data fields */
        CR,
        /** Linefeed is used as separator between track data fields */
        LF,
        /** CR&LF is used as separator between track data fields */
        CRLF,
        /** Tab is used as separator between track data fields */
        TAB;

        /**
         * Lookup by ordinal: NONE is 0 and TAB is 7.
         */
        static MSRTrackSeparator GetMSRTrackSeparator(int position)
        {
            for(MSRTrackSeparator msrTrackSeparator: MSRTrackSeparator.values())
            {
                if(msrTrackSeparator.ordinal() == position)
                {
                    return msrTrackSeparator;
                }
            }
            return null;
        }
    }

    public enum MSRDataType
    {
        /** send MSR payload data packet */
        PAYLOAD,
        /** send MSR data packet */
        PACKET;

        /**
         * Lookup by ordinal: PAYLOAD is 0 and PACKET is 1.
         */
        static MSRDataType GetMSRDataType(int position)
        {
            for(MSRDataType msrDataType: MSRDataType.values())
            {
                if(msrDataType.ordinal() == position)
                {
                    return msrDataType;
                }
            }
            return null;
        }
    }

    public enum MSRDataEncryption
    {
        /** MSR data is not encrypted */
        NONE,
        /** MSR data is encrypted by AES algorithm */
        AES;

        /**
         * Lookup by ordinal: NONE is 0 and AES is 1.
         */
        static MSRDataEncryption GetMSRDataEncryption(int mode)
        {
            for(MSRDataEncryption msrDataEncryption: MSRDataEncryption.values())
            {
                if(msrDataEncryption.ordinal() == mode)
                {
                    return msrDataEncryption;
                }
            }
            return null;
        }
    }

    public enum MSRCardType
    {
        /** ISO type MSR */
        ISO,
        /** others type MSR which can be read by ABA OF,ABA OFMX or JIS2 */
        OTHER_1,
        /** AAMVA type MSR which can read by AAMVA or BC of AAMVA */
        AAMVA;

        /**
         * Lookup by ordinal: ISO is 0 and AAMVA is 2.
         */
        static MSRCardType GetMSRCardType(int position)
        {
            for(MSRCardType cardType: MSRCardType.values())
            {
                if(cardType.ordinal() == position)
                {
                    return cardType;
                }
            }
            return null;
        }
    }

    public enum RereadDelay
    {
        CONTINUOUS,
        SHORT,
        MEDIUM,
        LONG,
        EXTRA_LONG;

        /**
         * Lookup by ordinal: CONTINUOUS is 0 and EXTRA_LONG is 4.
         */
        static RereadDelay GetRereadDelay(int delay)
        {
            for(RereadDelay rereadDelay: RereadDelay.values())
            {
                if(rereadDelay.ordinal() == delay)
                {
                    return rereadDelay;
                }
            }
            return null;
        }
    }

    /**
     * Type codes 0x70 to 0x7D follow declaration order one apart, with UNDEFINED (0x00) last. The
     * ordinal is not the type code: NDEF_TYPE1 has ordinal 0 but type 0x70. Each stored name
     * equals its constant name.
     */
    public enum NFCTag
    {
        /** type 1 tag which can support NDEF */
        NDEF_TYPE1(0x70, "NDEF_TYPE1"),
        /** type 2 tag which can support NDEF */
        NDEF_TYPE2(0x71, "NDEF_TYPE2"),
        /** only support barcode label used in NFC terminal */
        RFID(0x72, "RFID"),
        /** french transportation tag used in smart card */
        CALYPSO(0x73, "CALYPSO"),
        /** 4K memory Mifare card */
        MIFARE_4K(0x74, "MIFARE_4K"),
        /** type A tag */
        TYPE_A(0x75, "TYPE_A"),
        /** type B tag */
        TYPE_B(0x76, "TYPE_B"),
        /** used in Japanese transportation tag */
        FELICA(0x77, "FELICA"),
        /** cannot be NDEF compliant */
        JEWEL(0x78, "JEWEL"),
        /** 1K memory Mifare card */
        MIFARE_1K(0x79, "MIFARE_1K"),
        /** Mifare card that is protected NFC data change by special operation */
        MIFARE_UL_C(0x7A, "MIFARE_UL_C"),
        /** unprotected Mifare UL card */
        MIFARE_UL(0x7B, "MIFARE_UL"),
        /** tag which can contain 4kB memory protected by DESFire password */
        MIFARE_DESFIRE(0x7C, "MIFARE_DESFIRE"),
        /** ISO 15693 tag, support VICINITY */
        ISO15693(0x7D, "ISO15693"),
        /** undetermined type */
        UNDEFINED(0x00, "UNDEFINED");

        private final int type;
        private final String name;

        NFCTag(int type, String name)
        {
            this.type = type;
            this.name = name;
        }

        public int GetTypeValue()
        {
            return type;
        }

        public String GetName()
        {
            return name;
        }
    }

    /**
     * Barcode scanner-symbology list<br>
     * Familiarize with concept of symbology, to properly apply to your app<br>
    * */
    public enum Symbology
    {
        /** UPCE symbology, Type: 6 Digits (for UPC-E0), Min/Max Length: 7-8 digits */
        UPCE(-1, 3, "UPCE", 0x01),
        /** code 35 symbology, Type: 8 Digits with check digits, Min/Max Length: 10-18 digits */
        CODE35(-1, 11, "Code 35", 0x01),
        /** Non-numeric EAN codes not in supported character set, Type: Alphanumeric, Min/Max Length: Varies */
        BOOKLANDEAN(-1, 12, "BooklandEAN", 0x01),
        /** EAN addendum codes, Type: Requires 2 or 5 Digit E13 barcode, Min/Max Length: 2 or 5 digits */
        EAN13WADDON(-1, 13, "EAN13wAddon", 0x01),
        /** EAN addendum codes, Type: Requires 2 or 5 Digit E8 barcode, Min/Max Length: 2 or 5 digits */
        EAN8WADDON(-1, 14, "EAN8wAddon", 0x01),
        /** UPCA addendum codes, Type: Requires 2 or 5 Digit UPC-A barcode, Min/Max Length: 2 or 5 digits */
        UPCAWADDON(-1, 15, "UPCAwAddon", 0x01),
        /** UPC-E addendum codes, Type: Requires 2 or 5 Digit UPC-E barcode, Min/Max Length: 2 or 5 digits */
        UPCEWADDON(-1, 16, "UPCEwAddon", 0x01),
        /** formerly UCC/EAN-128, Type: Alphanumeric separated by Application Identifiers (AI), Min/Max Length: Varies */
        GS1128(-1, 9, "GS1-128", 0x01),
        /** interleaved 2 of 5 14 digits, Type: 14 Numeric, Min/Max Length: 14 digits */
        ITF14(-1, 5, "ITF 14", 0x01),
        /** also know as Rationalized Codabar, Type: At least 2, up to 69 numeric, Min/Max Length: at least 2 characters, up to 69 characters */
        CODABAR(0, 8, "Codabar", 0x01),
        /**
         * CODE11 has a bitC but no bitL, so it appears only in the bitC list.
         */
        CODE11(1, -1, "Code 11", 0x01),
        /** a encoding of CODE 32 (8 digits), Type: Alphanumeric, Min/Max Length: 8 digits */
        CODE32(2, -1, "Code 32", 0x01),
        /** Type: Alphanumeric, Min/Max Length: 1-80 characters */
        CODE39(3, 4, "Code 39", 0x01),
        /** Type: Alpha code set encodes: A-Z, -, ., Space, $, / , +, %, Numeric code set encodes: 0-9, Control code set encodes: CTRL[A-Z], ESC, FS, GS, RS, US, Min/Max Length: 6-255 (including codes to start /stop and identify the symbol type) characters */
        CODE93(4, 10, "Code 93", 0x01),
        /** Type: Alphanumeric, Min/Max Length: 1-48 characters */
        CODE128(5, 6, "Code 128", 0x01),
        /** Type: 8 Digits, Min/Max Length: 8 digits */
        EAN8(6, 1, "EAN-8", 0x01),
        /** Type: 13 Digits, Min/Max Length: 13 digits */
        EAN13(7, 0, "EAN-13", 0x01),
        /** up to 56 digits, Type: Any digit, Min/Max Length: 2-56 digits */
        GS1_COMPOSIT(8, -1, "GS1 Composit", 0x01),
        /** Encodes pairs of digits only, so requires an even number of digits, Type: Any digit, Min/Max Length: 6 digits */
        I2OF5(9, 7, "I2of5", 0x01),
        /** most common form is: start bar/space + 2 5 7, Type: Any digit, Min/Max Length: varies depending on configuration */
        MATRIX2OF5(10, -1, "Matrix 2of5", 0x01),
        /** Typically 11 digits + 1 algo digit, Type: 0-9, Min/Max Length: 6-14 */
        MSI(11, -1, "MSI", 0x01),
        /** Anything but start bar + stop bar, Type: anything other than Start-Bar + Stop-Bar, Min/Max Length: Up to 10 chars of data depending on demand */
        PLESSEY_CODE(12, -1, "Plessey", 0x01),
        /** demand base/maximum, depending on bar width, Type: numeric 0-9, Min/Max Length: 6-10 digits */
        POSICODE(13, -1, "PosiCode", 0x01),
        /** Type: Alphanumeric, Min/Max Length: varies */
        GS1_OMNI(14, 17, "GS1 Omni", 0x01),
        /** Roughly equivalent to UPC E barcode, Type: 13 digits starting with a 1, Min/Max Length: 14 digits */
        GS1_LIMITED(15, 18, "GS1 Limited", 0x01),
        /** Type: AI encodable, Min/Max Length: 1-74 numeric, or 1-41 alphanumeric */
        GS1_EXPANDED(16, 19, "GS1 Expanded", 0x01),
        /** Type: 5 digits no checksum. version 2 & 3 may include checksum and max length 14 digits, Min/Max Length: V1 5 digits no checksum. V2 & V3 may include checksum and max length 14 digits */
        S2OF5IND(17, -1, "S2of5 Ind", 0x01),
        /** same as S 2 of 5 industrial. Commonly used for airline ticketing., Type: Any digit, Min/Max Length: Any number */
        S2OF5IATA(18, -1, "S20f5 IATA", 0x01),
        /** Type: Alphanumeric, Min/Max Length: 2-41 after processing, not including start/stop */
        TLC39(19, -1, "TLC39", 0x01),
        /** Very seldom used, Type: anything other than Start-Bar + Stop-Bar, Min/Max Length: up to 75 chars */
        TELEPEN(20, -1, "Telepen", 0x01),
        /** Type: 6 digit (most common), Min/Max Length: 6 digit */
        TRIOPTIC(21, -1, "Trioptic", 0x01),
        /** Type: 11 Digits, Min/Max Length: 11 digits */
        UPCA(22, 2, "UPCA", 0x01),
        /** same as UPC-E without first 0, Type: 6 Digits (for UPC-E0), Min/Max Length: 6 digits */
        UPCE0(23, -1, "UPCE0", 0x01),
        /** same as UPC-E without first 1, Type: 6 Digits (for UPC-E1), Min/Max Length: 6 digits */
        UPCE1(24, -1, "UPCE1", 0x01),
        /** Can encode all 8-bit ASCII characters over a range of sizes, Type: Any character, Min/Max Length: 1-3700 characters */
        AZTEC_CODE(32, -1, "Aztec Code", 0x02),
        /** Designed for fast scanning ultra-compact codes, Type: 0-9 A-Z, Min/Max Length: 1-21 characters */
        AZTEC_RUNES(33, -1, "Aztec Runes", 0x02),
        /** translates extended ASCII character set within binary data., Type: any ASCII character w/o substitution, Min/Max Length: 1-1100 characters */
        CODABLOCK_F(34, -1, "Codablock F", 0x02),
        /** Type: Alphanumeric, Min/Max Length: 1-77 characters */
        CODE16K(35, -1, "Code 16K", 0x02),
        /** a variable size up to 49 rows, Type: Alphanumeric, Min/Max Length: 1-49 characters */
        CODE49(36, -1, "Code 49", 0x02),
        /** ECC 200 Data Matrix, Type: 8 bit data - Associated with 8/8 ASCII code page, Min/Max Length: 1-3116 bytes */
        DATA_MATRIX(37, -1, "Data Matrix", 0x02),
        /** maximum 93 characters, Type: 8 bit data - Associated with 8/8 ASCII code page, Min/Max Length: 1-93 bytes */
        MAXICODE(38, -1, "Maxi Code", 0x02),
        /** Type: any ASCII character w/o substitution, Min/Max Length: 1-366 characters */
        MICROPDF417(39, -1, "MicroPDF417", 0x02),
        /** Type: any ASCII character w/o substitution, Min/Max Length: 1-2700 characters (alphanumeric), 1-1850 characters (binary), 1-1108 characters (numeric) */
        PDF417(40, -1, "PDF417", 0x02),
        /** encodes binary alphanumeric and Kanji/Kana characters up to 7089 numerics, Type: 8 bit data, Min/Max Length: 7089 numeric, 4296 alphanumeric, up to 1852 8-bit bytes, or up to 1817 Kanji characters */
        QR_CODE(41, -1, "QR Code", 0x02),
        /** Type: numeric, alpha and special characters including Chinese characters using GB18030, GBK and Unicode, Min/Max Length: maximum 7829 digits, up to 1,778 8-bit bytes, or up to 3,432 Chinese characters */
        HANXIN(42, -1, "HanXin Code", 0x02),
        /** Performs variable size checksum on message, Type: 5/9 digits, Min/Max Length: Any number of digits */
        POSTNET(44, -1, "Postnet", 0x03),
        /** adds checksum to Postnet data and re-encodes with shortened (extended) bars/level, Type: 5/9 digits, Min/Max Length: Any number of digits */
        PLANET_CODE(45, -1, "Planet Code", 0x03),
        /** encodes a 4-state code (i.e. asc and desc bars) Type: Any character, Min/Max Length: 1-23 or 15 characters, dependent upon type of Royal Mail 4-State encoding used */
        BRITISH_POST(46, -1, "UK Post", 0x03),
        /** alpha/num/# - contains maple leaf 14-90 chars (set by Canada Post) 5/9/11 digit zip code*, Type: alpha/numeric/#, Min/Max Length: contains maple leaf 14-90 chars (set by Canada Post) 5/9/11 digit zip code */
        CANADIAN_POST(47, -1, "Canada Post", 0x03),
        /** Type: alpha/numeric/space, Min/Max Length: 4 chars (set by KIX code) */
        KIX_POST(48, -1, "KIX Post", 0x03),
        /** maximum data capacity is 16 digits after the detection marker class format, Type: numeric, Min/Max Length: 8, 13, 18, 26, 30 characters */
        AUSTRALIAN_POST(49, -1, "Aus Post", 0x03),
        /** Address: 3 English: 7XXXYYYY (X=zip code Y=addr) Kana: ~10 digits Kanji: ~32 chars, Type: numeric, Min/Max Length: Kanji, Kana, numeric (dependent on mode) 3+7+1 chars plus block data in real life max  is around 15 English: 7XXXYYYY (X=zip code Y=addr) Kana: ~10 digits Kanji: ~32 chars */
        JAPANESE_POST(50, -1, "Japan Post", 0x03),
        /** 7 digit includes check digit, Type: 7 numeric include 1 check digit, Min/Max Length: 14 digits */
        CHINA_POST(51, -1, "China Post", 0x04),
        /** Usually 4-6 digits before and after '-' not including '-', Type: 5 digits before and 6 digits after '-', not including '-', Min/Max Length: 2-15 */
        KOREA_POST(52, -1, "Korea Post", 0x04),
        /**
         * OCR_OFF and MRZ share bitC 56. A lookup by bitC returns OCR_OFF, because it is declared
         * first.
         */
        OCR_OFF(56, -1, "OCR Off", 0x05),
        /** Type: unknown */
        OCR_A(57, -1, "OCR A", 0x05),
        /** Type: unknown, Min/Max Length: unknown */
        OCR_B(58, -1, "OCR B", 0x05),
        /** Type: unknown, Min/Max Length: unknown */
        OCR_US_CURRENCY(59, -1, "OCR USC", 0x05),
        /** Type: unknown, Min/Max Length: unknown */
        OCR_MICR_E13B(60, -1, "OCR MICR", 0x05),
        /** Type: unknown, Min/Max Length: unknown */
        OCR_SEMI_FONT(61, -1, "OCR SEMI", 0x05),
        /**
         * Entries with both bitC and bitL set to -1 get a mask of 0 and are left out of both
         * GetAll lists.
         */
        UNDEFINED(-1, -1, "UNDEFINED", 0x06),
        /** will encompass OCR Off, OCR A, OCR B, US Currency, MICR and SEMI FONT, Type: alphabet, Min/Max Length: unknown */
        OCR(-1, -1, "OCR", 0x06),
        /** Type: N/A not used by scanner, Min/Max Length: N/A not used by scanner */
        VERICODE(-1, -1, "VeriCode", 0x06),
        /** formerly known as RSS, Series: RSS-14, RSS Limited, RSS Expanded, Types: GS1 DataBar Omnidirectional, GS1 DataBar Truncated, GS1 DataBar Stacked, GS1 DataBar Stacked Omnidirectional, and GS1 DataBar Limited., Min/Max Char Length: 14 digits, 14 digits, 2-74 numeric or up to 41 alphanumeric, 2-96 numeric or up to 77 alphanumeric, 2-74 numeric or up to 41 alphanumeric, 2-74 numeric or up to 41 alphanumeric, 14 digits */
        GS1_DATABAR(-1, -1, "GS1 Databar", 0x06),
        NO_READ(-1, -1, "No Read", 0x06),
        /** Type: alpha, numeric, Min/Max Length: processed data varies */
        DRIVER_LICENSE(-1, -1, "Driver License", 0x06),
        /** Type: Alphanumeric, Min/Max Length: varies */
        GS1_DATA_MATRIX(-1, -1, "GS1 Data Matrix", 0x06),
        /** Type: Alphanumeric, Min/Max Length: Varies */
        MRZ(56, -1, "MRZ", 0x07),
        /** Type: Alphanumeric, Min/Max Length: Approximately 5-16 digits/characters, based on social code type Note: Only a single social read mode is supported per decode */
        SOCIAL(-1, -1, "Social", 0x06);


        /**
         * bitC and bitL are bit positions in two separate tables, with -1 meaning no bit in that
         * table. In bitC, type-1 entries use positions 0 to 24 of one 32-bit word. All other
         * entries with a bitC use 32 to 61, which map into a second word by subtracting 32.
         */
        private final int bitC;
        private final int bitL;
        private final String name;
        private final int type;
        // Type 1 is applied for Symbology features
        // Type 2 is applied for 2D symbology features
        // Type 3 is applied for Postal features
        // Type 4 is applied for Postal China/Korea features
        // Type 5 is applied for OCR features
        // Type 6 is applied for special features that named as Only_XXX
        // Type 7 is applied for OCR MRZ features

        Symbology(int bitC, int bitL, String name, int type)
        {
            this.bitC = bitC;
            this.bitL = bitL;
            this.name = name;
            this.type = type;
        }

        /**
         * First match in declaration order. GetSymbologyBitC(-1) returns UPCE, the first entry
         * without a bitC, and 56 returns OCR_OFF rather than MRZ.
         */
        static Symbology GetSymbologyBitC(int bitC)
        {
            for(Symbology symbology: Symbology.values())
            {
                if(symbology.GetBitC() == bitC)
                {
                    return symbology;
                }
            }
            return null;
        }

        /**
         * First match in declaration order; GetSymbologyBitL(-1) returns CODE11, the first entry
         * without a bitL.
         */
        static Symbology GetSymbologyBitL(int bitL)
        {
            for(Symbology symbology: Symbology.values())
            {
                if(symbology.GetBitL() == bitL)
                {
                    return symbology;
                }
            }
            return null;
        }

        /**
         * Compares against the display name, ignoring case. "code 128" finds CODE128, but
         * "CODE128" finds nothing, because the display name has a space. A null name matches
         * nothing and gives null.
         */
        static Symbology GetSymbology(String name)
        {
            for(Symbology symbology: Symbology.values())
            {
                if(symbology.GetName().equalsIgnoreCase(name))
                {
                    return symbology;
                }
            }
            return null;
        }

        /**
         * Kept in declaration order and not sorted, so entries from the two bitC words are
         * interleaved as declared.
         */
        static ArrayList<Symbology> GetAllSymbologiesBitC()
        {
            ArrayList<Symbology> symbologies = new ArrayList<>();
            for(Symbology symbology: Symbology.values())
            {
                if(symbology.GetBitC() != -1)
                {
                    symbologies.add(symbology);
                }
            }
            return symbologies;
        }

        /**
         * Sorted ascending by bitL, so EAN13 (0), EAN8 (1), UPCA (2) and UPCE (3) come first, even
         * though UPCE is declared first. Each bitL from 0 to 19 is used exactly once, so the
         * result has 20 entries in a fully determined order.
         */
        static ArrayList<Symbology> GetAllSymbologiesBitL()
        {
            ArrayList<Symbology> symbologies = new ArrayList<>();
            for(Symbology symbology: Symbology.values())
            {
                if(symbology.GetBitL() != -1)
                {
                    symbologies.add(symbology);
                }
            }

            Collections.sort(symbologies, new Comparator<Symbology>() {
                @Override
                public int compare(Symbology first, Symbology second) {
                    return Integer.compare(first.GetBitL(), second.GetBitL());
                }
            });
            return symbologies;
        }

        /**
         * Counts every constant, including those with no bit in either table.
         */
        static int Count() {return Symbology.values().length; }
        int GetBitC()
        {
            return bitC;
        }

        int GetBitL()
        {
            return bitL;
        }

        /**
         * bitC takes precedence when both are set: CODE39 (3, 4) gives 1 << 3 = 8, not 1 << 4.
         * Type 1 uses bitC directly; for example, UPCA at 22 gives 0x400000. Other types subtract
         * 32: AZTEC_CODE at 32 gives 1 and MRZ at 56 gives 1 << 24. The mask alone cannot tell
         * CODABAR (bitC 0) from AZTEC_CODE (bitC 32); both give 1. A mask of 0 is returned when
         * both bits are -1.
         */
        int GetMask() {
            int mask = 0;
            if (this.bitC > -1) {
                // The word is chosen by type, not by bitC range. The two agree because every
                // type-1 entry with a bitC is below 32 and every other entry with a bitC is 32 or
                // more.
                mask = (type == 1)? 1 << bitC : 1 << (bitC - 32);
            } else if (this.bitL > -1) {
                // bitL reaches at most 19 here, so this mask is at most 1 << 19 = 0x80000.
                mask = 1 << this.bitL;
            }
            return mask;
        }

        public String GetName()
        {
            return name;
        }

        int GetType() {return type;}
    }

    /**
     * Barcode scanner option list<br>
    * */
    public enum BarcodeOption
    {
        /** Bit 0, Options for Codabar symbology, Codebar will be read without start/stop characters */
        CODABAR_NO_START_STOP_CHARS(-1, 0, 1),
        /** Bit 4, Options for Postal(all) symbologies, element sequence reversed, For all Postal codes */
        REVERSE_DIRECTION(-1, 4, 1),
        /** Bit 28, Options for UPC_E symbology, convert UPC_E(s)to UPC_A when transmitting, convert UPC-E0 and UPC-E1 to UPC-A format before transmitting */
        UPCE_AS_UPCA(28, 9, 1),
        /** Bit 26, Options for EAN-8 symbology, Convert EAN-8 to EAN-13 when transmitting */
        EAN8_AS_EAN13(26, 10, 1),
        /** Bit 25, Options for UPC_E symbology, Convert UPC-E(s) to EAN-13 when transmitting */
        UPCE_AS_EAN13(25, 11, 1),
        /** Options for All symbologies, Return check digit */
        RETURN_CHECK_DIGIT(-1, 12, 1),
        /** Options for All 1D syms, Verify check digits where applicable */
        VERIFY_CHECK_DIGIT(-1, 13, 1),
        /** Options for All 1D symbologies, Wide scan angle */
        WIDE_SCAN_ANGLE(-1, 14, 1),
        /** Options for All 1D symbologies, low moisture */
        HIGH_FILTER_MODE(-1, 15, 1),
        /** Bit 27, Options for UPC_A symbology, Convert UPC-A to EAN-13 when transmitting */
        UPCA_AS_EAN13(27, 19, 1),
        /** Options for Code I 20f5 symbol, Verify check digits */
        I2OF5_VERIFY_CHECK_DIGIT(-1, 22, 1),
        /** Options for Code 39 symbology, Verify check digit where applicable */
        CODE39_VERIFY_CHECK_DIGIT(-1, 23, 1),
        /** Options for I 20f5 symbology, Return check digit */
        I2OF5_RETURN_CHECK_DIGIT(-1, 26, 1),
        /** Options for Code 39 symbologies, Return check digits */
        CODE39_RETURN_CHECK_DIGIT(-1, 27, 1),
        /** Bit 28, Options for UPC-E symbology, Return check digit */
        UPCE_RETURN_CHECK_DIGIT(-1, 28, 1),
        /** Options for UPC-A symbology, Return check digit */
        UPCA_RETURN_CHECK_DIGIT(-1, 29, 1),
        /** Options for EAN8 symbology, Return check digit */
        EAN8_RETURN_CHECK_DIGIT(-1, 30, 1),
        /** Options for EAN13 symbology,  Return check digit */
        EAN13_RETURN_CHECK_DIGIT(-1, 31, 1),
        /** Options for Codabar symbology, Transmit start/stop digits, Codebar will be read with start/stop characters */
        CODABAR_TRANSMIT_START_STOP(0, -1, 1),
        /** Options for Codabar symbology, check digit verify and not transmit */
        CODABAR_CHECK_DIGIT_VERIFY_NO_TRANSMIT(1, -1, 3),
        /** Options for Codabar symbology, check digit verify and transmit */
        CODABAR_CHECK_DIGIT_VERIFY_TRANSMIT(2, -1, 3),
        /** Options for CodaBar symbology, Codes will be read using CodaBar concatenated formatting standards, Enable or disable Codabar concatenated format  */
        CODABAR_CONCATENATION_ON(3, -1, 4),
        /** Options for CodaBar symbology, Only Codes using CodaBar concatenated formatting standards will be read, Enable or disable Codabar concatenated format */
        CODABAR_CONCATENATION_REQUIRE(4, -1, 4),
        /** Options for Code 39 symbology, Transmit start/stop digits */
        CODE39_TRANSMIT_START_STOP(8, -1, 1),
        /** Options for Code 39 symbology, Check digit verify and not transmit */
        CODE39_CHECK_DIGIT_VERIFY_NO_TRANSMIT(9, -1, 5),
        /** Options for Code 39 symbology, Check digit verify and transmit */
        CODE39_CHECK_DIGIT_VERIFY_TRANSMIT(10, -1, 5),
        /** Options for Code39 symbology, No support for append. To form a single message from multiple symbols, configuring this parameter enables this feature, Append mode on(concatenation) */
        CODE39_APPEND_ON(11, -1, 1),
        /** Options for Code39 symbology, No support for full ASCII. Enables the use of a code 32 pharmaceutical check digit in conjunction with Code 32 symbologies, Full ASCII mode on */
        CODE39_FULL_ASCII_ON(12, -1, 1),
        /** Options for Code I20f5 symbology, Check digit verify and not transmit */
        I2OF5_CHECK_DIGIT_VERIFY_NO_TRANSMIT(16, -1, 6),
        /** Options for Code I20f5 symbology, Check digit verify and transmit */
        I2OF5_CHECK_DIGIT_VERIFY_TRANSMIT(17, -1, 6),
        /** Options for code 11 symbology, Check digit verify */
        CODE11_CHECK_DIGIT(20, -1, 1),
        /** Options for All 1D syms, Code 128 ISBT concatenation mode on */
        CODE128_ISBT_CONCATENATION_ON(21, -1, 1),
        /** Options for Telepen symbology, Option to output like AIM-128 and prepends code ID */
        TELEPEN_AIM_OUTPUT_AIM(22, -1, 1),
        /** Options for Posicode symbology, Check digit A required */
        POSI_CODE_AB_LIMITED_A_ON(30, -1, 7),
        /** Options for Posicode symbology, Check digit B required */
        POSI_CODE_AB_LIMITED_B_ON(31, -1, 7),
        /** Options for UPC-A symbology, Check digit verify and not transmit */
        UPCA_CHECK_DIGIT_VERIFY(32, -1, 2),
        /** Options for UPC-A symbology, UPC-A Transmit number system character */
        UPCA_NUMBER_SYSTEM_ON(33, -1, 2),
        /** Options for UPC-A symbology, 2-digit addenda len required */
        UPCA_2DIGIT_ADDENDA_ON(34, -1, 2),
        /** Options for UPC-A symbology, 5-digit addenda len required */
        UPCA_5DIGIT_ADDENDA_ON(35, -1, 2),
        /** Options for UPC-A and UPC-E symbology, Sensor will wait for at least one addendum digit before reporting data */
        UPCA_ADDENDA_REQUIRED(36, -1, 2),
        /** Options for UPC-A and UPC-E symbology, Sensor will wait for a <FNC1> character before a 2 or 5 digit addendum before reporting data */
        UPCA_ADDENDA_SEPARATOR_ON(37, -1, 2),
        /** Options for UPC-A symbology, UPC-A supports Coupon extended code */
        UPCA_EXTENDED_COUPON_CODE_ON(38, -1, 2),
        /** Options for UPC-E symbology, Expand U UPC-E code to UPC-A form */
        UPCE_EXPAND_ON(39, -1, 2),
        /** Options for UPC-E symbology, Sensor will wait for at least one addendum digit before reporting data */
        UPCE_ADDENDA_REQUIRED(40, -1, 2),
        /** Options for UPC-E symbology, Sensor will wait for a <FNC1> character before a 2 or 5 digit addendum before reporting data */
        UPCE_ADDENDA_SEPARATOR_ON(41, -1, 2),
        /** Options for UPC-E symbology, Transmit check digit character */
        UPCE_CHECK_DIGIT_ON(42, -1, 2),
        /** Options for UPC-E symbology, Transmit number system character */
        UPCE_NUMBER_SYSTEM_ON(43, -1, 2),
        /** Options for UPC-E symbology, 2-digit addenda len required */
        UPCE_2DIGIT_ADDENDA_ON(44, -1, 2),
        /** Options for UPC-E symbology, 5-digit addenda len required */
        UPCE_5DIGIT_ADDENDA_ON(45, -1, 2),
        /** Options for EAN13 symbology, Check digit verify and not transmit */
        EAN13_CHECK_DIGIT_VERIFY(46, -1, 2),
        /** Options for EAN13 symbology, 2-digit addenda len required */
        EAN13_2DIGIT_ADDENDA_ON(47, -1, 2),
        /** Options for EAN13 symbology, 5-digit addenda len required */
        EAN13_5DIGIT_ADDENDA_ON(48, -1, 2),
        /** Options for EAN13 symbology, Sensor will wait for at least one addendum digit before reporting data */
        EAN13_ADDENDA_REQUIRED(49, -1, 2),
        /** Options for EAN13 symbology, Sensor will wait for a <FNC1> character before a 2 or 5 digit addendum before reporting data */
        EAN13_ADDENDA_SEPARATOR_ON(50, -1, 2),
        /** Options for EAN13 symbology, Convert 978 or 979 to ISBN 10 format when supplementals are used */
        EAN13_ISBN_TRANSLATOR_ON(51, -1, 2),
        /** Options for Postnet symbology, Transmit check digit */
        POSTNET_CHECK_DIGIT_TRANSMIT(52, -1, 2),
        /** Options for Planet code, Transmit check digit */
        PLANETCODE_CHECK_DIGIT_TRANSMIT(53, -1, 2),
        /** Options for EAN8 symbology, Check digit verify and not transmit */
        EAN8_VERIFY_CHECK_DIGIT(54, -1, 2),
        /** Options for EAN8 symbology, 2-digit addenda len required */
        EAN8_2DIGIT_ADDENDA_ON(55, -1, 2),
        /** Options for EAN8 symbology, 5-digit addenda len required */
        EAN8_5DIGIT_ADDENDA_ON(56, -1, 2),
        /** Options for EAN8, EAN13 symbology, Sensor will wait for at least one addendum digit before reporting data */
        EAN8_ADDENDA_REQUIRED(57, -1, 2),
        /** Options for EAN8, EAN13 symbology, Sensor will wait for a <FNC1> character before a 2 or 5 digit addendum before reporting data */
        EAN8_ADDENDA_SEPARATOR_ON(58, -1, 2),
        /** Options for MSI symbology, VERIFY/TRANSMIT MSI check character */
        MSI_VERIFY_CHECK_CHARACTER_TRANSMIT(59, -1, 2),
        /** Options for MSI symbology, MSI VERSION ON */
        MSI_VERSION_ON(-1, -1, 2),
        /** Options for MSI symbology, MSI 128 bc EMULATION ON */
        MSI_128_EMULATION(-1, -1, 2),
        /** Options for MSI symbology, MSI RSS EMULATION ON  */
        MSI_RSS_EMULATION(-1, -1, 2),
        /** Options for GS1-128, GS1 VERSION ON */
        GS1_VERSION_ON(60, -1, 2),
        /** Options for GS1-128, ENABLE/DISABLE GS1 128 EMULATION */
        GS1_128_EMULATION(61, -1, 8),
        /** Options for GS1-128, ENABLE GS1 RSS EMULATION  */
        GS1_RSS_EMULATION(62, -1, 8);

        /**
         * bitC positions 0 to 62 span two 32-bit words, while bitL positions 0 to 31 fill one
         * word. Within each table every position is used at most once, so a lookup by a
         * non-negative position has at most one match.
         */
        private final int bitC;
        private final int bitL;
        private final int type;
        BarcodeOption(int bitC, int bitL, int type)
        {
            this.bitC = bitC;
            this.bitL = bitL;
            this.type = type;
        }

        /**
         * First match in declaration order; GetBarcodeOptionBitC(-1) returns
         * CODABAR_NO_START_STOP_CHARS, the first entry without a bitC.
         */
        static BarcodeOption GetBarcodeOptionBitC(int position)
        {
            for(BarcodeOption barcodeOption: BarcodeOption.values())
            {
                if(barcodeOption.GetBitC() == position)
                {
                    return barcodeOption;
                }
            }
            return null;
        }

        /**
         * First match in declaration order; GetBarcodeOptionBitL(-1) returns
         * CODABAR_TRANSMIT_START_STOP, the first entry without a bitL.
         */
        static BarcodeOption GetBarcodeOptionBitL(int position)
        {
            for(BarcodeOption barcodeOption: BarcodeOption.values())
            {
                if(barcodeOption.GetBitL() == position)
                {
                    return barcodeOption;
                }
            }
            return null;
        }

        /**
         * Counts every constant, including MSI_VERSION_ON, MSI_128_EMULATION and
         * MSI_RSS_EMULATION, which have no bit in either table.
         */
        static int Count() {return BarcodeOption.values().length;}

        /**
         * Declaration order, with no sorting.
         */
        static ArrayList<BarcodeOption> GetAllBarcodeOptionsBitC()
        {
            ArrayList<BarcodeOption> barcodeOptions = new ArrayList<>();
            for(BarcodeOption barcodeOption: BarcodeOption.values())
            {
                if(barcodeOption.GetBitC() != -1)
                {
                    barcodeOptions.add(barcodeOption);
                }
            }
            return barcodeOptions;
        }

        /**
         * Declaration order; unlike GetAllSymbologiesBitL, this list is not sorted by bit.
         */
        static ArrayList<BarcodeOption> GetAllBarcodeOptionsBitL()
        {
            ArrayList<BarcodeOption> barcodeOptions = new ArrayList<>();
            for(BarcodeOption barcodeOption: BarcodeOption.values())
            {
                if(barcodeOption.GetBitL() != -1)
                {
                    barcodeOptions.add(barcodeOption);
                }
            }
            return barcodeOptions;
        }

        int GetBitC()
        {
            return bitC;
        }

        int GetBitL()
        {
            return bitL;
        }

        /**
         * The word is chosen by bitC < 32, not by type. CODABAR_TRANSMIT_START_STOP (0) and
         * UPCA_CHECK_DIGIT_VERIFY (32) both give 1, and GS1_RSS_EMULATION (62) gives 1 << 30. bitC
         * takes precedence over bitL: UPCE_AS_UPCA (28, 9) gives 1 << 28.
         */
        int GetMask()
        {
            int mask = 0;
            if(this.bitC > -1)
            {
                mask = (this.bitC < 32)? 1 << bitC : 1 << (bitC - 32);
            }else if(this.bitL > -1)
            {
                // bitL 31 (EAN13_RETURN_CHECK_DIGIT) gives 1 << 31 = 0x80000000, which is negative
                // as a signed int, so a test such as mask > 0 misses it.
                mask = 1 << this.bitL;
            }
            return mask;
        }

        int GetType() {return type;}
    }

    /**
     * Type of received data<br>
    * */
    public enum DataType
    {
        /** data type is unkown */
        UNKNOWN,
        /** data type is barcode */
        BARCODE,
        /** data type is MSR */
        MSR,
        /** data type is NFC */
        NFC,
        /** data type is GPS */
        GPS,
        /** data type is key event */
        KEY_EVENT,
        /** data type is UHF list */
        UHF_LIST,
        /** data type is POS magnetic data */
        POS_MSR,
        /** data type is POS pinblock */
        POS_PINBLOCK,
        /** data type is POS EMV data */
        POS_EMV
    }

    public enum AppDataType
    {
        UNKNOWN,
        COMPLIANT,
        NONCOMPLIANT
    }

    /** Data delimiter list that can be assigned between decoded data in multile scan mode */
    public enum DataDelimiter
    {
        NONE,
        TAB,
        SPACE,
        COMMA,
        SEMICOLON;

        /**
         * Lookup by ordinal: NONE is 0 and SEMICOLON is 4.
         */
        static DataDelimiter GetDataDelimiter(int position)
        {
            for(DataDelimiter dataDelimiter: DataDelimiter.values())
            {
                if(dataDelimiter.ordinal() == position)
                {
                    return dataDelimiter;
                }
            }
            return null;
        }
    }

    /** Record delimiter list that can be assigned between decoded data list in multile scan mode */
    public enum RecordDelimiter
    {
        /** disable record delimiter */
        NONE,
        /** line feed */
        LF,
        /** carriage return */
        CR,
        /** tab */
        TAB,
        /** carriage return + line feed */
        CRnLF;

        /**
         * Lookup by ordinal: NONE is 0 and CRnLF is 4.
         */
        static RecordDelimiter GetRecordDelimiter(int position)
        {
            for(RecordDelimiter recordDelimiter: RecordDelimiter.values())
            {
                if(recordDelimiter.ordinal() == position)
                {
                    return recordDelimiter;
                }
            }
            return null;
        }
    }

    public enum ButtonLockType
    {
        SCAN_BUTTON_ONLY,
        UP_DOWN_SCAN,
        ALL_BUTTONS
    }

    public enum WiFiProtocol
    {
        UDP,
        TCP,
        HTTP_GET,
        HTTP_POST
    }
    public enum ConnectionMode
    {
        NONE,
        BLUETOOTH_CLASSIC,
        BLUETOOTH_SMART,
        EZVSP,
        USB_HOST,
        SOFTWARE_DECODER
    }

    public enum KDCConnectionMode
    {
        /** Bluetooth connection */
        BLUETOOTH(1),
        /** OTG connection */
        OTG(2);

        /**
         * Values start at 1, so 0 maps to no mode.
         */
        private final int value;

        KDCConnectionMode(int v) {
            value = v;
        }

        /**
         * Has no break, so it keeps scanning and returns the last match. With unique values this
         * equals the first match, and unknown values give null.
         */
        static KDCConnectionMode getMode(int v) {
            KDCConnectionMode ret = null;
            for (KDCConnectionMode method : KDCConnectionMode.values()) {
                if (v == method.getValue()) {
                    ret = method;
                }
            }
            return ret;
        }

        int getValue()
        {
            return value;
        }
    }

    /**
     * Values run from 40 to 90 in steps of 10; getThreshold(45) returns null.
     */
    public enum ChargingThreshold
    {
        THRESHOLD_40(40),
        THRESHOLD_50(50),
        THRESHOLD_60(60),
        THRESHOLD_70(70),
        THRESHOLD_80(80),
        THRESHOLD_90(90);

        private final int value;

        ChargingThreshold(int v)
        {
            value = v;
        }

        static ChargingThreshold getThreshold(int v)
        {
            ChargingThreshold ret = null;
            for (ChargingThreshold threshold : ChargingThreshold.values())
            {
                if (v == threshold.GetValue())
                {
                    ret = threshold;
                }
            }
            return ret;
        }

        public int GetValue()
        {
            return value;
        }
    }

    /**
     * Values are minutes, and DISABLED is 0. Values between the listed steps, such as 20, return
     * null.
     */
    public enum HibernationTimeout
    {
        DISABLED(0),
        MINUTES_10(10),
        MINUTES_15(15),
        MINUTES_30(30),
        MINUTES_45(45),
        MINUTES_60(60);

        private final int value;

        HibernationTimeout(int v)
        {
            value = v;
        }

        static HibernationTimeout getHibernationTimeoutByValue(int v)
        {
            HibernationTimeout ret = null;
            for (HibernationTimeout t : HibernationTimeout.values())
            {
                if (v == t.GetValue())
                {
                    ret = t;
                }
            }
            return ret;
        }

        public int GetValue()
        {
            return value;
        }
    }

    public enum ReadingBeep
    {
        /** no beep */
        NONE,
        /** beep tone when decoded */
        TONE,
        /** beep sound when decoded */
        SOUND;

        /**
         * Lookup by ordinal: NONE is 0, TONE is 1 and SOUND is 2.
         */
        static ReadingBeep getReadingBeepByValue(int v)
        {
            ReadingBeep ret = null;
            for (ReadingBeep b : ReadingBeep.values())
            {
                if (v == b.ordinal())
                {
                    ret = b;
                }
            }
            return ret;
        }
    }

    public enum MRZMode
    {
        MRZ_MODE_NONE,
        MRZ_MODE_OCR,
        MRZ_MODE_MRZ,
        MRZ_MODE_OCR_MRZ
    }

    /**
     * Values 0 to 2 equal the ordinals; the lookup compares the stored value.
     */
    public enum USBMode
    {
        USB_SERIAL(0),
        USB_DISK(1),
        USB_HID(2);

        private final int value;

        USBMode(int v)
        {
            value = v;
        }

        static USBMode getUSBModeByValue(int v)
        {
            USBMode ret = null;
            for (USBMode mode : USBMode.values())
            {
                if (v == mode.GetValue())
                {
                    ret = mode;
                }
            }
            return ret;
        }

        public int GetValue()
        {
            return value;
        }
    }

    /**
     * Ordinal n stands for n × 500 ms by name: TIME_1500MS has ordinal 3 (3 × 500), and
     * TIME_5000MS has ordinal 10.
     */
    public enum UHFPowerTime
    {
        DISABLED,
        TIME_500MS,
        TIME_1000MS,
        TIME_1500MS,
        TIME_2000MS,
        TIME_2500MS,
        TIME_3000MS,
        TIME_3500MS,
        TIME_4000MS,
        TIME_4500MS,
        TIME_5000MS;

        /**
         * Lookup by ordinal; values above 10 or below 0 return null.
         */
        static UHFPowerTime getPowerTime(int v)
        {
            UHFPowerTime ret = null;
            for(UHFPowerTime time: UHFPowerTime.values())
            {
                if(v == time.ordinal())
                {
                    ret = time;
                }
            }
            return ret;
        }
    }

    public enum UHFDataFormat
    {
        BINARY,
        HEX_DECIMAL;

        /**
         * Lookup by ordinal: BINARY is 0 and HEX_DECIMAL is 1.
         */
        static UHFDataFormat getDataFormat(int v)
        {
            UHFDataFormat ret = null;
            for(UHFDataFormat format: UHFDataFormat.values())
            {
                if(v == format.ordinal())
                {
                    ret = format;
                }
            }
            return ret;
        }
    }

    public enum UHFPowerLevel
    {
        LEVEL0,
        LEVEL1,
        LEVEL2,
        LEVEL3,
        LEVEL4,
        LEVEL5,
        LEVEL6,
        LEVEL7,
        LEVEL8,
        LEVEL9,
        LEVEL10,
        LEVEL11,
        LEVEL12;

        /**
         * The level number equals the ordinal, from 0 to 12; 13 returns null.
         */
        static UHFPowerLevel getPowerLevel(int v)
        {
            UHFPowerLevel ret = null;
            for(UHFPowerLevel level: UHFPowerLevel.values())
            {
                if(v == level.ordinal())
                {
                    ret = level;
                }
            }
            return ret;
        }
    }

    public enum UHFDataType
    {
        EPC,
        PC_EPC,
        RSSI_EPC,
        RSSI_PC_EPC,
        TID,
        EPC_TID,
        PC_EPC_TID;

        /**
         * Lookup by ordinal: EPC is 0 and PC_EPC_TID is 6.
         */
        static UHFDataType getDataType(int v)
        {
            UHFDataType ret = null;
            for(UHFDataType type: UHFDataType.values())
            {
                if(v == type.ordinal())
                {
                    ret = type;
                }
            }
            return ret;
        }
    }

    public enum UHFReadMode
    {
        NFC_RFID,
        BARCODE;

        /**
         * Lookup by ordinal: NFC_RFID is 0 and BARCODE is 1.
         */
        static UHFReadMode getReadMode(int v)
        {
            UHFReadMode ret = null;
            for(UHFReadMode mode: UHFReadMode.values())
            {
                if(v == mode.ordinal())
                {
                    ret = mode;
                }
            }
            return ret;
        }
    }

    public enum UHFMemoryBank
    {
        RFU,
        EPC,
        TID,
        USER;

        /**
         * Lookup by ordinal: RFU is 0, EPC is 1, TID is 2 and USER is 3. Reordering changes the
         * bank numbers.
         */
        static UHFMemoryBank getMemoryBank(int v)
        {
            UHFMemoryBank ret = null;
            for(UHFMemoryBank memoryBank: UHFMemoryBank.values())
            {
                if(v == memoryBank.ordinal())
                {
                    ret = memoryBank;
                }
            }
            return ret;
        }
    }

    public enum UHFRegion
    {
        /** region US */
        US(1),
        /** region KR */
        KR(2),
        /** region JP */
        JP(3),
        /** region EU */
        EU(4);

        /**
         * Values start at 1, so getRegion(0) returns null.
         */
        private final int value;

        UHFRegion(int v)
        {
            value = v;
        }

        static UHFRegion getRegion(int v)
        {
            UHFRegion ret = null;
            for(UHFRegion region: UHFRegion.values())
            {
                if(v == region.GetValue())
                {
                    ret = region;
                }
            }
            return ret;
        }

        public int GetValue()
        {
            return value;
        }
    }

    public enum UHFReadTagMode
    {
        SINGLE,
        MULTIPLE,
        ACTIVE;

        /**
         * Lookup by ordinal: SINGLE is 0 and ACTIVE is 2.
         */
        static UHFReadTagMode getReadTagMode(int v)
        {
            UHFReadTagMode ret = null;
            for(UHFReadTagMode mode: UHFReadTagMode.values())
            {
                if(v == mode.ordinal())
                {
                    ret = mode;
                }
            }
            return ret;
        }
    }

    public enum UHFModuleType
    {
        /** UHF module is not installed */
        MODULE_DETACHED,
        /** UHF module is 0.5W_TYPE1 */
        MODULE_0_5W_TYPE1,
        /** UHF module is 1.0W_TYPE1 */
        MODULE_1_0W_TYPE1,
        /** UHF module is 1.0W_TYPE2 */
        MODULE_1_0W_TYPE2,
        /** UHF module is 0.5W_TYPE2 */
        MODULE_0_5W_TYPE2,
        /** UHF module is 1.0W_TYPE3 */
        MODULE_1_0W_TYPE3,
        /** UHF module is 1.0W_TYPE4 */
        MODULE_1_0W_TYPE4;

        /**
         * Lookup by ordinal: MODULE_DETACHED is 0 and MODULE_1_0W_TYPE4 is 6.
         */
        static UHFModuleType getModuleType(int v)
        {
            UHFModuleType ret = null;
            for(UHFModuleType type: UHFModuleType.values())
            {
                if(v == type.ordinal())
                {
                    ret = type;
                }
            }
            return ret;
        }
    }


    public enum UHFUniqueType
    {
        /** raw data is send */
        DISABLE,
        /** send data containing EPC memory bank */
        EPC,
        /** send data containing TID memory bank */
        TID,
        /** send data containing both EPC and TID memory bank */
        EPC_TID
    }

    public enum SDFindingRange
    {
        SD_FINDING_RANGE_DISABLE(0),
        SD_FINDING_RANGE_1M(10),
        SD_FINDING_RANGE_2M(20),
        SD_FINDING_RANGE_3M(30),
        SD_FINDING_RANGE_4M(40),
        SD_FINDING_RANGE_5M(50),
        SD_FINDING_RANGE_6M(60),
        SD_FINDING_RANGE_7M(70),
        SD_FINDING_RANGE_8M(80),
        SD_FINDING_RANGE_9M(90),
        SD_FINDING_RANGE_10M(100);

        /**
         * The value is metres times ten: SD_FINDING_RANGE_3M is 30. A lookup with 3 therefore
         * returns null.
         */
        private final int value;

        SDFindingRange(int v)
        {
            value = v;
        }

        static SDFindingRange getSDFindingRangeByValue(int v)
        {
            SDFindingRange ret = null;
            for (SDFindingRange range : SDFindingRange.values())
            {
                if (v == range.GetValue())
                {
                    ret = range;
                }
            }
            return ret;
        }

        public int GetValue()
        {
            return value;
        }
    }

    public enum SDFindingSecurity
    {
        SD_FINDING_SECURITY_DISABLE(0),
        SD_FINDING_SECURITY_FIXED_KEY(1),
        SD_FINDING_SECURITY_CUSTOM_KEY(2);

        /**
         * Values 0 to 2 equal the ordinals; the lookup compares the stored value.
         */
        private final int value;

        SDFindingSecurity(int v)
        {
            value = v;
        }

        static SDFindingSecurity getSDFindingSecurityByValue(int v)
        {
            SDFindingSecurity ret = null;
            for (SDFindingSecurity security : SDFindingSecurity.values())
            {
                if (v == security.GetValue())
                {
                    ret = security;
                }
            }
            return ret;
        }

        public int GetValue()
        {
            return value;
        }
    }

    public enum DownloadType
    {
        KDC_FIRMWARE,
        INTERFACE_FIRMWARE,
        POWER_DELIVERY_FIRMWARE,
        KDC_FIRMWARE_V2,
        BLE_FIRMWARE_V2,
        UHF_FIRMWARE_V2,
        BOOTLOADER_FIRMWARE_V2
    }

    public enum TestDataSize
    {
        SIZE_10(10),
        SIZE_20(20),
        SIZE_50(50),
        SIZE_100(100),
        SIZE_200(200),
        SIZE_500(500),
        SIZE_1000(1000),
        SIZE_10000(10000);

        private final int size;

        TestDataSize(int v)
        {
            size = v;
        }

        /**
         * Lookup by ordinal, not by size: index 3 gives SIZE_100, whose GetValue is 100, while
         * index 100 gives null.
         */
        static TestDataSize getTestDataSizeByIndex(int index)
        {
            TestDataSize ret = null;
            for (TestDataSize size : TestDataSize.values())
            {
                if (index == size.ordinal())
                {
                    ret = size;
                    break;
                }
            }
            return ret;
        }

        public int GetValue()
        {
            return size;
        }
    }

    public enum AgingTestMode
    {
        AGING_BARCODE(1),
        AGING_RFID(2);

        /**
         * Values start at 1; the lookup reads the field directly and stops at the first match.
         */
        private final int value;

        AgingTestMode(int v)
        {
            value = v;
        }

        static AgingTestMode getAgingTestModeByRawValue(int v)
        {
            AgingTestMode ret = null;
            for (AgingTestMode mode : AgingTestMode.values())
            {
                if (v == mode.value)
                {
                    ret = mode;
                    break;
                }
            }
            return ret;
        }

        public int GetValue() {
            return value;
        }
    }

    /**
     * Debug log category list used to filter log category to focus on<br>
     * */
    public enum DebugCategory
    {
        ALL_CATEGORY,
        KDC_READER,
        KDC_READER_WRITE,
        KDC_READER_READ,
        KDC_READER_LOCK,
        KDC_READER_SW,
        KDC_DEVICE,
        KDC_BT,
        KDC_BT_WRITE,
        KDC_BT_READ,
        KDC_SERVICE,
        KDC_EZVSP,
        KDC_USB,
        KDC_USB_WRITE,
        KDC_USB_READ,
        KDC_USB_CDC,
        KDC_LE_SMART
    }
}
