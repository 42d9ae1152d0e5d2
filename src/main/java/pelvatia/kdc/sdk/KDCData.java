/*
 * Holds and decodes one packet received from a KDC scanner: barcode, GPS, MSR, NFC, UHF inventory,
 * key event or application-format data. The caller first classifies the packet's type byte with
 * the Is... predicates. It then sets _rawData, _data, _dataType and _isEncrypted, and calls the
 * parse method that matches the type. parseGPSData cuts the location tail out of _data,
 * parseMSRData optionally AES-decrypts, parseNFCData splits a UID from the tag payload,
 * parseUHFList walks length-prefixed records, and parseApplicationData unpacks symbology, step and
 * quantity from packed bits. Getters expose the results, and toBundle with readFromParcel carry
 * the object across Parcel boundaries by key name and enum ordinal.
 */
package pelvatia.kdc.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import pelvatia.kdc.sdk.KDCConstants.AppDataType;
import pelvatia.kdc.sdk.KDCConstants.DataType;
import pelvatia.kdc.sdk.KDCConstants.NFCTag;
import pelvatia.kdc.sdk.KDCConstants.Symbology;
import pelvatia.kdc.sdk.KDCConstants.UHFDataType;

/**
 * This class contains all the data related to a scan event or a data packet.
 * Many of member variables are filled based on the data received by a particular scan event or a packet.
 * Use {@link KDCData#GetDataType()} to determine if received data belongs to barcode, MSR, or GPS data packet.<br>
 * If received scan event contains both Barcode &amp; GPS data or MSR &amp; GPS data
 * then both GPS and actual barcode/MSR data can be obtained in a single data packet.
 * Simply use respective fields to retrieve data from this class for all the possible combinations.<br>
 * To get particular data, following getters are used. <br>
 * {@link KDCData#GetBarcodeData()} for barcode/QR code data <br>
 * {@link KDCData#GetMSRData()} for MSR data <br>
 * {@link KDCData#GetNFCData()} for non encrypted NFC data <br>
 * {@link KDCData#GetNFCUID()} or {@link KDCData#GetNFCUIDReversed()} for NFC UID <br>
 * {@link KDCData#GetGPSData()} for GPS location <br>
 * <br>
 * All other getters are used to obtain the necessary information associated with a particular scan event or a data packet.
 */
@SuppressWarnings("WeakerAccess")
public class KDCData implements Parcelable {
    /**
     * Maps the low six bits of a type byte to a symbology for 1D devices, as parseApplicationData
     * uses it; the index is the hex shown beside each entry, so 21 entries cover 0x00 to 0x14 and
     * a larger index lands in the ArrayIndexOutOfBoundsException handler there, giving UNDEFINED.
     */
    final static Symbology[] _laserSymbologyMap  =
    {	/* 00 */    Symbology.EAN13,
                    /* 01 */    Symbology.EAN8,
                    /* 02 */    Symbology.UPCA,
                    /* 03 */    Symbology.UPCE,

                    /* 04 */    Symbology.CODE39,
                    /* 05 */    Symbology.ITF14,
                    /* 06 */    Symbology.CODE128,
                    /* 07 */    Symbology.I2OF5,

                    /* 08 */    Symbology.CODABAR,
                    /* 09 */    Symbology.GS1128,
                    /* 0A */    Symbology.CODE93,
                    /* 0B */    Symbology.CODE35,

                    /* 0C */    Symbology.UNDEFINED,
                    /* 0D */    Symbology.UNDEFINED,
                    /* 0E */    Symbology.BOOKLANDEAN,
                    /* 0F */    Symbology.GS1_OMNI,

                    /* 10 */    Symbology.GS1_LIMITED,
                    /* 11 */    Symbology.GS1_EXPANDED,
                    /* 12 */    Symbology.UNDEFINED,
                    /* 13 */    Symbology.UNDEFINED,

                    /* 14 */    Symbology.SOCIAL
    };

    /**
     * Counterpart of _laserSymbologyMap for 2D devices, with 48 entries covering 0x00 to 0x2F; the
     * same code can name a different symbology here, for example 0x06 is EAN8 in this table but
     * CODE128 in the laser table, so the table must be chosen by device kind.
     */
    final static Symbology[] _cameraSymbologyMap  =
    {	/* 00 */    Symbology.CODE32,
                    /* 01 */    Symbology.TRIOPTIC,
                    /* 02 */    Symbology.KOREA_POST,
                    /* 03 */    Symbology.AUSTRALIAN_POST,

                    /* 04 */    Symbology.BRITISH_POST,
                    /* 05 */    Symbology.CANADIAN_POST,
                    /* 06 */    Symbology.EAN8,
            /* 07 */    Symbology.UPCE,

            /* 08 */    Symbology.GS1128,
                    /* 09 */    Symbology.JAPANESE_POST,
                    /* 0A */    Symbology.KIX_POST,
                    /* 0B */    Symbology.PLANET_CODE,
                    /* 0C */    Symbology.OCR,
                    /* 0D */    Symbology.POSTNET,
                    /* 0E */    Symbology.CHINA_POST,
                    /* 0F */    Symbology.MICROPDF417,
                    /* 10 */    Symbology.TLC39,
                    /* 11 */    Symbology.POSICODE,
                    /* 12 */    Symbology.CODABAR,
                    /* 13 */    Symbology.CODE39,
                    /* 14 */    Symbology.UPCA,
                    /* 15 */    Symbology.EAN13,
                    /* 16 */    Symbology.I2OF5,
                    /* 17 */    Symbology.S2OF5IATA,
                    /* 18 */    Symbology.MSI,
                    /* 19 */    Symbology.CODE11,
                    /* 1A */    Symbology.CODE93,
                    /* 1B */    Symbology.CODE128,
                    /* 1C */    Symbology.CODE49,
                    /* 1D */    Symbology.MATRIX2OF5,
                    /* 1E */    Symbology.PLESSEY_CODE,
                    /* 1F */    Symbology.CODE16K,
                    /* 20 */    Symbology.CODABLOCK_F,
                    /* 21 */    Symbology.PDF417,
                    /* 22 */    Symbology.QR_CODE,
                    /* 23 */    Symbology.TELEPEN,
                    /* 24 */    Symbology.VERICODE,
                    /* 25 */    Symbology.DATA_MATRIX,
                    /* 26 */    Symbology.MAXICODE,
                    /* 27 */    Symbology.GS1_OMNI,
                    /* 28 */    Symbology.GS1_LIMITED,
                    /* 29 */    Symbology.AZTEC_CODE,
                    /* 2A */    Symbology.GS1_EXPANDED,
                    /* 2B */    Symbology.HANXIN,
                    /* 2C */    Symbology.UNDEFINED,
            /* 2D */    Symbology.DRIVER_LICENSE,
            /* 2E */    Symbology.GS1_DATA_MATRIX,
            /* 2F */    Symbology.SOCIAL
    };

    /**
     * NFC tag types indexed by code 0x00 to 0x0E, matching the 0 to 14 range given in the _nfcTag
     * field doc; an index of 15 or more falls outside the array.
     */
    final static NFCTag[] _nfcTagType =
    {	/* 00 */    NFCTag.NDEF_TYPE1,
                    /* 01 */    NFCTag.NDEF_TYPE2,
                    /* 02 */    NFCTag.RFID,
                    /* 03 */    NFCTag.CALYPSO,
                    /* 04 */    NFCTag.MIFARE_4K,
                    /* 05 */    NFCTag.TYPE_A,
                    /* 06 */    NFCTag.TYPE_B,
                    /* 07 */    NFCTag.FELICA,
                    /* 08 */    NFCTag.JEWEL,
                    /* 09 */    NFCTag.MIFARE_1K,
                    /* 0A */    NFCTag.MIFARE_UL_C,
                    /* 0B */    NFCTag.MIFARE_UL,
                    /* 0C */    NFCTag.MIFARE_DESFIRE,
                    /* 0D */    NFCTag.ISO15693,
                    /* 0E */    NFCTag.UNDEFINED
    };

    private static final int _BARCODE_START = 0x00;
    /**
     * Type-byte ranges after masking to 0..255: 1D devices send barcodes as 0x00..0x1D and GPS as
     * 0x1E, 2D devices send barcodes as 0x00..0x3D, GPS as 0x3E and key events as 0x3F, while NFC
     * uses 0x70..0x7D and MSR 0x7E plain or 0xFE encrypted.
     */
    private static final int _BARCODE_1D_END = 0x1D;
    private static final int _BARCODE_2D_END = 0x3D;
    private static final int _GPS_1D = 0x1E;
    private static final int _GPS_2D = 0x3E;
    private static final int _KEY_EVENT = 0x3F;
    private static final int _NFC_START = 0x70;
    private static final int _NFC_END = 0x7D;
    private static final int _MSR_NON_ENCRYPTED = 0x7E;
    private static final int _MSR_ENCRYPTED = 0xFE;
    /**
     * Turns a sign-extended byte into its unsigned value, so (byte) 0xFE, which reads as -2,
     * compares as 254.
     */
    private static final int BIT_MASK = 0xFF;
    private static final int _BARCODE_TYPE_MASK = 0x7F;
    private static final int _APP_DATA_BYTE = 0xFF;
    /**
     * An application-format type byte packs the step in its top two bits and a symbology index in
     * its low six bits; the packet's first data byte must be 0xFF, and its second packs a
     * non-compliance flag in bit 7 with a quantity in bits 0 to 6.
     */
    private static final int _APP_DATA_STEP_MASK = 0xC0;
    private static final int _APP_DATA_BARCODE_TYPE_MASK = 0x3F;
    private static final int _APP_DATA_TYPE_MASK = 0x80;
    private static final int _APP_DATA_QUANTITY_MASK = 0x7F;
    /**
     * Markers searched for in decoded text: everything from MSR_SUFFIX on is dropped from
     * decrypted MSR text, and GPS_SUFFIX starts the location tail that parseGPSData cuts off
     * _data.
     */
    private static final String MSR_SUFFIX = "<M/S|R]";
    private static final String GPS_SUFFIX = "<G|P/S]";
    private static final String STR_EMPTY = "";

    /**
     * Indicates if the data is encrypted or not.
     * Always false in terms of barcode and non encrypted NFC data.
     * In case of MSR data, it shows if received data is encrypted or not.
     * True if MSR data is encrypted.
     * False if otherwise.
     *
     * @return <b>true</b> if MSR data is encrypted, false if non-encrypted or for barcode or NFC.
     */
    boolean _isEncrypted;

    /**
     * Indicates the length of barcode data received in Byte.
     * If it is MSR data, it shows the number of byte of actual(decrypted) MSR data.
     *
     * @return the number of byte of barcode data for barcode and the number of byte of decrypted MSR data for MSR data.
     */
    int _dataLength;

    /**
     * Byte representation of barcode data received from scanner.
     * If it is a MSR data, it shows the RAW encrypted MSR data received from MSR data packet.
     *
     * @return for barcode, this shows RAW barcode data. For MSR data, the RAW MSR data is shown.
     */
    byte[] _rawData;

    /**
     * String representation of barcode data received from scanner.
     * If it is a MSR data, it shows the stringified encrypted MSR.
     *
     * @return for barcode, this shows string converted barcode data. For MSR data, this shows the stringified encrypted MSR data.
     */
    String _data;

    /**
     * Actual GPS location in latitude and longitude separated by comma
     *
     * @return latitude, longitude with decimal point
     */
    String _gpsData;

    /**
     * Raw data received as a string that can come from barcode, MSR, GPS, or NFC.
     *
     * @return Raw data received from KDC as a string
     */
    String _record;

    /**
     * NFC UID information received in HEX form and trimmed(without space)
     *
     * @return NFC UID
     */
    String _nfcUID;

    /**
     * Reversed NFC UID information received in HEX form and trimmed(without space)
     *
     * @return Reversed NFC UID
     */
    String _nfcUIDReversed;

    /**
     * NFC Data (Actual Data that starts from offset 16, UID portion is removed) encoded in HEX form.
     *
     * @return NFC Data in HEX form
     */
    String _nfcData;

    /**
     * Returns NFC Data(Actual Data that starts from offset 16, UID portion is removed) in byte array.
     * To get the length of NFC data, use  {@link KDCData#GetNFCDataBytesLength()} or _nfcRawData.length.
     *
     * @return NFC Data in byte array
     */
    byte[] _nfcRawData;

    /**
     * NFC tag type.
     *
     * @return NFC tag type value from 0 to 14.
     */
    NFCTag _nfcTag;

    /**
     * Returns decrypted MSR data in byte array.
     *
     * @return decrypted MSR data in byte array.
     */
    byte[] _msrRawData;

    /**
     * Returns decrypted MSR data in string.
     * If the received MSR data is not encrypted or failed to decrypt, it holds the received MSR data as it is.
     *
     * @return decrypted MSR data if it is successfully decrypted.
     */
    String _msrData;


    /**
     * Data Time stamp when data was received. By using this date, one can find out when the data was sent to Android phone.
     */
    Date _timestamp;

    /**
     * Type of received data. This shows which type(barcode, NFC, MSR, etc.) of data was received.
     *
     * @return Type of received data from {@link KDCConstants.DataType}
     */
    DataType _dataType;

    /**
     * Symbology(Barcode type) of received barcode data.This is used only in barcode data.It shows whether the scanned barcode is Code128 or UPCA, QR, etc.Data Symbology of this packet.
     * If it is a barcode data, this shows the type of barcode symbol.If it is GPS or MSR data, it will be UNDEFINED.
     *
     * @return barcode symbology type
     */
    Symbology _barcodeSymbology;

    /**
     * Filled only by parseKeyEvent, which also resets it to null for every other packet type.
     */
    private String _keyEvent;
    /**
     * Step, compliance type and quantity are set only by parseApplicationData and otherwise keep
     * 0, UNKNOWN and 0.
     */
    private int _appStep;
    private AppDataType _appDataType;
    private int _appQuantity;
    /**
     * Signed decimal degrees set by calculateLocation; they hold -1.0F until a GPS tail has been
     * parsed.
     */
    private float _longitude = -1.0F;
    private float _latitude = -1.0F;

    /**
     * UHF inventory results; parseUHFList fills the three lists together, so position i in each
     * refers to the same tag read.
     */
    private UHFDataType _uhfDataType;
    private ArrayList<String> _uhfList;
    private ArrayList<Integer> _uhfRssiList;
    private ArrayList<Double> _uhfFrequencyList;
    /**
     * Gives every enum field a non-null default because toBundle calls ordinal() on each of them
     * and would throw on null; the lists start empty so parseUHFList can append to them. Byte
     * arrays, strings and _timestamp stay null until the caller sets them.
     */
    KDCData() {
        _dataType = DataType.UNKNOWN;
        _appDataType = AppDataType.UNKNOWN;

        _barcodeSymbology = Symbology.UNDEFINED;
        _nfcTag = NFCTag.UNDEFINED;
        _uhfDataType = UHFDataType.EPC;
        _uhfList = new ArrayList<>();
        _uhfRssiList = new ArrayList<>();
        _uhfFrequencyList = new ArrayList<>();
    }

    /**
     * Rebuilds an instance from a Parcel written by writeToParcel; only the field initialisers run
     * first, so every other field comes from the Bundle.
     */
    KDCData(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Swaps elements from both ends toward the middle in place; arrays of length 0 or 1 are left
     * unchanged because the loop condition fails at once.
     */
    private static void reverseArray(byte[] array) {
        int j = array.length - 1;

        for (int i = 0; i < j; i++, j--) {
            byte temp = array[i];
            array[i] = array[j];
            array[j] = temp;
        }
    }

    /**
     * Hex-encodes length bytes starting at pos, two uppercase digits per byte, so {0x0A, 0xF3}
     * gives "0AF3"; a null array or a range past the end yields an empty string rather than an
     * exception.
     */
    private static String convertBytesToHexString(byte[] bytes, int pos, int length) {
        StringBuilder sb = new StringBuilder();

        if (bytes != null && pos + length <= bytes.length)
            for (int i = 0; i < length; i++) {
                byte b = bytes[pos + i];
                // Masking with 0xff keeps negative bytes from being formatted as sign-extended
                // values.
                sb.append(String.format("%02X", b & 0xff));
            }

        return sb.toString();
    }

    /**
     * Hex-encodes the whole array; unlike the ranged overload, the array must be non-null, since
     * iterating over null throws NullPointerException.
     */
    private static String convertBytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }

    /**
     * Byte representation of barcode data received from scanner.
     * If it is a MSR data, it shows the RAW encrypted MSR data received from MSR data packet.
     *
     * @return raw data in byte array
     */
    public byte[] GetDataBytes() {
        // Returns the same array as GetBarcodeDataBytes without copying, so changes made by the
        // caller alter this object.
        return _rawData;
    }

    /**
     * Indicates the length of barcode data received in Byte.
     * If it is MSR data, it shows the number of byte of actual(decrypted) MSR data.
     *
     * @return the number of byte of barcode data for barcode and the number of byte of decrypted MSR data for MSR data.
     */
    public int GetDataBytesLength() {
        return _dataLength;
    }

    /**
     * String representation of barcode data received from scanner.
     * If it is a MSR data, it shows the stringified encrypted MSR.
     *
     * @return for barcode, this shows string converted barcode data. For MSR data, this shows the stringified encrypted MSR data.
     */
    public String GetData() {
        return _data;
    }

    /**
     * Returns barcode data in byte array.
     * This api is used to reduce the confusion since _rawData has also a byte representation of scanned barcode data.
     *
     * @return barcode data in byte array.
     * @see KDCData#GetBarcodeData()
     */
    public byte[] GetBarcodeDataBytes() {
        return _rawData;
    }

    /**
     * Returns the length of barcode data received in Byte.
     * For decrypted MSR data, Use {@link KDCData#GetMSRDataBytesLength()}
     *
     * @return the number of byte of barcode data.
     * @see KDCData#GetBarcodeData()
     */
    public int GetBarcodeDataBytesLength() {
        return _dataLength;
    }

    /**
     * String representation of barcode data received from scanner.
     * If it is a MSR data, it shows the stringified encrypted MSR.
     *
     * @return for barcode, this shows string converted barcode data. For MSR data, this shows the stringified encrypted MSR data.
     * @see KDCData#GetData()
     * @see KDCData#GetBarcodeData()
     */
    public String GetBarcodeData() {
        return _data;
    }

    /**
     * Returns decrypted MSR data in byte array.
     *
     * @return decrypted MSR data in byte array.
     */
    public byte[] GetMSRDataBytes() {
        return _msrRawData;
    }

    /**
     * Returns the length of Decrypted MSR data received in Byte.
     * For Barcode data, Use {@link KDCData#GetBarcodeDataBytesLength()}
     *
     * @return the number of byte of Decrypted MSR data.
     * @see KDCData#GetBarcodeData()
     */
    public int GetMSRDataBytesLength() {
        return _dataLength;
    }

    /**
     * Returns the decrypted MSR data string.
     * If decryption fails, returns raw MSR data(encrypted) in string format.
     *
     * @return string converted MSR data.
     * @see KDCData#GetData()
     * @see KDCData#GetMSRData()
     */
    public String GetMSRData() {
        return _msrData;
    }

    /**
     * Returns actual GPS location that contains latitude and logitude with commas in between.
     *
     * @return latitude, longitude with decimal point.
     */
    public String GetGPSData() {
        return _gpsData;
    }

    /**
     * Returns NFC UID in hex string.
     * <p>
     * Note that this value is not reversed UID.
     *
     * @return NFC UID
     */
    public String GetNFCUID() {
        return _nfcUID;
    }

    /**
     * Returns NFC UID with reverse order.
     *
     * @return NFC UID in hex string
     */
    public String GetNFCUIDReversed() {
        return _nfcUIDReversed;
    }

    /**
     * Returns NFC Data in hex string. To get the NFC data, use GetNFCDataBytes() or GetNFCDataBase64().
     *
     * @return NFC data in hex string.
     */
    public String GetNFCData() {
        return _nfcData;
    }

    /**
     * Returns NFC data(except UID portion) in byte array.
     *
     * @return NFC Data in byte array
     */
    public byte[] GetNFCDataBytes() {
        return _nfcRawData;
    }

    /**
     * Returns the length of NFC data(except UID portion).
     *
     * @return NFC Data length
     */
    public int GetNFCDataBytesLength() {
        // A tag read that carries only a UID has no NFC data.
        return (_nfcRawData != null) ? _nfcRawData.length : 0;
    }

    /**
     * Returns Base64 converted string value of NFC Data. Encoded in Base64 format.
     *
     * @return Base64 converted NFC data except UID portion.
     */
    public String GetNFCDataBase64() {
        // Base64.DEFAULT inserts line breaks into long output and ends with a newline; null is
        // returned when the tag carried only a UID or no NFC parse has run.
        return (_nfcRawData != null) ? Base64.encodeToString(_nfcRawData, Base64.DEFAULT) : null;
    }

    /**
     * Returns a list of UHF items. This is used for only retrieving inventory operations.
     * <p>
     * Note that if you want to get what kind of data is contained, you can use {@link #GetUHFListDataType()}.
     *
     * @return UHF items list
     * @see #GetUHFListDataType()
     */
    public ArrayList<String> GetUHFList() {
        // Returns the live list held by this object, so changes made by the caller show up here
        // and in toBundle.
        return _uhfList;
    }

    /**
     * Returns the datatype of the items in the UHF list.
     * <p>
     * Note that EPC is the default datatype.
     *
     * @return UHF datatype
     */
    public UHFDataType GetUHFListDataType() {
        return _uhfDataType;
    }

    /**
     * Returns a list of UHF RSSI. The value corresponds 1:1 with the list of UHF item.
     * This is used for only retrieving inventory operations.
     *
     * @return UHF RSSI List
     */
    public ArrayList<Integer> GetUHFRssiList() {
        // Live list aligned by index with GetUHFList and with the frequency list.
        return _uhfRssiList;
    }
    /**
     * Data Time stamp when data was received. By using this date, one can find out when the data was sent to Android phone.
     *
     * @return data time stamp
     */
    public Date GetTimestamp() {
        return _timestamp;
    }

    /**
     * Symbology(Barcode type) of received barcode data.This is used only in barcode data.
     * It shows whether the scanned barcode is Code128 or UPCA, QR, etc.
     * If it is GPS or MSR data, it will be UNDEFINED.
     *
     * @return barcode symbology type
     */
    public Symbology GetBarcodeSymbology() {
        return _barcodeSymbology;
    }

    /**
     * NFC tag type.
     *
     * @return NFC tag type value from 0 to 14.
     */
    public NFCTag GetNFCTagType() {
        return _nfcTag;
    }

    /**
     * Raw data received as a string that can come from barcode, MSR, GPS, or NFC.
     *
     * @return raw data received from KDC as a string
     */
    public String GetRecord() {
        return _record;
    }

    /**
     * Type of received data. This shows which type(barcode, NFC, MSR, etc.) of data was received.
     *
     * @return type of received data from {@link KDCConstants.DataType}.
     */
    public DataType GetDataType() {
        return _dataType;
    }

    /**
     * The function key event when it was received from KDC.
     *
     * @return the function key event when key was pressed in KDC.
     */
    public String GetKeyEvent() {
        return _keyEvent;
    }

    /**
     * Get Application Format Data Step Byte.
     *
     * @return Step Byte
     */
    public int GetAppStep() {
        return _appStep;
    }

    /**
     * Get Application Format Data Type Byte. This is used for to check if it is compliant or not.
     *
     * @return Type Byte
     */
    public AppDataType GetAppDataType() {
        return _appDataType;
    }

    /**
     * Get Application Format Data Quantity Byte.
     *
     * @return Quantity
     */
    public int GetAppQuantity() {
        return _appQuantity;
    }

    /**
     * Returns if passed value is for barcode data or not.
     *
     * @param type      barcode type
     * @param is2DKDC   KDC is 2D or not
     * @return barcode data(true) or not
     */
    boolean IsBarcodeData(boolean is2DKDC, int type) {
        // Masking first makes byte values above 0x7F, which arrive negative, compare as 128..255,
        // so they never count as barcode.
        type = type & BIT_MASK;
        // 2D devices use the wider range, so 0x1E, the GPS code of a 1D device, counts as barcode
        // data here.
        if (is2DKDC)
            return type <= _BARCODE_2D_END;
        else
            return type <= _BARCODE_1D_END;
    }

    /**
     * Returns if passed value is for GPS data or not.
     *
     * @param type      barcode type
     * @param is2DKDC   KDC is 2D or not
     * @return GPS data(true) or not
     */
    boolean IsGPSData(boolean is2DKDC, int type) {
        type = type & BIT_MASK;
        if (is2DKDC)
            return type == _GPS_2D;
        else
            return type == _GPS_1D;
    }

    /**
     * Returns if passed value is for NFC data or not.
     *
     * @param type barcode type
     * @return NFC data(true) or not
     */
    boolean IsNFCData(int type) {
        type = type & BIT_MASK;
        // True for 0x70..0x7D inclusive, with both bounds checked after masking.
        return !(type < _NFC_START | type > _NFC_END);
    }

    /**
     * Returns if MSR data is not encrypted or not
     *
     * @param type barcode type
     * @return true if MSR data is not encrypted
     */
    boolean IsMSRNonEncrypted(int type) {
        return (type & BIT_MASK) == _MSR_NON_ENCRYPTED;
    }

    /**
     * Returns if MSR data received is encrypted or not
     *
     * @param type barcode type
     * @return MSR data(true) or not
     */
    boolean IsMSREncrypted(int type) {
        return (type & BIT_MASK) == _MSR_ENCRYPTED;
    }

    /**
     * Determines if received data has key event or not.
     *
     * @param type barcode type
     * @return true if data contains key event.
     */
    boolean isKeyEvent(int type) {
        return (type & BIT_MASK) == _KEY_EVENT;
    }

    /**
     * Acts only on MSR packets, and _rawData and _data must already hold the received payload.
     * Decryption is tried only when the packet is encrypted and the caller enables it. Any
     * failure, like the plain case, falls back to the received bytes and string unchanged, so
     * _msrRawData and _msrData are always assigned for MSR data.
     */
    void parseMSRData(boolean bDecryptionEnabled, byte[] msrKey) {
        boolean bDecryptionSuccess = false;
        if (_dataType == DataType.MSR) {
            if (_isEncrypted & bDecryptionEnabled) {
                // AES128 Ecrypted
                byte[] decryptedMSRData = decryptMSRData(msrKey);
                if (decryptedMSRData != null) {
                    _msrRawData = decryptedMSRData;
                    // Decrypted bytes become text with the platform default charset.
                    _msrData = new String(decryptedMSRData);
                    int subStrIndx = _msrData.indexOf(MSR_SUFFIX);
                    // Text from the marker on is dropped; a marker at index 0 is left in place
                    // because only positions after the first character count.
                    if (subStrIndx > 0)
                        _msrData = _msrData.substring(0, subStrIndx);
                    bDecryptionSuccess = true;
                }
            }

            if (!bDecryptionSuccess) {
                _msrRawData = _rawData;
                _msrData = _data;
            }
        }
    }

    /**
     * Handles two layouts. On a KDC450UHF model or with UHF attached, the whole payload is tag
     * data, shown as hex in BINARY format and as text otherwise, and no UID is set. Otherwise byte
     * 0 holds the UID length, the UID follows, and tag data starts at offset 16.
     */
    void parseNFCData(KDCDeviceInfo deviceInfo) {
        if (deviceInfo != null && (deviceInfo.getModelConfig() == KDCConstantsPrivate.KDC.ModelConfig.KDC450UHF || deviceInfo.isUHFAttached()))
        {
            // _rawData must be non-null here; the copy keeps _nfcRawData independent of the
            // received array.
            _nfcRawData = new byte[_rawData.length];
            System.arraycopy(_rawData, 0, _nfcRawData, 0, _rawData.length);

            if (deviceInfo.getUhfDataFormat() == KDCConstants.UHFDataFormat.BINARY)
            {
                _nfcData = convertBytesToHexString(_nfcRawData);
            }
            else
            {
                _nfcData = new String(_nfcRawData);
            }
        }
        else {
            if (_rawData.length == 0)
                return;
            // The length is clamped to the bytes that follow, so a length byte of 0x20 in a
            // 10-byte packet reads a 9-byte UID. Example: 20 bytes with byte 0 equal to 7 give a
            // UID from bytes 1 to 7 and 4 data bytes from offset 16.
            int uidLength = Math.min(_rawData[0] & BIT_MASK, _rawData.length - 1);
            byte[] nfcuid = new byte[uidLength];

            System.arraycopy(_rawData, 1, nfcuid, 0, uidLength);
            // The forward hex must be taken before reverseArray, which flips nfcuid in place.
            _nfcUID = convertBytesToHexString(nfcuid);

            // Reverse NFC UID
            reverseArray(nfcuid);
            _nfcUIDReversed = convertBytesToHexString(nfcuid);

            // A packet of 16 bytes or fewer leaves _nfcRawData and _nfcData null, which
            // GetNFCDataBytesLength reports as 0.
            if (_rawData.length <= 16)// only UID is present, no NFC raw data
            {
                return;
            }
            _nfcRawData = new byte[_rawData.length - 16];
            System.arraycopy(_rawData, 16, _nfcRawData, 0, _rawData.length - 16);
            _nfcData = convertBytesToHexString(_nfcRawData);
        }
    }

    /**
     * Expects _data to be non-null. When the GPS marker is present, the tail is removed from _data
     * and parsed as latitude,pole;longitude,pole; with each value in degree-minute form. Example:
     * "ABC<G|P/S]3723.45,N;12158.30,W;" leaves _data as "ABC" and gives a latitude near 37.3908
     * and a longitude near -121.9717.
     */
    void parseGPSData() {
        final int gpsIndex = _data.indexOf(GPS_SUFFIX);
        // With no marker, _data and every GPS field stay as they were.
        if (gpsIndex > -1) {
            String gpsData = _data.substring(gpsIndex);

            _data = _data.substring(0, gpsIndex);  //get rid of gpsData string from _data

            // Each field must be followed by its separator, since indexOf returning -1 would make
            // substring throw StringIndexOutOfBoundsException.
            int idx = gpsData.indexOf("]") + 1;    //get latitude
            gpsData = gpsData.substring(idx);
            idx = gpsData.indexOf(",");
            String latitude = gpsData.substring(0, idx);  // ##mm.mm

            gpsData = gpsData.substring(idx + 1);   //get latitude pole
            idx = gpsData.indexOf(";");
            String latitudePole = gpsData.substring(0, idx);

            // Any pole text other than N is taken as south.
            boolean isLatSouth = !"N".equalsIgnoreCase(latitudePole);  //If it is not "N" then it is "S" as well

            gpsData = gpsData.substring(idx + 1);    //get longitude
            idx = gpsData.indexOf(",");
            String longitude = gpsData.substring(0, idx);  // ##mm.mm

            gpsData = gpsData.substring(idx + 1);   //get longitude pole
            idx = gpsData.indexOf(";");
            String longitudePole = gpsData.substring(0, idx);

            // Only W makes the longitude negative; any other text leaves it east.
            boolean isLngWest = "W".equalsIgnoreCase(longitudePole);

            calculateLocation(isLatSouth, isLngWest, latitude, longitude);
            // Locale.US keeps the decimal separator a period, so the comma between the two numbers
            // stays unambiguous; %f prints six decimals.
            _gpsData = String.format(Locale.US, "%f,%f", _latitude, _longitude);
        }
    }

    /**
     * Decodes the key bytes with the platform default charset, and clears _keyEvent for every
     * other type so no earlier value remains.
     */
    void parseKeyEvent() {
        if (_dataType == DataType.KEY_EVENT && _rawData != null) {
            _keyEvent = new String(_rawData);
        } else {
            _keyEvent = null;
        }
    }

    /**
     * Parses application data format data.
     *
     * @param is2D   2D KDC or not
     * @param type   barcode type
     * @param data   packet data
     * @param length data length
     */
    void parseApplicationData(boolean is2D, int type, byte[] data, int length) {
        // Accepted only when data is non-null, its array length equals length and its first byte
        // is 0xFF; data must also hold at least two bytes because data[1] is read outside the try.
        // Otherwise nothing changes.
        if (data != null && data.length == length && data[0] == (byte) _APP_DATA_BYTE) {
            _dataType = DataType.BARCODE;
            // An index beyond the chosen table, such as 0x15..0x3F on a 1D device, is caught and
            // gives UNDEFINED.
            try {
                if (is2D)
                    _barcodeSymbology = _cameraSymbologyMap[(type & _APP_DATA_BARCODE_TYPE_MASK)];
                else
                    _barcodeSymbology = _laserSymbologyMap[(type & _APP_DATA_BARCODE_TYPE_MASK)];
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                _barcodeSymbology = Symbology.UNDEFINED;
            }

            // Example: type 0x86 gives symbology index 0x06 and step (0x80 >> 6) = 2; a second
            // data byte of 0x85 gives NONCOMPLIANT with quantity 5.
            _appStep = (type & _APP_DATA_STEP_MASK) >> 6;
            _appDataType = (data[1] & _APP_DATA_TYPE_MASK) != 0 ? AppDataType.NONCOMPLIANT : AppDataType.COMPLIANT;
            _appQuantity = data[1] & _APP_DATA_QUANTITY_MASK;
        }
    }

    /**
     * After the data-type byte comes a series of records. Each has a length byte counting the item
     * plus three more bytes, one RSSI byte, a two-byte big-endian frequency, then the item.
     * Example: 07 C8 03 84 followed by four bytes adds RSSI -56, frequency 900.0 and a four-byte
     * item. deviceInfo must be non-null, and the lists are appended to, so each call adds to what
     * they already hold.
     */
    void parseUHFList(KDCDeviceInfo deviceInfo) {
        int index = 0;
        if (_rawData == null)
            return;

        // If the raw data contains at least 1 byte, then the first byte shows UHF Datatype.
        if (_rawData.length >= 1) {
            // When getDataType gives null, the previous value, EPC by default, is kept.
            UHFDataType dataType = UHFDataType.getDataType(_rawData[index] & BIT_MASK);
            _uhfDataType = dataType != null ? dataType : _uhfDataType;
        }

        index ++; // First Byte
        while (index < _rawData.length) {
             // The length byte is read signed, so values of 0x80 and above come out negative and
             // end the loop through the check below.
             int itemCount = _rawData[index++] - 3; // -3 is for RSSI and frequency bytes.

            // Stop if item count is negative or there are not enough bytes left to read.
            // This is needed for verifying proper format of inventory packet.
             if (itemCount < 0 || index + itemCount + 3 > _rawData.length)
                 break;

             // Apply RSSI information
             _uhfRssiList.add(_rawData[index] != -1 ? (int) _rawData[index] : 0);
             // The RSSI byte above is stored signed, with 0xFF, which reads as -1, recorded as 0.
             index ++;

             // Apply frequency information
             double frequency = ((_rawData[index] & BIT_MASK) << 8) + (_rawData[index + 1] & BIT_MASK);
             // Frequency is the high byte times 256 plus the low byte, both masked unsigned, so 03
             // 84 gives 900.0.
             _uhfFrequencyList.add(frequency);
             index += 2;

            // Apply UHF Item from the packet.
            String item = null;
            // BINARY format gives uppercase hex; otherwise the bytes are decoded with the platform
            // default charset.
            if (deviceInfo.getUhfDataFormat() == KDCConstants.UHFDataFormat.BINARY)
            {
                item = convertBytesToHexString(_rawData, index, itemCount);
            }
            else
            {
                item = new String(_rawData, index, itemCount);
            }
             _uhfList.add(item != null ? item : STR_EMPTY);
             index += itemCount;
        }
    }

    /**
     * Converts both strings from degree-minute form first and applies the sign for south latitude
     * and west longitude afterward, so the sign never enters the degree split.
     */
    private void calculateLocation(boolean isLatSouth, boolean isLngWest, String latitude, String longitude) {
        _latitude = convertStringToFloat(latitude);
        _longitude = convertStringToFloat(longitude);

        if (isLatSouth)
            _latitude = -_latitude;

        if (isLngWest)
            _longitude = -_longitude;
    }

    /**
     * Reads ddmm.mm-style text: the whole hundreds are degrees and the remainder is minutes
     * divided by 60. Example: 3723.45 gives 37 + 23.45 / 60, about 37.3908. A null string yields
     * 0, and text that is not a number makes Float.valueOf throw NumberFormatException.
     */
    private float convertStringToFloat(String str) {
        float retVal = 0;
        if (str != null)
            retVal = Float.valueOf(str.trim());

        int startNumber = (int) retVal / 100;
        retVal = ((retVal - (startNumber * 100)) / 60) + startNumber;
        return retVal;
    }

    /**
     * Runs AES in ECB mode without padding over all of _rawData, so its length must be a multiple
     * of 16 bytes and the key a valid AES length. An unavailable cipher, a rejected key or a bad
     * block size each produce null, which parseMSRData treats as a failed decryption.
     */
    private byte[] decryptMSRData(byte[] key) {
        Cipher cipher = null;
        byte[] plaintext = null;
        SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
        }

        if (cipher != null) {
            try {
                cipher.init(Cipher.DECRYPT_MODE, aesKey);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                // An uninitialised cipher cannot decrypt.
                return null;
            }

            try {
                plaintext = cipher.doFinal(_rawData);
            } catch (IllegalBlockSizeException | BadPaddingException e) {
                e.printStackTrace();
            }
        }

        return plaintext;
    }

    /**
     * Keys mirror toBundle, and enums travel as ordinals, so both sides need identical enum
     * declarations; an ordinal outside values() throws ArrayIndexOutOfBoundsException. A missing
     * frequency array, which toBundle omits for an empty list, is rebuilt as an empty list.
     */
    private void readFromParcel(Parcel in) {
        Bundle bundle = in.readBundle(this.getClass().getClassLoader());
        _isEncrypted = bundle.getBoolean("_isEncrypted");
        _dataLength = bundle.getInt("_dataLength");
        _rawData = bundle.getByteArray("_rawData");
        _data = bundle.getString("_data");

        _gpsData = bundle.getString("_gpsData");
        _record = bundle.getString("_record");

        _nfcUID = bundle.getString("_nfcUID");
        _nfcUIDReversed = bundle.getString("_nfcUIDReversed");
        _nfcData = bundle.getString("_nfcData");
        _nfcRawData = bundle.getByteArray("_nfcRawData");

        _msrData = bundle.getString("_msrData");
        _msrRawData = bundle.getByteArray("_msrRawData");

        _timestamp = (Date) bundle.getSerializable("_timestamp");

        _dataType = DataType.values()[bundle.getInt("_dataType")];
        _barcodeSymbology = Symbology.values()[bundle.getInt("_barcodeSymbology")];
        _nfcTag = NFCTag.values()[bundle.getInt("_nfcTag")];

        _keyEvent = bundle.getString("_keyEvent");

        _appStep = bundle.getInt("_appStep");
        _appDataType = AppDataType.values()[bundle.getInt("_appDataType")];
        _appQuantity = bundle.getInt("_appQuantity");
        _longitude = bundle.getFloat("_longitude");
        _latitude = bundle.getFloat("_latitude");

        _uhfDataType = UHFDataType.values()[bundle.getInt("_uhfDataType")];
        _uhfList = bundle.getStringArrayList("_uhfList");
        _uhfRssiList = bundle.getIntegerArrayList("_uhfRssiList");

        _uhfFrequencyList = new ArrayList<>();
        double[] freqList = bundle.getDoubleArray("_uhfFrequencyList");
        if (freqList != null) {
            for (double item : freqList) {
                _uhfFrequencyList.add(item);
            }
        }
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object travels as one Bundle, read back by readFromParcel through CREATOR.
        dest.writeBundle(toBundle());
    }

    /**
     * Builds the Bundle used for parcelling; keys must stay in sync with readFromParcel, and every
     * enum field must be non-null because ordinal() is called on each.
     */
    Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("_isEncrypted", _isEncrypted);
        bundle.putInt("_dataLength", _dataLength);
        bundle.putByteArray("_rawData", _rawData);
        bundle.putString("_data", _data);

        bundle.putString("_gpsData", _gpsData);
        bundle.putString("_record", _record);

        bundle.putString("_nfcUID", _nfcUID);
        bundle.putString("_nfcUIDReversed", _nfcUIDReversed);
        bundle.putString("_nfcData", _nfcData);
        bundle.putByteArray("_nfcRawData", _nfcRawData);

        bundle.putString("_msrData", _msrData);
        bundle.putByteArray("_msrRawData", _msrRawData);

        bundle.putSerializable("_timestamp", _timestamp);

        bundle.putInt("_dataType", _dataType.ordinal());
        bundle.putInt("_barcodeSymbology", _barcodeSymbology.ordinal());
        bundle.putInt("_nfcTag", _nfcTag.ordinal());

        bundle.putString("_keyEvent", _keyEvent);

        bundle.putInt("_appStep", _appStep);
        bundle.putInt("_appDataType", _appDataType.ordinal());
        bundle.putInt("_appQuantity", _appQuantity);
        bundle.putFloat("_longitude", -1.0F);
        bundle.putFloat("_latitude", -1.0F);

        bundle.putInt("_uhfDataType", _uhfDataType.ordinal());
        bundle.putStringArrayList("_uhfList", _uhfList);
        bundle.putIntegerArrayList("_uhfRssiList", _uhfRssiList);

        // The frequency list is stored as a primitive double array, and only when it is non-empty.
        if (_uhfFrequencyList.size() > 0)
        {
            double[] freqList = new double[_uhfFrequencyList.size()];
            for (int i = 0; i < _uhfFrequencyList.size(); i++)
            {
                freqList[i] = _uhfFrequencyList.get(i);
            }
            bundle.putDoubleArray("_uhfFrequencyList", freqList);
        }

        return bundle;
    }

    /**
     * Required by Parcelable: createFromParcel delegates to the Parcel constructor, and newArray
     * only allocates an array of null slots.
     */
    public static final Parcelable.Creator<KDCData> CREATOR = new Parcelable.Creator<KDCData>() {
        public KDCData createFromParcel(Parcel in) {
            return new KDCData(in);
        }

        public KDCData[] newArray(int size) {
            return new KDCData[size];
        }
    };
}
