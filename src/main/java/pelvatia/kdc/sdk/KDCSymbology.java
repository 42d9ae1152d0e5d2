package pelvatia.kdc.sdk;

import java.util.ArrayList;
import java.util.Locale;

import pelvatia.kdc.sdk.KDCConstants.MRZMode;
import pelvatia.kdc.sdk.KDCConstants.Symbology;

/**
 * This is a helper class for handling information about enabled types of barcode symbologies for decoding.
 * All bar code types that are supported depend on the model to which a barcode scanner is attached.
 *
 */
public class KDCSymbology implements Cloneable {
    private final String TAG = "KDCSymbology";

    /**
     * Eight bytes, with each four-byte group from the device stored reversed. For example, value
     * {a,b,c,d} is stored as {d,c,b,a}. Bit number n is stored in byte n/8, so bit 9 is in byte 1.
     */
    private byte[] _baDSymbology;
    private ArrayList<Symbology> _symbologies;
    private MRZMode _mrzMode;
    private boolean _isSymbology2D;
    private boolean _isNewArchitectureModel;

    /**
     * The bit layout follows the input length: null or shorter than 4 gives all zeros and the L
     * layout, and 8 or more gives the C layout. Bytes past index 7 are ignored. The mode stays
     * NONE, so the C layout drops OCR and MRZ.
     */
    KDCSymbology(byte[] value) {
        _baDSymbology = new byte[8];
        _symbologies = new ArrayList<Symbology>();
        _mrzMode = MRZMode.MRZ_MODE_NONE;

        boolean initC = false;
        if (value == null || value.length < 4) {
            _baDSymbology[0] = 0;
            _baDSymbology[1] = 0;
            _baDSymbology[2] = 0;
            _baDSymbology[3] = 0;
            _baDSymbology[4] = 0;
            _baDSymbology[5] = 0;
            _baDSymbology[6] = 0;
            _baDSymbology[7] = 0;
        } else {
            _baDSymbology[0] = value[3];
            _baDSymbology[1] = value[2];
            _baDSymbology[2] = value[1];
            _baDSymbology[3] = value[0];
            // A length of 4 to 7 uses only the first group, and the upper four bytes stay zero.
            if (value.length >= 8) {
                initC = true;
                _baDSymbology[4] = value[7];
                _baDSymbology[5] = value[6];
                _baDSymbology[6] = value[5];
                _baDSymbology[7] = value[4];
            } else {
                _baDSymbology[4] = 0;
                _baDSymbology[5] = 0;
                _baDSymbology[6] = 0;
                _baDSymbology[7] = 0;
            }
        }

        if (initC == true) {
            InitBitsForC();
        } else {
            InitBitsForL();
        }
    }

    /**
     * Constructor
     *
     * @param value a device symbology data retrieved from the device
     * @param kdcDeviceInfo the device information
     * @param mrzMode a new scanning mode of MRZ and OCR.
     */
    KDCSymbology(byte[] value, KDCDeviceInfo kdcDeviceInfo, MRZMode mrzMode) {
        _baDSymbology = new byte[8];
        _symbologies = new ArrayList<Symbology>();
        _mrzMode = MRZMode.MRZ_MODE_NONE;

        if (value == null || value.length < 4) {
            _baDSymbology[0] = 0;
            _baDSymbology[1] = 0;
            _baDSymbology[2] = 0;
            _baDSymbology[3] = 0;
            _baDSymbology[4] = 0;
            _baDSymbology[5] = 0;
            _baDSymbology[6] = 0;
            _baDSymbology[7] = 0;
        } else {
            _baDSymbology[0] = value[3];
            _baDSymbology[1] = value[2];
            _baDSymbology[2] = value[1];
            _baDSymbology[3] = value[0];
            if (value.length >= 8) {
                _baDSymbology[4] = value[7];
                _baDSymbology[5] = value[6];
                _baDSymbology[6] = value[5];
                _baDSymbology[7] = value[4];
            } else {
                _baDSymbology[4] = 0;
                _baDSymbology[5] = 0;
                _baDSymbology[6] = 0;
                _baDSymbology[7] = 0;
            }
        }

        // Must be set before InitBitsForC, whose filtering reads _mrzMode.
        if (mrzMode != null) {
            _mrzMode = mrzMode;
        } else {
            _mrzMode = MRZMode.MRZ_MODE_NONE;
        }

        // With no device info the old architecture is assumed, so MRZ uses mask 0x01.
        _isNewArchitectureModel = kdcDeviceInfo != null ? kdcDeviceInfo.IsNewArchitectureModel() : false;

        if (kdcDeviceInfo != null && kdcDeviceInfo.IsModel2D()) {
            InitBitsForC();
        } else {
            InitBitsForL();
        }
    }

    /**
     * OCR_MRZ keeps everything. OCR drops MRZ, MRZ drops the OCR entries, and NONE drops both.
     */
    private void InitBitsForC() {
        _symbologies = Symbology.GetAllSymbologiesBitC();
        _isSymbology2D = true;

        // verify available symbologies
        if (_mrzMode != MRZMode.MRZ_MODE_OCR_MRZ) {
            // remove OCR symbologies for non-OCR models
            if (_mrzMode != MRZMode.MRZ_MODE_OCR) {
                _symbologies.remove(Symbology.OCR_OFF);
                _symbologies.remove(Symbology.OCR_A);
                _symbologies.remove(Symbology.OCR_B);
                _symbologies.remove(Symbology.OCR_US_CURRENCY);
                _symbologies.remove(Symbology.OCR_MICR_E13B);
                _symbologies.remove(Symbology.OCR_SEMI_FONT);
            }

            // remove MRZ symbologies for non-MRZ models
            if (_mrzMode != MRZMode.MRZ_MODE_MRZ) {
                _symbologies.remove(Symbology.MRZ);
            }
        }
    }

    private void InitBitsForL() {
        _symbologies = Symbology.GetAllSymbologiesBitL();
        _isSymbology2D = false;
    }

    /**
     * Constructs a symbology command string from the symbology bit array
     *
     * @param kdcDeviceInfo the device information
     * @return a symbology command string which will be sent to the device
     */
    /*package*/ String GetCommand(KDCDeviceInfo kdcDeviceInfo) {
        // Bytes are emitted from index 3 down to 0, undoing the constructor's reversal, so the
        // command has the device's original order. The second group is added only for 2D models,
        // after "#".
        StringBuilder sb = new StringBuilder();
        sb.append(KDCConverter.ToHexString(_baDSymbology[3]))
                .append(KDCConverter.ToHexString(_baDSymbology[2]))
                .append(KDCConverter.ToHexString(_baDSymbology[1]))
                .append(KDCConverter.ToHexString(_baDSymbology[0]));

        if (kdcDeviceInfo != null && kdcDeviceInfo.IsModel2D()) {
            sb.append("#")
                    .append(KDCConverter.ToHexString(_baDSymbology[7]))
                    .append(KDCConverter.ToHexString(_baDSymbology[6]))
                    .append(KDCConverter.ToHexString(_baDSymbology[5]))
                    .append(KDCConverter.ToHexString(_baDSymbology[4]));
        }

        // Uses Locale.US so the hex letters are uppercased the same way under any default locale.
        return sb.toString().toUpperCase(Locale.US);
    }

    /**
     *
     * @return device symbologies data
     */
    byte[] GetBytes(){
        // Returns the internal array itself, so changes by the caller alter this object.
        return _baDSymbology;
    }

    /**
     * Filters the available symbologies, not only the enabled ones.
     */
    ArrayList<Symbology> getSymbologyListByType(int type) {
        ArrayList<Symbology> list = new ArrayList<>();
        for (Symbology symbology : _symbologies) {
            if (symbology.GetType() == type) {
                list.add(symbology);
            }
        }

        return list;
    }

    /**
     * Determines whether the given symbology is enabled for decoding.
     *
     * @param symbology bar code symbology to check whether is enabled for decoding
     * @return true = enabled, false = not enabled
     */
    public boolean IsEnabled(Symbology symbology) {
        int bitNumber;
        int significantByte = 0;

        switch (symbology) {
            case OCR_OFF:
            case OCR_A:
            case OCR_B:
            case OCR_US_CURRENCY:
            case OCR_MICR_E13B:
            case OCR_SEMI_FONT: {
                // we have separate value for OCR where 3 bits are used to encode the OCR mode
                boolean bRet = false;
                if (_mrzMode == MRZMode.MRZ_MODE_OCR || _mrzMode == MRZMode.MRZ_MODE_OCR_MRZ) {
                    // The low three bits of byte 7 hold one OCR mode from 0 to 5. For example,
                    // 0x42 gives 2, so only OCR_B reports enabled. Values 6 and 7 match no entry.
                    final int ocr = 0x07 & _baDSymbology[7];
                    bRet = ((ocr == 0 && symbology == Symbology.OCR_OFF) || (ocr == 1 && symbology == Symbology.OCR_A) || (ocr == 2 && symbology == Symbology.OCR_B)
                            || (ocr == 3 && symbology == Symbology.OCR_US_CURRENCY) || (ocr == 4 && symbology == Symbology.OCR_MICR_E13B) || (ocr == 5 && symbology == Symbology.OCR_SEMI_FONT));
                }
                return bRet;
            }
            case MRZ: {
                // we have separate flag bit for MRZ in byte 7, its position depends on the model architecture
                int mrz = 0;
                // The MRZ flag is 0x40 on new-architecture models and 0x01 on others.
                final int bitMask = (_isNewArchitectureModel ? 0x40 : 0x01);
                if (_mrzMode == MRZMode.MRZ_MODE_MRZ || _mrzMode == MRZMode.MRZ_MODE_OCR_MRZ) {
                    mrz = bitMask & _baDSymbology[7];
                }
                return mrz > 0;
            }
            default:
                // get correct bit number per models having different symbology bits per data source type
                bitNumber = (_isSymbology2D) ? symbology.GetBitC() : symbology.GetBitL();
                // get byte holding this symbology bit
                significantByte = bitNumber / 8;
                // get bit value from selected byte position and test it
                return ((bitNumber != -1) && (KDCConverter.ByteToUnsignedInt((byte) (_baDSymbology[significantByte] & KDCConverter.MakeByteFromBitNumber(bitNumber))) > 0));
        }
    }

    /**
     * Sets whether a given symbology is enabled or disabled for decoding.
     *
     * @param symbology bar code symbology to be enabled or disabled for decoding
     * @param enable    true = enable, false = disable
     */
    public void Enable(Symbology symbology, boolean enable) {
        int bitNumber;
        int significantByte;

        switch (symbology) {
            case OCR_OFF:
            case OCR_A:
            case OCR_B:
            case OCR_US_CURRENCY:
            case OCR_MICR_E13B:
            case OCR_SEMI_FONT: {
                // Only enabling has an effect: it replaces the 3-bit OCR mode, and enabling
                // OCR_OFF leaves it at 0. Disabling an OCR entry, or calling this in a non-OCR
                // mode, does nothing.
                if (_mrzMode == MRZMode.MRZ_MODE_OCR || _mrzMode == MRZMode.MRZ_MODE_OCR_MRZ) {
                    if (enable) {
                        // Clears only the OCR field and keeps the upper five bits. For example,
                        // 0x43 with OCR_A becomes 0x40, then 0x41.
                        _baDSymbology[7] &= 0xF8;
                        if (symbology == Symbology.OCR_A) {
                            _baDSymbology[7] |= 1;
                        } else if (symbology == Symbology.OCR_B) {
                            _baDSymbology[7] |= 2;
                        } else if (symbology == Symbology.OCR_US_CURRENCY) {
                            _baDSymbology[7] |= 3;
                        } else if (symbology == Symbology.OCR_MICR_E13B) {
                            _baDSymbology[7] |= 4;
                        } else if (symbology == Symbology.OCR_SEMI_FONT) {
                            _baDSymbology[7] |= 5;
                        }
                    }
                }
                break;
            }
            case MRZ:
                if (_mrzMode == MRZMode.MRZ_MODE_MRZ || _mrzMode == MRZMode.MRZ_MODE_OCR_MRZ) {
                    final int bitMask = (_isNewArchitectureModel ? 0x40 : 0x01);
                    if (enable) {
                        _baDSymbology[7] |= bitMask;
                    } else {
                        _baDSymbology[7] &= ~bitMask;
                    }
                }
                break;
            default:
                // get correct bit number per models having different symbology bits per data source type
                bitNumber = (_isSymbology2D) ? symbology.GetBitC() : symbology.GetBitL();
                // get byte holding this symbology bit
                significantByte = bitNumber / 8;
                // set bit gotten with the help from byte value and selected bit position
                if (bitNumber != -1) {
                    if (enable) {
                        _baDSymbology[significantByte] |= KDCConverter.MakeByteFromBitNumber(bitNumber);
                    } else {
                        _baDSymbology[significantByte] &= ~KDCConverter.MakeByteFromBitNumber(bitNumber);
                    }
                }
                break;
        }
    }

    /**
     * Gets supported bar code symbology types for decoding.
     *
     * @return ArrayList of bar types
     */
    public ArrayList<Symbology> GetAvailableSymbologies() {
        // Returns the internal list, so changes by the caller alter this object.
        return _symbologies;
    }

    /**
     * Gets the enabled bar code symbology types for decoding.
     *
     * @return ArrayList of enabled bar code symbologies
     */
    public ArrayList<Symbology> GetSelectedSymbologies() {
        ArrayList<Symbology> list = new ArrayList<>();

        // Only available symbologies are reported, so bits set for symbologies filtered out by
        // mode are never listed.
        for (Symbology symbology : _symbologies) {
            if (IsEnabled(symbology)) {
                list.add(symbology);
            }
        }

        return list;
    }

    /**
     * Get the cloned KDCSymbology object
     *
     * @return a cloned KDCSymbology object
     */
    @Override
    public KDCSymbology clone() throws CloneNotSupportedException {
        // super.clone() shares the array and list, so both are rebuilt here and later Enable calls
        // on the clone leave this object unchanged.
        KDCSymbology cloned = (KDCSymbology) super.clone();
        cloned._baDSymbology = new byte[8];
        System.arraycopy(this._baDSymbology, 0, cloned._baDSymbology, 0, this._baDSymbology.length);
        cloned._mrzMode = _mrzMode;
        cloned._isSymbology2D = _isSymbology2D;
        cloned._isNewArchitectureModel = _isNewArchitectureModel;

        // The list is rebuilt with the copied mode, so the clone's mode filtering matches this
        // object's.
        if (_isSymbology2D) {
            cloned.InitBitsForC();
        } else {
            cloned.InitBitsForL();
        }

        return cloned;
    }
}
