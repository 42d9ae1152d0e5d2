/*
 * Holds the public values a client exchanges with the KDC device: locale and alignment enums,
 * event codes delivered to callbacks, card, encryption and read-target selectors, numeric result
 * codes, and EMV, keypad, tone and pin-block options. The class has only static members and a
 * private constructor, so callers reference each value statically. Some groups use distinct
 * single-bit values that stay distinguishable when OR-ed into one mask. Others are consecutive
 * numbers that would collide if combined. The comments below show which is which by the numbers.
 */
package pelvatia.kdc.sdk;

public class KPOSConstants {
    /**
     * The private constructor keeps the class from being instantiated, so all access goes through
     * the static fields and nested enums.
     */
    private KPOSConstants() {
    }

    /**
     * Enum of locales.
     *
     */
    public enum KPOSLocale {
        /**
         * Each locale carries a one-byte id, a single-bit mask and a charset name; ids run 1 to 7
         * in declaration order and the masks are successive powers of two, so several locales OR
         * into one short, e.g. KOREAN | JAPANESE = 0x0020 | 0x0040 = 0x0060.
         */
        ENGLISH(1, 0x0001, "UTF-8"),
        FRENCH(2, 0x0002, "ISO-8859-3"),
        GERMAN(3, 0x0004, "ISO-8859-3"),
        ITALIAN(4, 0x0008, "ISO-8859-3"),
        SPANISH(5, 0x0010, "ISO-8859-3"),
        KOREAN(6, 0x0020, "EUC-KR"),
        JAPANESE(7, 0x0040, "Shift_JIS");

        /**
         * The constructor casts the id to byte and the mask to short; ids 1 to 7 and masks up to
         * 0x0040 fit without loss.
         */
        private byte _id;
        private short _bitMask;
        /**
         * Charset name kept as a plain string, in the form Java's charset lookup accepts, rather
         * than as a Charset object.
         */
        private String _encoding;

        KPOSLocale(int id, int bitMask, String encoding) {
            this._id = (byte) id;
            this._bitMask = (short) bitMask;
            this._encoding = encoding;
        }

        /**
         * Package-private, like getEncoding, so only code in this package reads the id and
         * encoding, while getBitMask is public.
         */
        byte getId() {
            return this._id;
        }

        String getEncoding() {
            return this._encoding;
        }

        /**
         * Returns the single bit used to build or test a locale set, e.g. (mask &
         * FRENCH.getBitMask()) != 0 is true when 0x0002 is set.
         */
        public short getBitMask() {
            return this._bitMask;
        }
    }

    /**
     * Enum of text Alignment.
     *
     */
    public enum KPOSAlign {
        /**
         * Alignment values 0, 1 and 2 are stored as bytes and read only through the
         * package-private value() accessor.
         */
        LEFT(0),
        CENTER(1),
        RIGHT(2);

        private byte _value;

        KPOSAlign(int value) {
            this._value = (byte) value;
        }

        byte value() {
            return _value;
        }
    }

    /**
     * KDC to Client Callback Events
     */
    public static final short EVT_TIMEOUT = 0x0101;
    /**
     * The timeout and cancel codes share a low byte (0x01 timeout, 0x02 cancel) while the high
     * byte separates the plain case (0x01), card reading (0x02) and pin entry (0x03), e.g.
     * EVT_TIMEOUT 0x0101 versus EVT_TIMEOUT_PIN_ENTRY 0x0301.
     */
    public static final short EVT_TIMEOUT_CARD_READ = 0x0201;
    public static final short EVT_TIMEOUT_PIN_ENTRY = 0x0301;
    public static final short EVT_CANCELLED = 0x0102;
    public static final short EVT_CANCELLED_CARD_READ = 0x0202;
    public static final short EVT_CANCELLED_PIN_ENTRY = 0x0302;
    /**
     * Every event code from here on lies in the 0x01xx range and each value appears once, so a
     * switch on the code can tell them apart without overlap.
     */
    public static final short EVT_CARD_SWIPED = 0x0103;
    public static final short EVT_EMV_CARD_INSERTED = 0x0104;
    public static final short EVT_EMV_CARD_TAPPED = 0x0105;
    public static final short EVT_CARD_READ_FAILED = 0x0106;
    public static final short EVT_PINBLOCK_GENERATED = 0x0107;
    public static final short EVT_PINBLOCK_GENERATION_FAILED = 0x0108;
    public static final short EVT_SIGNATURE_CAPTURED = 0x0109;
    public static final short EVT_SIGNATURE_CAPTURE_FAILED = 0x010A;
    public static final short EVT_BARCODE_SCANNED = 0x010B;
    public static final short EVT_NFC_CARD_TAPPED = 0x010C;
    public static final short EVT_ITEM_SELECTED = 0x010D;
    public static final short EVT_VALUE_ENTERED = 0x010E;
    public static final short EVT_CONFIRMED = 0x010F;
    public static final short EVT_TIP_ENTERED = 0x0110;
    public static final short EVT_BARCODE_SCAN_FAILED = 0x0113;

    public static final short EVT_EMV_TRANSACTION_REQUESTED = 0x0114;
    public static final short EVT_EMV_TRANSACTION_FAILED = 0x0115;

    public static final short EVT_CARD_SWIPED_ENCRYPTED = 0x0116;

    public static final short EVT_EMV_TRANSACTION_REVERSED = 0x0119;
    public static final short EVT_EMV_TRANSACTION_CONFIRMED = 0x011A;
    public static final short EVT_EMV_PAYPASS_MSG_SIGNAL = 0x011B;
    public static final short EVT_EMV_PAYPASS_OUT_SIGNAL = 0x011C;
    public static final short EVT_EMV_PAYWAVE_CLEARING_RECORDS = 0x011D;

    public static final short EVT_EMV_CT_DATA_READ = 0x011E;

    public static final short EVT_EMV_CARD_REMOVED = 0x011F;

    public static final short EVT_IC_CARD_SWIPED = 0x0122;

    public static final short EVT_EMV_FALLBACK_TRIGGERED = 0x0123;   //EMV fallback to the magnetic card

    public static final short EVT_KEY_PRESSED = 0x0125;
    public static final short EVT_BATTERY_LOW = 0x0126;

    /**
     * Its value 0x0124 falls below the key-pressed and battery codes declared before it; only the
     * numeric value of a constant matters, so declaration order carries no meaning.
     */
    public static final short EVT_CARD_SWIPED_PINBLOCK_GENERATED_SSG = 0x0124;

    public static final short EVT_IC_CASH_READ_COMPLETED = 0x0127;
    public static final short EVT_IC_CASH_MULTI_ACCOUNT_READ = 0x0128;


    public static final short EVT_SSG_PAY_READ = 0x0129;

    /**
     * Card types
     */
    /* A code indicating the card is a magnetic card. */
    public static final short CARD_TYPE_MAGNETIC = 0x0001;
    /* A code indicating the card is an EMV contact card. */
    public static final short CARD_TYPE_EMV_CONTACT = 0x0002;
    /* A code indicating the card is an EMV contactless card. */
    public static final short CARD_TYPE_EMV_CONTACTLESS = 0x0004;

    /**
     * Magnetic card read data encryption options.
     */
    public static final short CARD_DATA_ENCRYPTION_NONE = 0x0000;
    /**
     * Encryption options are consecutive numbers 0 to 4 rather than bits, so each names one
     * choice; OR-ing two, like TDES | AES128 = 0x0003, would give the AES196 value.
     */
    public static final short CARD_DATA_ENCRYPTION_TDES = 0x0001;
    public static final short CARD_DATA_ENCRYPTION_AES128 = 0x0002;
    public static final short CARD_DATA_ENCRYPTION_AES196 = 0x0003;
    public static final short CARD_DATA_ENCRYPTION_AES256 = 0x0004;

    /**
     * Read data targets
     */
    public static final short READ_DATA_TARGET_MSR = 0x0001;
    /**
     * Read targets are separate bits 0x0001 through 0x0010, so any combination stays
     * distinguishable, e.g. MSR | BARCODE | NFC = 0x0007.
     */
    public static final short READ_DATA_TARGET_BARCODE = 0x0002;
    public static final short READ_DATA_TARGET_NFC = 0x0004;
    public static final short READ_DATA_TARGET_NUMERIC_KEYPAD = 0x0008;
    public static final short READ_DATA_TARGET_ALPHANUMERIC_KEYPAD = 0x0010;

    /**
     * The numeric error code returned from a method invocation
     */
    //
    // General errors
    public static final int RCODE_SUCCESS = 0;
    // a target device cannot reply to a request which sent by host.
    public static final int RCODE_NO_RESPONSE = 1;
    /**
     * General codes 0 to 5 sit in the 0x00xx range, with zero meaning success and every other
     * value a distinct failure.
     */
    public static final int RCODE_NO_CONNECTED_DEVICE = 2;
    public static final int RCODE_DEVICE_BUSY = 3;
    // host received an invalid response from target device.
    public static final int RCODE_INVALID_RESPONSE = 4;
    public static final int RCODE_DEACTIVATED = 5;

    //
    // Common errors
    //
    public static final int RCODE_ERROR = 0x0100;
    /**
     * Result codes are grouped by their high byte, so code >> 8 gives 0 for general, 1 common, 2
     * framework, pinpad, RKL and UI, 3 EMV, 4 contactless and 5 KICC; e.g. 0x0305 >> 8 = 3.
     */
    public static final int RCODE_CRC_ERROR = 0x0101;

    public static final int RCODE_INTERNAL_ERROR = 0x0102;
    public static final int RCODE_NOT_SUPPORT = 0x0103;
    public static final int RCODE_INSUFFICIENT_MEMORY = 0x0104;

    //
    // Errors came from framework / incorrect usage / protocol failure between client and KDC
    //
    public static final int RCODE_INVALID_STATE = 0x0201;
    /**
     * Framework codes begin a single 0x02xx run that continues without gaps through the pinpad,
     * RKL and UI groups below, from 0x0201 up to 0x0213.
     */
    public static final int RCODE_INVALID_PARAMETER = 0x0202;

    //
    // PINPAD Related
    //
    public static final int RCODE_DEVICE_ERROR = 0x0203;
    public static final int RCODE_KEY_NOT_FOUND = 0x0204;
    public static final int RCODE_PINPAD_SKIMMER_DETECTED = 0x0205;
    public static final int RCODE_ENCRYPTION_FAILED = 0x0206;
    public static final int RCODE_COMPROMISED = 0x0207;
    public static final int RCODE_NOT_VERIFIED = 0x0208;

    //
    // Errors from RKL
    //
    public static final int RCODE_NO_ENCRYPT_SEED = 0x0209;

    //
    // Errors raised during RKL process
    //
    public static final int RCODE_RSA_INITIALIZE_FAILED = 0x020A;
    /**
     * RKL process failures step through 0x020A to 0x0212 in the order they are declared.
     */
    public static final int RCODE_RSA_LOAD_FAILED = 0x020B;
    public static final int RCODE_RSA_ENCRYPTION_FAILED = 0x020C;
    public static final int RCODE_AES_INITIALIZE_FAILED = 0x020D;
    public static final int RCODE_DUKPT_LOAD_FAILED = 0x020E;

    public static final int RCODE_DIGEST_INITIALIZE_FAILED = 0x020F;
    public static final int RCODE_DIGEST_PROCESS_FAILED = 0x0210;
    public static final int RCODE_DIGEST_VALUE_MISMATCHED = 0x0211;
    public static final int RCODE_KEY_ALLOCATION_FAILED = 0x0212;


    //
    //UI Related
    //
    public static final int RCODE_NOT_SUPPORTED_LOCALE = 0x0213;

    //
    // Payment App Errors (EMV related)
    //
    public static final int RCODE_EMV_DECLINED = 0x0300;
    /**
     * EMV payment codes run 0x0300 to 0x0310 without gaps, with RCODE_EMV_DECLINED at the base
     * 0x0300.
     */
    public static final int RCODE_EMV_READ_CARD_FAILED = 0x0301;
    public static final int RCODE_EMV_BUILD_CANDIDATE_FAILED = 0x0302;
    public static final int RCODE_EMV_TRY_NEXT_APPLICATION = 0x0303;
    public static final int RCODE_EMV_CARD_ERROR = 0x0304;
    public static final int RCODE_EMV_CARD_BLOCKED = 0x0305;
    public static final int RCODE_EMV_TRANSACTION_NOT_ACCEPTED = 0x0306;
    public static final int RCODE_EMV_PAN_MISMATCHED = 0x0307;
    public static final int RCODE_EMV_EXPIRY_DATE_MISMATCHED = 0x0308;
    public static final int RCODE_EMV_TRANSACTION_NOT_VALID = 0x0309;
    public static final int RCODE_EMV_CHECKSUM_ERROR = 0x030A;
    public static final int RCODE_EMV_TRANSACTION_REVERSAL = 0x030B;
    public static final int RCODE_EMV_PROTOCOL_ERROR = 0x030C;
    public static final int RCODE_EMV_SELECT_APP_FAILED = 0x030D;
    public static final int RCODE_EMV_POWER_ON_FAILED = 0x030E;
    public static final int RCODE_EMV_ABORT_TRANSACTION = 0x030F;  // EMV contactless general error
    public static final int RCODE_EMV_PROCESSING_ERROR = 0x0310;  // EMV contactless processing error

    //
    // EMV Contactless COMMON ERRORS
    //
    public static final int RCODE_EMV_CL_TRY_AGAIN = 0x0401;
    /**
     * The contactless codes stop at 0x0403 and the KICC codes declared right after them start at
     * 0x0501, so code >> 8 separates the two although no heading divides them.
     */
    public static final int RCODE_EMV_CL_TRY_ANOTHER_INTERFACE = 0x0402;
    public static final int RCODE_EMV_CL_TRY_ANOTHER_CARD = 0x0403;
    public static final int RCODE_KICC_VAN_CODE_MISMATCHED = 0x0501;
    public static final int RCODE_KICC_SEQ_NUM_FAILED = 0x0502;
    public static final int RCODE_KICC_DATA_LENGTH_FAILED = 0x0503;
    public static final int RCODE_KICC_INVALID_PARAMETER = 0x0504;
    public static final int RCODE_KICC_KEY_SLOT_FULL = 0x0505;
    public static final int RCODE_KICC_RSA_KEY_NOT_FOUND = 0x0506;

    /**
     * The two entry modes differ only in bit 0x0010: 0x0090 versus 0x0080.
     */
    public static final short POS_ENTRY_MODE_MS = 0x0090;
    public static final short POS_ENTRY_MODE_FALLABACK_MS = 0x0080;

    /*
	 * PAYMENT APPLICATION TRANSACTION RECORDS
	 */
    public static final short EMV_TRANS_PURCHASE = 0x0000;
    /**
     * Transaction types 0x0000, 0x0009 and 0x0014 are neither consecutive nor single bits, so each
     * names one type.
     */
    public static final short EMV_TRANS_PURCHASE_WITH_CASHBACK = 0x0009;
    public static final short EMV_TRANS_REFUND = 0x0014;

    public static final short EMV_ADDITIONAL_OP_NONE = 0x0000;
    /**
     * Additional operations are separate bits with NONE as zero, so several can be OR-ed, e.g.
     * BYPASSPIN | FORCED_ONLINE = 0x0003.
     */
    public static final short EMV_ADDITIONAL_OP_BYPASSPIN = 0x0001;
    public static final short EMV_ADDITIONAL_OP_FORCED_ONLINE = 0x0002;
    public static final short EMV_ADDITIONAL_OP_FORCED_SUCCESSPIN = 0x0004;

    public static final short EMV_FALLBACK_IC_MALFUNCTION = 0x0001;
    /**
     * Fallback reasons are consecutive numbers 1 to 5, each naming one cause.
     */
    public static final short EMV_FALLBACK_POWER_ON_FAIL = 0x0002;
    public static final short EMV_FALLBACK_BUILD_CANDIDATE_FAIL = 0x0003;
    public static final short EMV_FALLBACK_CHIP_DATA_READ_FAIL = 0x0004;
    public static final short EMV_FALLBACK_TRACK2_DATA_MISSING = 0x0005;

    /**
     * Defines the values of online pin
     */
    public static final short EMV_CL_ONLINE_PIN_DISABLED = 0x0000;
    /**
     * Online pin takes one of three states, numbered 0 to 2.
     */
    public static final short EMV_CL_ONLINE_PIN_ENABLED = 0x0001;
    public static final short EMV_CL_ONLINE_PIN_NOTUSED = 0x0002;

    /**
     * Defines the activity data of the track
     */
    public static final short EMV_CL_TRACK_DATA_ACTIVITY_TRACK1 = 0x0001;
    /**
     * Track1 and track2 are separate bits, so both together give 0x0003.
     */
    public static final short EMV_CL_TRACK_DATA_ACTIVITY_TRACK2 = 0x0002;

    /**
     * Defines the default greeting title
     */
    public static final short TITLE_NONE = 0x0000;
    /**
     * After TITLE_NONE at zero, the titles occupy the consecutive run 0x0030 to 0x0037.
     */
    public static final short TITLE_EMPLYOEE_CARD = 0x0030;
    public static final short TITLE_CASH_RECEIPT_CARD = 0x0031;
    public static final short TITLE_MEMBERSHIP_CARD = 0x0032;
    public static final short TITLE_DISCOUNT_CARD = 0x0033;
    public static final short TITLE_ENTER_PIN = 0x0034;
    public static final short TITLE_ENTER_CARD_PHONE = 0x0035;
    public static final short TITLE_ENTER_PHONE = 0x0036;
    public static final short TITLE_ENTER_7DIGIT_ID = 0x0037;

    /**
     * Defines the pre-defined key tones and other beep option
     * Key Tone : Sound of button pressed
     * Beep Option : Sound emitted as a function of KDC Operation
     */
    public static final short KEYTONE_NONE = 0x0000;
    /**
     * Key tones run 0 to 3 in rising level; the beep volumes reuse 1 and 3 from that scale, and no
     * middle beep value is defined.
     */
    public static final short KEYTONE_LOW = 0x0001;
    public static final short KEYTONE_MEDUIM = 0x0002;
    public static final short KEYTONE_HIGH = 0x0003;
    public static final short BEEP_VOLUME_LOW = 0x0001;
    public static final short BEEP_VOLUME_HIGH = 0x0003;

    /**
     * Defines the Digest algorithm
     */
    public static final short DIGEST_SHA256 = 0x0001;

    /**
     * Defines the pin-block format used in pos
     */
    public static final short PINBLOCK_FORMAT0 = 0x0000;
    /**
     * Formats 0 to 3 carry the digit in their names and the KICC format takes the next value, 4.
     */
    public static final short PINBLOCK_FORMAT1 = 0x0001;
    public static final short PINBLOCK_FORMAT2 = 0x0002;
    public static final short PINBLOCK_FORMAT3 = 0x0003;
    public static final short PINBLOCK_FORMAT_KICC = 0x0004;

    /**
     * Encryption specifications
     */
    public static final short ENCRYPTION_SPEC_NONE = 0x0000;
    /**
     * Encryption specs are consecutive numbers 0 to 2, with zero meaning none.
     */
    public static final short ENCRYPTION_SPEC_1 = 0x0001;
    public static final short ENCRYPTION_SPEC_2 = 0x0002;

    /**
     * Key values used for KPOS
     */
    public static final short KEYPAD_ENTER_KEY = 0x000D;
    /**
     * The key values match the ASCII control codes for carriage return (0x0D), backspace (0x08)
     * and cancel (0x18).
     */
    public static final short KEYPAD_CLEAR_KEY = 0x0008;
    public static final short KEYPAD_CANCEL_KEY = 0x0018;

    /**
     * The targetId for sending encrypted fixed key for RKL
     */
    public static final short RKL_TARGET_CARD_ENCRYPTION = 0x0001;
    /**
     * RKL targets are 1 and 2, one per key purpose.
     */
    public static final short RKL_TARGET_PIN_ENCRYPTION = 0x0002;

    /**
     * Keypad type
     */
    public static final short KEYPAD_TYPE_NUMERIC = 0x0000;
    /**
     * Keypad type is 0 for numeric and 1 for alphanumeric.
     */
    public static final short KEYPAD_TYPE_ALPHA_NUMERIC = 0x0001;

    /**
     * Predefined message when calling the displayMessageAndReadKeypad method.
     */

    public static final short KT_MSG_NONE = 0x0000;
    /**
     * Message ids form the consecutive run 0x0000 to 0x000E, with zero meaning no predefined
     * message.
     */
    public static final short KT_MSG_ENTER = 0x0001; // Enter
    public static final short KT_MSG_PLEASE_ENTER = 0x0002;  // Please enter
    public static final short KT_MSG_COUPON_NO = 0x0003;  //Coupon number
    public static final short KT_MSG_EMAIL = 0x0004;   //E-Mail address
    public static final short KT_MSG_GIFT_CARD_NO = 0x0005;  //Giftcard number
    public static final short KT_MSG_MEMBERSHIP_NO = 0x0006;  //Membership number
    public static final short KT_MSG_PREPAID_CARD_NO = 0x0007;  //Prepaid card number
    public static final short KT_MSG_TIP_AMOUNT = 0x0008;  //Tip amount
    public static final short KT_MSG_TIP_RATE = 0x0009;  //Tip rate
    public static final short KT_MSG_ZIP = 0x000A;  //ZIP
    public static final short KT_MSG_ENTER_CARD_NO = 0x000B;  //Enter Card Number
    public static final short KT_MSG_ENTER_PHONE_NO = 0x000C;  //Enter Phone Number
    public static final short KT_MSG_CARD_NO = 0x000D;  //Card Number
    public static final short KT_MSG_PHONE_NO = 0x000E;  //Phone number


    /**
     * Card Enabled values
     */
    static final short CARD_ENABLED_MSR 		  = 0x0001;
    /**
     * Unlike the other constants these are package-private, so only code in this package can
     * reference them; the two values are separate bits.
     */
    static final short CARD_ENABLED_NFC 		  = 0x0002;
}
