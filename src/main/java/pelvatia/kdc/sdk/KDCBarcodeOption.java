/*
 * Holds a scanner's barcode option flags as an 8-byte bit set, filled from a device response whose
 * 4-byte groups arrive in reverse byte order. The constructors choose whether option bit numbers
 * come from the 2D ("C") table or the linear ("L") table. IsEnabled and Enable turn an option into
 * a bit number, then into byte index bit/8 and a mask. Enable first clears every option of the
 * same type group before setting one. GetCommand writes the bytes back in response order as
 * uppercase hex, and clone gives the copy its own byte array.
 */
package pelvatia.kdc.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class KDCBarcodeOption implements Cloneable {
    private final String TAG = "KDCBarcodeOption";
    /**
     * Byte i holds bits 8*i to 8*i+7 of the option numbering; bytes 0-3 are response bytes 3..0
     * and bytes 4-7 are response bytes 7..4.
     */
    private byte[] _baOptions = new byte[8];
    private ArrayList<KDCConstants.BarcodeOption> _barcodeOptions = new ArrayList<>();
    private KDCConstants.MRZMode _mrzMode = KDCConstants.MRZMode.MRZ_MODE_NONE;
    private boolean _isSymbology2D;

    /**
     * The 2D table is chosen only when the response has at least 8 bytes. For example, a 4-byte
     * response {a,b,c,d} gives {d,c,b,a,0,0,0,0} with the linear table, while null or fewer than 4
     * bytes gives all zeros. _mrzMode keeps its default here.
     */
    KDCBarcodeOption(byte[] response) {
        boolean symbology2D = false;

        if (response != null && response.length >= 4) {
            _baOptions[0] = response[3];
            _baOptions[1] = response[2];
            _baOptions[2] = response[1];
            _baOptions[3] = response[0];
            if (response.length >= 8) {
                symbology2D = true;
                _baOptions[4] = response[7];
                _baOptions[5] = response[6];
                _baOptions[6] = response[5];
                _baOptions[7] = response[4];
            } else {
                _baOptions[4] = 0;
                _baOptions[5] = 0;
                _baOptions[6] = 0;
                _baOptions[7] = 0;
            }
        } else {
            _baOptions[0] = 0;
            _baOptions[1] = 0;
            _baOptions[2] = 0;
            _baOptions[3] = 0;
            _baOptions[4] = 0;
            _baOptions[5] = 0;
            _baOptions[6] = 0;
            _baOptions[7] = 0;
        }

        if (symbology2D)
            InitBitsForC();
        else
            InitBitsForL();
    }

    /**
     * Same byte layout as the other constructor, but the bit table is chosen by the device model
     * rather than by response length. A null mrzMode falls back to none.
     */
    KDCBarcodeOption(byte[] response, KDCDeviceInfo deviceInfo, KDCConstants.MRZMode mrzMode) {
        if (response != null && response.length >= 4) {
            _baOptions[0] = response[3];
            _baOptions[1] = response[2];
            _baOptions[2] = response[1];
            _baOptions[3] = response[0];
            if (response.length >= 8) {
                _baOptions[4] = response[7];
                _baOptions[5] = response[6];
                _baOptions[6] = response[5];
                _baOptions[7] = response[4];
            } else {
                _baOptions[4] = 0;
                _baOptions[5] = 0;
                _baOptions[6] = 0;
                _baOptions[7] = 0;
            }
        } else {
            _baOptions[0] = 0;
            _baOptions[1] = 0;
            _baOptions[2] = 0;
            _baOptions[3] = 0;
            _baOptions[4] = 0;
            _baOptions[5] = 0;
            _baOptions[6] = 0;
            _baOptions[7] = 0;
        }

        _mrzMode = (mrzMode != null) ? mrzMode : KDCConstants.MRZMode.MRZ_MODE_NONE;

        if (deviceInfo != null && deviceInfo.IsModel2D())
            InitBitsForC();
        else
            InitBitsForL();
    }

    /**
     * Sets both the flag that IsEnabled and Enable use to pick GetBitC and the list that the
     * option lookups iterate.
     */
    private void InitBitsForC() {
        _isSymbology2D = true;
        _barcodeOptions = KDCConstants.BarcodeOption.GetAllBarcodeOptionsBitC();
    }

    private void InitBitsForL() {
        _isSymbology2D = false;
        _barcodeOptions = KDCConstants.BarcodeOption.GetAllBarcodeOptionsBitL();
    }

    /**
     * Emits bytes 3,2,1,0 and then 7,6,5,4, restoring the response's order. The second group and
     * its "#" separator depend on the deviceInfo passed here, not on _isSymbology2D.
     */
    String GetCommand(KDCDeviceInfo deviceInfo) {
        StringBuilder sb = new StringBuilder();
        sb.append(KDCConverter.ToHexString(_baOptions[3]));
        sb.append(KDCConverter.ToHexString(_baOptions[2]));
        sb.append(KDCConverter.ToHexString(_baOptions[1]));
        sb.append(KDCConverter.ToHexString(_baOptions[0]));

        if (deviceInfo != null && deviceInfo.IsModel2D()) {
            sb.append("#");
            sb.append(KDCConverter.ToHexString(_baOptions[7]));
            sb.append(KDCConverter.ToHexString(_baOptions[6]));
            sb.append(KDCConverter.ToHexString(_baOptions[5]));
            sb.append(KDCConverter.ToHexString(_baOptions[4]));
        }

        return sb.toString().toUpperCase(Locale.US);
    }

    /**
     * Returns the internal array itself, so a caller writing to it changes this object's options.
     */
    byte[] GetBytes() {
        return _baOptions;
    }

    /**
     * Builds a new list each call; it is empty when no available option has that type.
     */
    ArrayList<KDCConstants.BarcodeOption> getBarcodeOptionListByType(int iType) {
        ArrayList<KDCConstants.BarcodeOption> barcodeOptions = new ArrayList<>();
        for (KDCConstants.BarcodeOption item : _barcodeOptions) {
            if (item.GetType() == iType) {
                barcodeOptions.add(item);
            }
        }
        return barcodeOptions;
    }

    /**
     * Get enabled status of barcode option.
     *
     * @param barcodeOption Barcode option
     * @return Returns true if enabled otherwise false
     */
    public boolean IsEnabled(KDCConstants.BarcodeOption barcodeOption) {
        // The MSI options share their bits with the GS1 ones, so asking about an MSI option reads
        // the GS1 bit.
        switch (barcodeOption) {
            case MSI_VERSION_ON:
                barcodeOption = KDCConstants.BarcodeOption.GS1_VERSION_ON;
                break;
            case MSI_128_EMULATION:
                barcodeOption = KDCConstants.BarcodeOption.GS1_128_EMULATION;
                break;
            case MSI_RSS_EMULATION:
                barcodeOption = KDCConstants.BarcodeOption.GS1_RSS_EMULATION;
                break;
        }

        int bit = _isSymbology2D ? barcodeOption.GetBitC() : barcodeOption.GetBitL();
        // For example, bit 13 gives index 1; any bit number of 64 or more would index past the
        // 8-byte array and throw.
        int index = bit / 8;

        return KDCConverter.ByteToUnsignedInt((byte) (_baOptions[index] & KDCConverter.MakeByteFromBitNumber(bit))) > 0;
    }

    /**
     * Enable or Disable barcode option
     *
     * @param barcodeOption Barcode option
     * @param enable        True to enable and false to disable
     */
    public void Enable(KDCConstants.BarcodeOption barcodeOption, boolean enable) {
        // map MSI options to their GS1 equivalents
        switch (barcodeOption) {
            case MSI_VERSION_ON:
                barcodeOption = KDCConstants.BarcodeOption.GS1_VERSION_ON;
                break;
            case MSI_128_EMULATION:
                barcodeOption = KDCConstants.BarcodeOption.GS1_128_EMULATION;
                break;
            case MSI_RSS_EMULATION:
                barcodeOption = KDCConstants.BarcodeOption.GS1_RSS_EMULATION;
                break;
        }

        // check Option types, disable/reset all the same
        List<KDCConstants.BarcodeOption> barcodeOptionList = null;

        if (enable) {
            switch (barcodeOption) {
                case CODABAR_CHECK_DIGIT_VERIFY_NO_TRANSMIT:
                case CODABAR_CHECK_DIGIT_VERIFY_TRANSMIT:
                    barcodeOptionList = getBarcodeOptionListByType(3);
                    break;
                case CODABAR_CONCATENATION_ON:
                case CODABAR_CONCATENATION_REQUIRE:
                    barcodeOptionList = getBarcodeOptionListByType(4);
                    break;
                case CODE39_CHECK_DIGIT_VERIFY_NO_TRANSMIT:
                case CODE39_CHECK_DIGIT_VERIFY_TRANSMIT:
                    barcodeOptionList = getBarcodeOptionListByType(5);
                    break;
                case I2OF5_CHECK_DIGIT_VERIFY_NO_TRANSMIT:
                case I2OF5_CHECK_DIGIT_VERIFY_TRANSMIT:
                    barcodeOptionList = getBarcodeOptionListByType(6);
                    break;
                case POSI_CODE_AB_LIMITED_A_ON:
                case POSI_CODE_AB_LIMITED_B_ON:
                    barcodeOptionList = getBarcodeOptionListByType(7);
                    break;
                case GS1_128_EMULATION:
                case GS1_RSS_EMULATION:
                    barcodeOptionList = getBarcodeOptionListByType(8);
                    break;
            }
            if (barcodeOptionList != null) {
                for (KDCConstants.BarcodeOption item : barcodeOptionList) {
                    int bit = item.GetBitC();
                    int index = bit / 8;
                    // The mask is inverted so that ANDing clears just that bit and keeps the rest
                    // of the byte.
                    _baOptions[index] &= ~KDCConverter.MakeByteFromBitNumber(bit);
                }
            }
        }

        // This reselects the table by mode because the group loop above reused the name bit for
        // its own items.
        int bit = _isSymbology2D ? barcodeOption.GetBitC() : barcodeOption.GetBitL();
        int index = bit / 8;

        if (enable) {
            _baOptions[index] |= KDCConverter.MakeByteFromBitNumber(bit);
        } else {
            _baOptions[index] &= ~KDCConverter.MakeByteFromBitNumber(bit);
        }
    }

    /**
     * Get Collection of available barcode options
     *
     * @return Returns Collection of available barcode options
     */
    public ArrayList<KDCConstants.BarcodeOption> GetAvailableBarcodeOptions() {
        return _barcodeOptions;
    }

    /**
     * Returns Collection of selected barcode options
     *
     * @return Returns Collection of selected barcode options
     */
    public ArrayList<KDCConstants.BarcodeOption> GetSelectedBarcodeOptions() {
        // Each available option is tested through IsEnabled, so an MSI entry reports as selected
        // whenever its GS1 bit is set.
        ArrayList<KDCConstants.BarcodeOption> selectedBarcodeOptions = new ArrayList<>();

        for (KDCConstants.BarcodeOption item : _barcodeOptions) {
            if (IsEnabled(item))
                selectedBarcodeOptions.add(item);
        }

        return selectedBarcodeOptions;
    }

    @Override
    public KDCBarcodeOption clone() throws CloneNotSupportedException {
        // super.clone copies field references only, so the array is replaced with a fresh copy to
        // keep the two objects' bits independent.
        KDCBarcodeOption barcodeOption = (KDCBarcodeOption) super.clone();

        barcodeOption._baOptions = new byte[8];
        System.arraycopy(_baOptions, 0, barcodeOption._baOptions, 0, _baOptions.length);
        barcodeOption._mrzMode = _mrzMode;
        barcodeOption._isSymbology2D = _isSymbology2D;

        // Refills the copy's option list from the same table its mode chose, so it does not hold
        // this object's list reference.
        if (barcodeOption._isSymbology2D) {
            barcodeOption.InitBitsForC();
        } else {
            barcodeOption.InitBitsForL();
        }

        return barcodeOption;
    }
}
