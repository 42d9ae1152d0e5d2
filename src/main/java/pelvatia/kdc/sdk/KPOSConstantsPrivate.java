/*
 * Defines the package-private wire values for talking to the KDC: frame header bytes, field
 * lengths, a per-command wait limit and every command code. Request, response and event frames
 * each begin with STX followed by a type byte. Prebuilt two-byte arrays pair STX with each type
 * byte, so a frame can be built or recognised from its first bytes. Most command codes are a
 * private base per group plus a small offset, and all are shorts so they fill the two-byte command
 * field. The outer class has a private constructor, and callers read values statically as
 * KPOSConstantsPrivate.KPOS.NAME.
 */
package pelvatia.kdc.sdk;

class KPOSConstantsPrivate {
    private KPOSConstantsPrivate() {
    }

    /**
     * Nested static holder; since it and its members are package-private, these values are
     * reachable only from code in this package.
     */
    static class KPOS {
        // Time out for POS Command
        static final int MAX_WAIT_TIME_A_COMMAND_POS = 10000;
        static final int MESSAGE_LENGTH = 13;
        static final int MAX_ITEM_COUNT = 8;
        static final int HEADER_LENGTH = 8;
        /**
         * The command, result and CRC fields are each 2 bytes; every command code here and every
         * result code in KPOSConstants is at most 0xFFFF, so each fits its field.
         */
        static final int COMMAND_CODE_LENGTH = 2;
        static final int RESULT_CODE_LENGTH = 2;
        static final int CRC_LENGTH = 2;

        // Header Value
        static final byte HEADER_STX = (byte) 0x02;
        /**
         * The second header byte marks the frame kind as request, response or event; all three
         * share the STX lead byte.
         */
        static final byte HEADER_REQ = (byte) 0x51;
        static final byte HEADER_RES = (byte) 0x53;
        static final byte HEADER_EVT = (byte) 0x45;

        /**
         * Each array pairs STX with one type byte, so comparing a frame's first two bytes with
         * these tells a request, response and event apart.
         */
        static final byte[] HEADER_REQ_BYTES = {HEADER_STX, HEADER_REQ};
        static final byte[] HEADER_RES_BYTES = {HEADER_STX, HEADER_RES};
        static final byte[] HEADER_EVT_BYTES = {HEADER_STX, HEADER_EVT};

        static final byte[] RESERVED_4BYTES = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};

        //
        // Global Command Code Definitions
        //
        static final short CMD_DOWNLOAD_START = 0x4401;
        /**
         * The download and integrity commands are written as literals rather than base plus
         * offset, and sit in the 0x44xx and 0x45xx ranges.
         */
        static final short CMD_DOWNLOAD_DATA = 0x4402;
        static final short CMD_CHECK_KDC_INTEGRITY = 0x4503;
        static final short CMD_KTC_VERIFY_POS_TERMINAL = 0x4504;

        //
        // Processing Group 1 ( 0x4101 - 0x411F)
        //
        private static final short CMD_BASE_PROCESSING = 0x4100;

        /**
         * Each derived code is an int constant expression (short base plus int offset) assigned to
         * a short; Java accepts this only because the sum is a compile-time constant that fits, so
         * an offset taking a code past 0x7FFF would stop compiling. E.g. 0x4100 + 0x0001 = 0x4101.
         */
        static final short CMD_DISPLAY_TITLE = CMD_BASE_PROCESSING + 0x0001;
        static final short CMD_CLEAR_DISPLAY = CMD_BASE_PROCESSING + 0x0002;
        static final short CMD_SELECT_ITEM = CMD_BASE_PROCESSING + 0x0003;
        static final short CMD_ENTER_VALUE = CMD_BASE_PROCESSING + 0x0004;
        static final short CMD_READ_DATA = CMD_BASE_PROCESSING + 0x0005;
        static final short CMD_CANCEL_READ_DATA = CMD_BASE_PROCESSING + 0x0006;
        static final short CMD_CONFIRM_AMOUNT = CMD_BASE_PROCESSING + 0x0007;
        static final short CMD_ENTER_TIP_AMOUNT = CMD_BASE_PROCESSING + 0x0008;
        static final short CMD_CONFIRM_TOTAL_AMOUNT = CMD_BASE_PROCESSING + 0x0009;
        static final short CMD_FIND_MY_KDC = CMD_BASE_PROCESSING + 0x000A;
        static final short CMD_SCAN_BARCODE = CMD_BASE_PROCESSING + 0x000B;
        static final short CMD_SET_DISPLAY = CMD_BASE_PROCESSING + 0x000C;
        static final short CMD_ENABLE_KEYPAD = CMD_BASE_PROCESSING + 0x000D;
        static final short CMD_ENABLE_KEYPAD_EVENT_ONLY = CMD_BASE_PROCESSING + 0x000E;
        /**
         * Processing codes run 0x4101 through 0x410F without gaps.
         */
        static final short CMD_DISABLE_KEYPAD = CMD_BASE_PROCESSING + 0x000F;

        //
        // Processing Group 2 for key injection(0x4200 ~ 0x420F)
        //
        private static final short CMD_BASE_SSG_KEY_INJECT = 0x4200;

        /**
         * Key-injection codes are 0x4201 to 0x4205, one per step of the KICC key load.
         */
        static final short CMD_KICC_LOAD_PINBLOCK_ENCRYPTION_KEY = CMD_BASE_SSG_KEY_INJECT + 0x0001;
        static final short CMD_KICC_GET_SESSION_KEY_FOR_PUBLIC_KEY = CMD_BASE_SSG_KEY_INJECT + 0x0002;
        static final short CMD_KICC_LOAD_IPEK_PUBLICKEY = CMD_BASE_SSG_KEY_INJECT + 0x0003;
        static final short CMD_KICC_GET_SESSION_KEY_FOR_IPEK = CMD_BASE_SSG_KEY_INJECT + 0x0004;
        static final short CMD_KICC_LOAD_IPEK = CMD_BASE_SSG_KEY_INJECT + 0x0005;

        //
        // Configuration & Status Group ( 0x4600 - 0x461F)
        //
        private static final short CMD_BASE_CONFIGURATION = 0x4600;

        static final short CMD_ENABLE_MSR = CMD_BASE_CONFIGURATION + 0x0001;
        static final short CMD_DISABLE_MSR = CMD_BASE_CONFIGURATION + 0x0002;
        static final short CMD_ENABLE_NFC = CMD_BASE_CONFIGURATION + 0x0003;
        static final short CMD_DISABLE_NFC = CMD_BASE_CONFIGURATION + 0x0004;
        static final short CMD_ENABLE_CARD_READER = CMD_BASE_CONFIGURATION + 0x0005;
        static final short CMD_DISABLE_CARD_READER = CMD_BASE_CONFIGURATION + 0x0006;
        static final short CMD_ENABLE_BATTERY_ALARM = CMD_BASE_CONFIGURATION + 0x0007;
        static final short CMD_DISABLE_BATTERY_ALARM = CMD_BASE_CONFIGURATION + 0x0008;

        /**
         * Status and settings codes restart at offset 0x0020, giving 0x4620, after the enable and
         * disable codes end at 0x4608; CMD_GET_SYSTEM_INFO closes the group at 0x4636.
         */
        static final short CMD_GET_DEVICE_STATUS = CMD_BASE_CONFIGURATION + 0x0020;
        static final short CMD_SET_BEEP_SOUND = CMD_BASE_CONFIGURATION + 0x0021;
        static final short CMD_GET_BEEP_SOUND = CMD_BASE_CONFIGURATION + 0x0022;
        static final short CMD_SET_MSCARD_OPTIONS = CMD_BASE_CONFIGURATION + 0x0025;

        static final short CMD_GET_MSCARD_OPTIONS = CMD_BASE_CONFIGURATION + 0x0026;
        static final short CMD_SET_MENU_ENTRY_USING_KEYPAD = CMD_BASE_CONFIGURATION + 0x0028;

        static final short CMD_SET_EMV_CARD_OPTIONS = CMD_BASE_CONFIGURATION + 0x0029;
        static final short CMD_GET_EMV_CARD_OPTIONS = CMD_BASE_CONFIGURATION + 0x002A;
        static final short CMD_GET_HW_MODEL_NUMBER = CMD_BASE_CONFIGURATION + 0x002B;
        static final short CMD_SET_ENCRYPT_SEED_DATA = CMD_BASE_CONFIGURATION + 0x002C;
        static final short CMD_SET_DATE_TIME = CMD_BASE_CONFIGURATION + 0x002D;
        static final short CMD_GET_DATE_TIME = CMD_BASE_CONFIGURATION + 0x002E;
        static final short CMD_GET_KCVS = CMD_BASE_CONFIGURATION + 0x002F;
        static final short CMD_GET_KCVS_KICC = CMD_BASE_CONFIGURATION + 0x0030;
        static final short CMD_GET_MESSAGE_FORMAT = CMD_BASE_CONFIGURATION + 0x0031;
        static final short CMD_SET_MESSAGE_FORMAT = CMD_BASE_CONFIGURATION + 0x0032;
        static final short CMD_GET_SECURITY_LEVEL = CMD_BASE_CONFIGURATION + 0x0033;
        static final short CMD_SET_SECURITY_LEVEL = CMD_BASE_CONFIGURATION + 0x0034;
        static final short CMD_RUN_FACTORY_COMP = CMD_BASE_CONFIGURATION + 0x0035;
        static final short CMD_GET_SYSTEM_INFO = CMD_BASE_CONFIGURATION + 0x0036;

        //
        // Remote Key Load Related Command(0x4700 ~ 0x470F)
        //
        private static final short CMD_BASE_REMOTE_KEY_LOAD = 0x4700;

        /**
         * Remote key load codes are 0x4701 to 0x4708, with begin and end of RKL mode as the first
         * two.
         */
        static final short CMD_BEGIN_RKL_MODE = CMD_BASE_REMOTE_KEY_LOAD + 0x0001;
        static final short CMD_END_RKL_MODE = CMD_BASE_REMOTE_KEY_LOAD + 0x0002;
        static final short CMD_GET_KDC_SN_SIGN = CMD_BASE_REMOTE_KEY_LOAD + 0x0003;
        static final short CMD_GET_KDC_PK_SIGN = CMD_BASE_REMOTE_KEY_LOAD + 0x0004;
        static final short CMD_LOAD_HSM_PK_SIGN = CMD_BASE_REMOTE_KEY_LOAD + 0x0005;
        static final short CMD_GET_KDC_RANDOM_NUMBER = CMD_BASE_REMOTE_KEY_LOAD + 0x0006;
        static final short CMD_LOAD_DUKPT_KEY_RSA = CMD_BASE_REMOTE_KEY_LOAD + 0x0007;
        static final short CMD_LOAD_FIXED_KEY_RSA = CMD_BASE_REMOTE_KEY_LOAD + 0x0008;

        private static final short CMD_BASE_NICE_KEY_INJECTION = 0x4800;
        /**
         * This group has three codes, 0x4801 to 0x4803, under the base 0x4800.
         */
        static final short CMD_LOAD_DIK_SERIAL_NUMBER = CMD_BASE_NICE_KEY_INJECTION + 0x0001;
        static final short CMD_SYNC_SAFE_CARD_KEY = CMD_BASE_NICE_KEY_INJECTION + 0x0002;
        static final short CMD_LOAD_SAFE_CARD_KEY = CMD_BASE_NICE_KEY_INJECTION + 0x0003;

        //
        // Payment Application Group(0x5000 ~ 0x5FFF)
        //
        private static final short CMD_BASE_PAYMENT = 0x5000;

        /**
         * Payment codes start at 0x5003, and every later code through CMD_ENTER_PIN_ENCODED_PAN at
         * 0x5018 shares this base.
         */
        static final short CMD_READ_CARD = CMD_BASE_PAYMENT + 0x0003;
        static final short CMD_CANCEL_READ_CARD = CMD_BASE_PAYMENT + 0x0004;
        static final short CMD_ENTER_PIN = CMD_BASE_PAYMENT + 0x0005;
        static final short CMD_CANCEL_ENTER_PIN = CMD_BASE_PAYMENT + 0x0006;
        static final short CMD_SELECT_APP_INITIATE_EMV_TRANSACTION = CMD_BASE_PAYMENT + 0x0009;
        static final short CMD_REPLY_EMV_TRANSACTION = CMD_BASE_PAYMENT + 0x000A;
        static final short CMD_READ_EMV_CL_CARD = CMD_BASE_PAYMENT + 0x000B;
        static final short CMD_STOP_EMV_CL_TRANSACTION = CMD_BASE_PAYMENT + 0x000D;
        static final short CMD_SELECT_EMV_APPLICATION = CMD_BASE_PAYMENT + 0x000E;
        static final short CMD_INITIATE_EMV_TRANSACTION = CMD_BASE_PAYMENT + 0x000F;

        //
        //Additional Functions for SSG ( KICC )
        //
        static final short CMD_READ_IC_CASH = CMD_BASE_PAYMENT + 0x0011;
        static final short CMD_SELECT_IC_CASH_ACCOUNT = CMD_BASE_PAYMENT + 0x0012;
        static final short CMD_READ_SSG_PAY = CMD_BASE_PAYMENT + 0x0013;

        /**
         * The payment base continues here with 0x5014 to 0x5018.
         */
        static final short CMD_SELECT_APP_INITIATE_EMV_TRANSACTION_SSG = CMD_BASE_PAYMENT + 0x0014;
        static final short CMD_ENCRYPT_CARD_DATA = CMD_BASE_PAYMENT + 0x0015;
        static final short CMD_CANCEL_ANY_TASK = CMD_BASE_PAYMENT + 0x0016;
        static final short CMD_READ_CARD_EMV_TRANSACTION_DATA = CMD_BASE_PAYMENT + 0x0017;
        static final short CMD_ENTER_PIN_ENCODED_PAN = CMD_BASE_PAYMENT + 0x0018;

        //
        // KDC Payment Group
        //
        private static final short CMD_BASE_PAYMENT_APP_GEN = 0x5200;

        /**
         * These codes are 0x5201 to 0x5206, under their own base 0x5200.
         */
        static final short CMD_GET_SUPPORTED_LOCALES = CMD_BASE_PAYMENT_APP_GEN + 0x0001;
        static final short CMD_DISPLAY_MSG = CMD_BASE_PAYMENT_APP_GEN + 0x0002;
        static final short CMD_DISPLAY_MSG_ID_READ_KEYPAD = CMD_BASE_PAYMENT_APP_GEN + 0x0003;
        static final short CMD_DISPLAY_MSG_READ_KEYPAD = CMD_BASE_PAYMENT_APP_GEN + 0x0004;
        static final short CMD_DISPLAY_MSG_SELECT_ITEM = CMD_BASE_PAYMENT_APP_GEN + 0x0005;
        static final short CMD_CLEAR_DISPLAY_CANCEL_KEYPAD = CMD_BASE_PAYMENT_APP_GEN + 0x0006;

        //
        // Pre-set byte array for Part of SafeCard Key
        //
        static byte[] SEQUENCE_HEADER = new byte[]{0x30, (byte) 0x82, 0x01, 0x22, 0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01, 0x05, 0x00, 0x03, (byte) 0x82, 0x01, 0x0F, 0x00};
    }
}
