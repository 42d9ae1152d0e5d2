/*
 * Holds the integer keys that name decoder settings, such as enabling a symbology, setting its
 * minimum or maximum data length, or switching check-digit and addenda handling. The keys are
 * opaque IDs: the code only declares them and does no arithmetic or lookups on them. Each is a
 * compile-time constant, so Java copies its value into every class that uses it. Changing a value
 * therefore only takes effect in code that is recompiled against it.
 */
package pelvatia.kdc.sdk;

/**
 * The class has package-private access, so only code in pelvatia.kdc.sdk can name these keys. Keys
 * are grouped by symbology, and most keys in a group share every hex digit but the last. Do not
 * build a key from its neighbours, though: some groups also hold keys from a different numeric
 * range.
 */
class SWDecoderProperty {
    /**
     * The Aztec keys run from 0x1A027001 to 0x1A027005 but are declared out of numeric order. Keep
     * each name tied to its own literal when reordering or adding lines.
     */
    public static final int DEC_AZTEC_ENABLED = 0x1A027001;
    public static final int DEC_AZTEC_APPEND_ENABLED = 0x1A027004;
    public static final int DEC_AZTEC_APPEND_STRIP_INFO = 0x1A027005;
    public static final int DEC_AZTEC_MIN_LENGTH = 0x1A027002;
    public static final int DEC_AZTEC_MAX_LENGTH = 0x1A027003;

    public static final int DEC_CODABLOCK_A_MIN_LENGTH = 0x1A030002;
    public static final int DEC_CODABLOCK_A_MAX_LENGTH = 0x1A030003;

    public static final int DEC_CODABLOCK_F_MIN_LENGTH = 0x1A023002;
    public static final int DEC_CODABLOCK_F_MAX_LENGTH = 0x1A023003;

    /**
     * This key falls in the 0x4001xxxx range, unlike the two Code 11 length keys below it in the
     * 0x1A01Exxx range. Group membership is by name only.
     */
    public static final int DEC_CODE11_CHECK_DIGIT_MODE = 0x40011802;
    public static final int DEC_CODE11_MIN_LENGTH = 0x1A01E002;
    public static final int DEC_CODE11_MAX_LENGTH = 0x1A01E003;

    public static final int DEC_CODE128_FNC1_SUBSTITUTE = 0x1A014006;
    public static final int DEC_CODE128_FNC_TRANSMIT = 0x1A014007;
    /**
     * DEC_CODE128_PARTIAL (0x40010207) sits among Code 128 keys whose other values are 0x1A014002
     * to 0x1A014007. Any code that sorts or buckets keys by their high digits would put it
     * elsewhere.
     */
    public static final int DEC_CODE128_PARTIAL = 0x40010207;
    public static final int DEC_CODE128_APPEND_ENABLED = 0x1A014004;
    public static final int DEC_CODE128_ISBT_ENABLED = 0x1A014005;
    public static final int DEC_CODE128_MIN_LENGTH = 0x1A014002;
    public static final int DEC_CODE128_MAX_LENGTH = 0x1A014003;

    public static final int DEC_GS1_128_MIN_LENGTH = 0x1A015002;
    public static final int DEC_GS1_128_MAX_LENGTH = 0x1A015003;

    public static final int DEC_CODABAR_CHECK_DIGIT_MODE = 0x1A01F005;
    public static final int DEC_CODABAR_CONCAT_ENABLED = 0x1A01F007;
    public static final int DEC_CODABAR_MIN_LENGTH = 0x1A01F002;
    public static final int DEC_CODABAR_MAX_LENGTH = 0x1A01F003;
    public static final int DEC_CODABAR_START_STOP_TRANSMIT = 0x1A01F004;
    /**
     * 0xFD000007 has its top bit set, so as a Java int it is negative. Any range check that
     * assumes every key is positive, or any unsigned formatting, has to allow for this one.
     */
    public static final int DEC_CODABAR_VESTA = 0xFD000007;

    public static final int DEC_CODE39_APPEND_ENABLED = 0x1A016005;
    public static final int DEC_CODE39_BASE32_ENABLED = 0x1A016008;
    public static final int DEC_CODE39_CHECK_DIGIT_MODE = 0x1A016004;
    public static final int DEC_CODE39_ENABLED = 0x1A016001;
    public static final int DEC_CODE39_FULL_ASCII_ENABLED = 0x1A016006;
    public static final int DEC_CODE39_MIN_LENGTH = 0x1A016002;
    public static final int DEC_CODE39_MAX_LENGTH = 0x1A016003;
    public static final int DEC_CODE39_PARTIAL = 0x40010309;
    public static final int DEC_CODE39_START_STOP_TRANSMIT = 0x1A016007;

    public static final int DEC_CODE93_APPEND_ENABLED = 0x1A01D004;
    public static final int DEC_CODE93_HIGH_DENSITY = 0x40011104;
    public static final int DEC_CODE93_MIN_LENGTH = 0x1A01D002;
    public static final int DEC_CODE93_MAX_LENGTH = 0x1A01D003;

    /**
     * The TLC39 group declares a single key, the enable flag.
     */
    public static final int DEC_TLC39_ENABLED = 0x1A017001;

    public static final int DEC_HK25_ENABLED = 0x1A02C001;
    public static final int DEC_HK25_MIN_LENGTH = 0x1A02C002;
    public static final int DEC_HK25_MAX_LENGTH = 0x1A02C003;
    public static final int DEC_HK25_IMPROVE_BOUNDS = 0x40012603;

    public static final int DEC_HANXIN_MIN_LENGTH = 0x1A02B002;
    public static final int DEC_HANXIN_MAX_LENGTH = 0x1A02B003;

    public static final int DEC_I25_HIGH_DENSITY = 0x40010507;
    public static final int DEC_I25_MIN_LENGTH = 0x1A019002;
    public static final int DEC_I25_MAX_LENGTH = 0x1A019003;

    public static final int DEC_IATA25_MIN_LENGTH = 0x1A01B002;
    public static final int DEC_IATA25_MAX_LENGTH = 0x1A01B003;

    public static final int DEC_KOREA_POST_ENABLED = 0x1A100001;
    public static final int DEC_KOREA_POST_CHECK_DIGIT_TRANSMIT = 0x1A100004;
    public static final int DEC_KOREA_POST_MIN_LENGTH = 0x1A100002;
    public static final int DEC_KOREA_POST_MAX_LENGTH = 0x1A100003;

    public static final int DEC_M25_MIN_LENGTH = 0x1A01C002;
    public static final int DEC_M25_MAX_LENGTH = 0x1A01C003;

    public static final int DEC_MICROPDF_MIN_LENGTH = 0x1A025002;
    public static final int DEC_MICROPDF_MAX_LENGTH = 0x1A025003;

    public static final int DEC_MSI_ENABLED = 0x1A021001;
    public static final int DEC_MSI_MIN_LENGTH = 0x1A021002;
    public static final int DEC_MSI_MAX_LENGTH = 0x1A021003;

    public static final int DEC_NEC25_ENABLED = 0x1A02F001;
    public static final int DEC_NEC25_MIN_LENGTH = 0x1A02F002;
    public static final int DEC_NEC25_MAX_LENGTH = 0x1A02F003;

    public static final int DEC_RSS_EXPANDED_MIN_LENGTH = 0x1A022004;
    public static final int DEC_RSS_EXPANDED_MAX_LENGTH = 0x1A022005;

    public static final int DEC_S25_MIN_LENGTH = 0x1A01A002;
    public static final int DEC_S25_MAX_LENGTH = 0x1A01A003;

    public static final int DEC_TELEPEN_MIN_LENGTH = 0x1A020002;
    public static final int DEC_TELEPEN_MAX_LENGTH = 0x1A020003;

    public static final int DEC_TRIOPTIC_ENABLED = 0x1A018001;
    public static final int DEC_TRIOPTIC_SHORT_MARGIN = 0x40010308;

    /**
     * The addenda search-time key is listed with the EAN-13 keys, but its value is in the
     * 0x1A003xxx range rather than the 0x1A013xxx range that the EAN-13 keys use.
     */
    public static final int DEC_ADD_SEARCH_TIME_ADDENDA = 0x1A003004;
    public static final int DEC_EAN13_ISBN_ENABLED = 0x1A013007;
    public static final int DEC_EAN13_290_ADDENDA_REQUIRED = 0x1A013009;
    public static final int DEC_EAN13_2CHAR_ADDENDA_ENABLED = 0x1A013003;
    public static final int DEC_EAN13_5CHAR_ADDENDA_ENABLED = 0x1A013004;
    public static final int DEC_EAN13_ENABLED = 0x1A013001;
    public static final int DEC_EAN13_ADDENDA_REQUIRED = 0x1A013005;
    public static final int DEC_EAN13_ADDENDA_SEPARATOR = 0x1A013006;

    public static final int DEC_EAN8_ADDENDA_REQUIRED = 0x1A012005;
    public static final int DEC_EAN8_ADDENDA_SEPARATOR = 0x1A012006;
    public static final int DEC_EAN8_CHECK_DIGIT_TRANSMIT = 0x1A012002;
    public static final int DEC_EAN8_2CHAR_ADDENDA_ENABLED = 0x1A012003;
    public static final int DEC_EAN8_5CHAR_ADDENDA_ENABLED = 0x1A012004;

    public static final int DEC_UPCA_ADDENDA_REQUIRED = 0x1A010006;
    public static final int DEC_UPCA_ADDENDA_SEPARATOR = 0x1A010007;
    public static final int DEC_UPCA_CHECK_DIGIT_TRANSMIT = 0x1A010002;
    public static final int DEC_UPCA_NUMBER_SYSTEM_TRANSMIT = 0x1A010003;
    public static final int DEC_UPCA_2CHAR_ADDENDA_ENABLED = 0x1A010004;
    public static final int DEC_UPCA_5CHAR_ADDENDA_ENABLED = 0x1A010005;
    public static final int DEC_UPCA_TRANSLATE_TO_EAN13 = 0x1A010001;

    public static final int DEC_UPCE_EXPAND = 0x1A011003;
    public static final int DEC_UPCE_ADDENDA_REQUIRED = 0x1A011008;
    public static final int DEC_UPCE_ADDENDA_SEPARATOR = 0x1A011009;
    public static final int DEC_UPCE_CHECK_DIGIT_TRANSMIT = 0x1A011004;
    public static final int DEC_UPCE_NUMBER_SYSTEM_TRANSMIT = 0x1A011005;
    public static final int DEC_UPCE_2CHAR_ADDENDA_ENABLED = 0x1A011006;
    public static final int DEC_UPCE_5CHAR_ADDENDA_ENABLED = 0x1A011007;
    public static final int DEC_UPCE0_ENABLED = 0x1A011001;
    public static final int DEC_UPCE1_ENABLED = 0x1A011002;

    public static final int DEC_OCR_MODE = 0x1A02D001;
    /**
     * The OCR passport key begins 0x1B02D, while DEC_OCR_MODE begins 0x1A02D. The two are separate
     * keys that differ in the second hex digit.
     */
    public static final int DEC_OCR_PASSPORT_IGNORE_CHECKSUM = 0x1B02D006;

    public static final int DEC_COUPON_CODE_MODE = 0x1A006001;

    public static final int DEC_PDF417_MIN_LENGTH = 0x1A024002;
    public static final int DEC_PDF417_MAX_LENGTH = 0x1A024003;

    public static final int DEC_COMPOSITE_ENABLED = 0x1A026001;

    public static final int DEC_MAXICODE_MIN_LENGTH = 0x1A028002;
    public static final int DEC_MAXICODE_MAX_LENGTH = 0x1A028003;
    public static final int DEC_MAXICODE_MESSAGE_FORMAT = 0x40010603;

    public static final int DEC_DATAMATRIX_LOW_CONTRAST = 0x40010414;
    public static final int DEC_DATAMATRIX_MIN_LENGTH = 0x1A029002;
    public static final int DEC_DATAMATRIX_MAX_LENGTH = 0x1A029003;

    public static final int DEC_QR_MIN_LENGTH = 0x1A02A002;
    public static final int DEC_QR_MAX_LENGTH = 0x1A02A003;
    /**
     * 0x1B02A003 differs from DEC_QR_MAX_LENGTH (0x1A02A003) only in its second hex digit. Mixing
     * up these two literals would silently set the wrong option.
     */
    public static final int DEC_QR_USE_ALT_MICROQR_ID = 0x1B02A003;
    public static final int DEC_QR_WITHOUT_QZ = 0x40010905;

    public static final int DEC_POSTAL_ENABLED = 0x1A110001;
    public static final int DEC_PLANETCODE_CHECK_DIGIT_TRANSMIT = 0x1A130001;
    public static final int DEC_POSTNET_CHECK_DIGIT_TRANSMIT = 0x1A120001;

    public static final int DEC_GRIDMATRIX_MIN_LENGTH = 0x1A160002;
    public static final int DEC_GRIDMATRIX_MAX_LENGTH = 0x1A160003;

    /**
     * This key is not tied to any one symbology group. Its value, 0x40005025, is in the 0x4000xxxx
     * range.
     */
    public static final int DEC_LINEAR_DAMAGE_IMPROVEMENTS = 0x40005025;

    /**
     * The DotCode group declares a single key, the minimum length.
     */
    public static final int DEC_DOTCODE_MIN_LENGTH = 0x1A161002;
}
