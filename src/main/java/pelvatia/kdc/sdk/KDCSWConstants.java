/*
 * Gathers the fixed integer and enum values the SDK uses for barcode symbologies, postal groups,
 * decoder window and camera settings, and OCR templates. Every member is static, so the class
 * holds no state and callers read the values directly without an instance. Symbology identifiers
 * are hexadecimal constants, postal groups are small sequential integers, and the OCR template
 * values are single-bit flags that combine with bitwise OR.
 */
package pelvatia.kdc.sdk;

import com.honeywell.barcode.Symbology;

public class KDCSWConstants {
    /**
     * Each symbology identifier is a distinct fixed int, so changing one makes it stop equalling
     * any value saved or compared earlier.
     */
    public final static int SYMBOL_UPCA = 0x1A010011;
    /**
     * The 2- and 5-character addenda variants have their own identifiers, so each one must be
     * named on its own rather than derived from the base UPC-A value.
     */
    public final static int SYMBOL_UPCA_2CHAR_ADDENDA = 0x1A010004;
    public final static int SYMBOL_UPCA_5CHAR_ADDENDA = 0x1A010005;
    public final static int SYMBOL_UPCE0 = 0x1A011001;
    public final static int SYMBOL_UPCE1 = 0x1A011002;
    public final static int SYMBOL_UPCE_EXPAND = 0x1A011003;
    public final static int SYMBOL_UPCE_2CHAR_ADDENDA = 0x1A011006;
    public final static int SYMBOL_UPCE_5CHAR_ADDENDA = 0x1A011007;
    public final static int SYMBOL_EAN8 = 0x1A012001;
    public final static int SYMBOL_EAN8_2CHAR_ADDENDA = 0x1A012003;
    public final static int SYMBOL_EAN8_5CHAR_ADDENDA = 0x1A012004;
    public final static int SYMBOL_EAN13 = 0x1A013001;
    public final static int SYMBOL_EAN13_2CHAR_ADDENDA = 0x1A013003;
    public final static int SYMBOL_EAN13_5CHAR_ADDENDA = 0x1A013004;
    public final static int SYMBOL_EAN13_ISBN = 0x1A013007;
    public final static int SYMBOL_CODE128 = 0x1A014001;
    public final static int SYMBOL_GS1_128 = 0x1A015001;
    public final static int SYMBOL_CODE128_ISBT = 0x1A014005;
    public final static int SYMBOL_CODE39 = 0x1A016001;
    public final static int SYMBOL_COUPON_CODE = 0x1A006001;
    public final static int SYMBOL_TRIOPTIC = 0x1A018001;
    public final static int SYMBOL_I25 = 0x1A019001;
    public final static int SYMBOL_S25 = 0x1A01A001;
    public final static int SYMBOL_IATA25 = 0x1A01B001;
    public final static int SYMBOL_M25 = 0x1A01C001;
    public final static int SYMBOL_CODE93 = 0x1A01D001;
    public final static int SYMBOL_CODE11 = 0x1A01E001;
    public final static int SYMBOL_CODABAR = 0x1A01F001;
    public final static int SYMBOL_TELEPEN = 0x1A020001;
    public final static int SYMBOL_MSI = 0x1A021001;
    public final static int SYMBOL_RSS_14 = 0x1A022001;
    public final static int SYMBOL_RSS_LIMITED = 0x1A022002;
    public final static int SYMBOL_RSS_EXPANDED = 0x1A022003;
    public final static int SYMBOL_CODABLOCK_F = 0x1A023001;
    public final static int SYMBOL_PDF417 = 0x1A024001;
    public final static int SYMBOL_MICROPDF = 0x1A025001;
    public final static int SYMBOL_COMPOSITE = 0x1A026001;
    public final static int SYMBOL_COMPOSITE_WITH_UPC = 0x1A026004;
    public final static int SYMBOL_AZTEC = 0x1A027001;
    public final static int SYMBOL_MAXICODE = 0x1A028001;
    public final static int SYMBOL_DATAMATRIX = 0x1A029001;
    public final static int SYMBOL_DATAMATRIX_RECTANGLE = 0x40010402;
    public final static int SYMBOL_QR = 0x1A02A001;
    public final static int SYMBOL_NEC25 = 0x1A02F001;
    public final static int SYMBOL_GRID = 0x1A160001;
    public final static int SYMBOL_DOT = 0x1A161001;
    public final static int SYMBOL_HANXIN = 0x1A02B001;
    public final static int SYMBOL_HK25 = 0x1A02C001;
    public final static int SYMBOL_KOREA_POST = 0x1A100001;
    public final static int SYMBOL_OCR = 0x1A02D001;
    /**
     * Postal groups run 1 through 30 in sequence, and none of them equals any hexadecimal
     * symbology constant above, so the two kinds of value cannot collide.
     */
    public final static int SYMBOL_POSTAL_GROUP_1 = 1;
    public final static int SYMBOL_POSTAL_GROUP_2 = 2;
    public final static int SYMBOL_POSTAL_GROUP_3 = 3;
    public final static int SYMBOL_POSTAL_GROUP_4 = 4;
    public final static int SYMBOL_POSTAL_GROUP_5 = 5;
    public final static int SYMBOL_POSTAL_GROUP_6 = 6;
    public final static int SYMBOL_POSTAL_GROUP_7 = 7;
    public final static int SYMBOL_POSTAL_GROUP_8 = 8;
    public final static int SYMBOL_POSTAL_GROUP_9 = 9;
    public final static int SYMBOL_POSTAL_GROUP_10 = 10;
    public final static int SYMBOL_POSTAL_GROUP_11 = 11;
    public final static int SYMBOL_POSTAL_GROUP_12 = 12;
    public final static int SYMBOL_POSTAL_GROUP_13 = 13;
    public final static int SYMBOL_POSTAL_GROUP_14 = 14;
    public final static int SYMBOL_POSTAL_GROUP_15 = 15;
    public final static int SYMBOL_POSTAL_GROUP_16 = 16;
    public final static int SYMBOL_POSTAL_GROUP_17 = 17;
    public final static int SYMBOL_POSTAL_GROUP_18 = 18;
    public final static int SYMBOL_POSTAL_GROUP_19 = 19;
    public final static int SYMBOL_POSTAL_GROUP_20 = 20;
    public final static int SYMBOL_POSTAL_GROUP_21 = 21;
    public final static int SYMBOL_POSTAL_GROUP_22 = 22;
    public final static int SYMBOL_POSTAL_GROUP_23 = 23;
    public final static int SYMBOL_POSTAL_GROUP_24 = 24;
    public final static int SYMBOL_POSTAL_GROUP_25 = 25;
    public final static int SYMBOL_POSTAL_GROUP_26 = 26;
    public final static int SYMBOL_POSTAL_GROUP_27 = 27;
    public final static int SYMBOL_POSTAL_GROUP_28 = 28;
    public final static int SYMBOL_POSTAL_GROUP_29 = 29;
    public final static int SYMBOL_POSTAL_GROUP_30 = 30;
    /**
     * SYMBOL_ALL refers to the same array object as Symbology.SYMS; final only fixes the
     * reference, so writing into either array changes what both see.
     */
    public final static int[] SYMBOL_ALL = Symbology.SYMS;
    /**
     * Ordinals follow declaration order (OFF is 0, WINDOWING is 2), so reordering the constants
     * changes any value derived from ordinal().
     */
    public enum KDCSWDecoderWindowMode {OFF, CENTERING, WINDOWING};
    public enum KDCSWDecoderCameraType {REAR_FACING, FRONT_FACING};
    /**
     * Each OCR template occupies its own bit: user plus ISBN gives 0x0001 | 0x0004 = 0x0005, and
     * 0x0005 & 0x0008 is 0, so price-field is not active.
     */
    public final static int OCR_ACTIVE_USER_TEMPLATE = 0x0001;
    public final static int OCR_ACTIVE_PASSPORT_TEMPLATE = 0x0002;
    public final static int OCR_ACTIVE_ISBN_TEMPLATE = 0x0004;
    public final static int OCR_ACTIVE_PRICE_FIELD_TEMPLATE = 0x0008;
    /**
     * MICR is the highest bit here, so all five templates together give 0x001F.
     */
    public final static int OCR_ACTIVE_MICR_TEMPLATE = 0x0010;

}
