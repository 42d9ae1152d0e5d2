/*
 * Turns one framed message from a card terminal into typed values. The constructor pulls the
 * command code, event code and payload out of the frame. ParseData then decodes that payload by
 * event code into the fields the public getters return. ParseData has to run after construction;
 * until it does, every event-specific getter returns the defaults from the field initializers and
 * initialize. Several event branches hand the encryption block to ParseEncryptionData. As a
 * Parcelable, the object packs every field into one Bundle, and writeToParcel and readFromParcel
 * must use the same keys.
 */
package pelvatia.kdc.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class KPOSData implements Parcelable {

    /**
     * Command code read from the frame header; the constructor also uses it to turn generic
     * timeout and cancel events into card-read or PIN-entry variants.
     */
    private short _commandCode;
    /**
     * Event code after that renaming; it selects the branch that ParseData takes.
     */
    private short _eventCode;
    private byte[] _eventData;
    /**
     * Payload bytes between the 12-byte prefix and the last two bytes of the frame. It stays null
     * when the frame carries none, and then every ParseData branch that reads its length ends in
     * the catch and returns false.
     */
    private byte[] _rawData;

    /**
     * Hex form of the tapped tag's identifier in received order; this and the next three fields
     * stay null unless an NFC tap event parsed them.
     */
    private String _nfcUID;
    private String _nfcUIDReversed;
    private String _nfcData;
    private byte[] _nfcRawData;
    private byte[] _barcodeData;
    private short _nfcType;

    /**
     * Fixed 256-byte buffers that swipe parsing fills from offset 0. The limits of 79, 40 and 107
     * bytes checked in ParseData keep each copy inside them, and bytes after a track stay zero.
     */
    private byte[] _track1Data = new byte[256];
    private byte[] _track2Data = new byte[256];
    private byte[] _track3Data = new byte[256];

    private byte[] _pinblockData;
    private byte[] _ksnPINBlock;

    private short _errorCode;

    private byte[] _deviceSerialNumber;
    /**
     * The message constructor overwrites this initializer value through initialize, and the Parcel
     * constructor replaces it with the stored value.
     */
    private short _encryptionSpec = KPOSConstants.ENCRYPTION_SPEC_1;
    private short _encryptionType;
    private int _encryptedDataSize;
    private byte[] _ksnCardData;
    private short _unencryptedTrack1Length;
    private short _unencryptedTrack2Length;
    private short _unencryptedTrack3Length;
    private short _unencryptedPANLength;
    /**
     * Masked track buffers of 256 bytes each, returned whole by the masked-track getters.
     */
    private byte[] _maskedTrack1Data = new byte[256];
    private byte[] _maskedTrack2Data = new byte[256];
    private byte[] _maskedTrack3Data = new byte[256];
    /**
     * ParseEncryptionData reads these as unsigned bytes, so each is 0 to 255. Each one tells how
     * many leading bytes of its matching buffer below are valid.
     */
    private short _encryptedTrack1Length;
    private short _encryptedTrack2Length;
    private short _encryptedTrack3Length;
    private short _encryptedPANLength;
    /**
     * 512-byte buffers, wider than any spec-1 length of at most 255, so those copies always fit.
     */
    private byte[] _encryptedTrack1Data = new byte[512];
    private byte[] _encryptedTrack2Data = new byte[512];
    private byte[] _encryptedTrack3Data = new byte[512];
    private byte[] _encryptedPANData = new byte[512];
    private short _digestType;
    private short _track1DigestLength;
    private short _track2DigestLength;
    private short _track3DigestLength;
    private short _panDigestLength;
    /**
     * 128-byte digest buffers; a digest length above 128 makes its copy throw, which
     * ParseEncryptionData turns into false.
     */
    private byte[] _track1Digest = new byte[128];
    private byte[] _track2Digest = new byte[128];
    private byte[] _track3Digest = new byte[128];
    private byte[] _panDigest = new byte[128];
    /**
     * Magnetic-stripe entry mode until a swipe payload that holds the entry-mode byte overwrites
     * it.
     */
    private short _posEntryMode = KPOSConstants.POS_ENTRY_MODE_MS;

    private byte[] _valueEntered;

    private boolean _isAutoAppSelection;
    private short _numberOfAIDs;
    private KPOSEMVApplication[] _emvApps;
    private KPOSEMVTagList _tagList;
    private short _emvResultCode;
    /**
     * -1 marks that no fallback event was parsed; GetKTCEMVFallbackType maps it to 0.
     */
    private short _emvFallbackType = -1;
    private char _keyPressed;
    private short _batteryStatus;

    private short _selectItemIdx;

    private short _paypassUIRequestDataLength;
    /**
     * Fixed 128-byte buffer. The getter copies only the first _paypassUIRequestDataLength bytes
     * out of it.
     */
    private byte[] _paypassUIRequestData = new byte[128];

    private short _paypassOutcomeDataLength;
    private byte[] _paypassOutcomeData = new byte[128];

    private short _paypassDataRecordLength;
    private KPOSEMVTagList _paypassDataRecord;

    private short _paypassDiscretionaryDataLength;
    private KPOSEMVTagList _paypassDiscretionaryData;

    private short _paywaveTransactionResult;

    /**
     * 32 bytes copied from a fixed offset by the spec-2 branch of ParseEncryptionData.
     */
    private byte[] _SSG_encodedPanData = new byte[32];
    /**
     * One entry per VAN block in spec-2 data, searched by VAN code in
     * GetSpec2EncryptedCardDataBytes.
     */
    private KPOSCardDataEncSpec2[] _cardDataEncSpec2List;

    private short _numberOfAccounts;
    private KPOSICCashAccount[] _icCashAccounts;
    private KPOSICCashCard _icCashCard;

    /**
     * Resets the values whose defaults matter before parsing: no encryption spec, SHA-256 digest
     * type, no fallback (-1) and magnetic-stripe entry mode. Only the message constructor calls
     * it; the Parcel constructor takes all of these from the bundle instead.
     */
    private void initialize() {
        _encryptionSpec = KPOSConstants.ENCRYPTION_SPEC_NONE;
        _encryptionType = 0x00;
        _digestType = KPOSConstants.DIGEST_SHA256;
        _emvFallbackType = -1;
        _posEntryMode = KPOSConstants.POS_ENTRY_MODE_MS;
    }

    /**
     * Decodes _rawData for the current _eventCode and returns true when the branch accepts it.
     * Each branch first checks a minimum payload length, then walks the cursor index through the
     * bytes. One-byte counts and lengths are read as signed Java bytes, two-byte lengths through
     * KDCConverter. Any out-of-range read or copy throws into the outer catch, which prints the
     * trace and returns false. Fields set before the throw keep their new values. Unknown event
     * codes return false.
     */
    boolean ParseData() {
        // index is the cursor into _rawData; len and value are two-byte scratch arrays reused for
        // lengths and codes across branches.
        int index = 0;
        byte[] len = new byte[2];
        byte[] value = new byte[2];

        try {
            switch (_eventCode) {
                case KPOSConstants.EVT_CARD_SWIPED:
                    // 243 is the fixed swipe layout: three length bytes plus track slots of 80, 48
                    // and 112 bytes (3 + 80 + 48 + 112).
                    if (_rawData.length < 243) {
                        return false;
                    }

                    // The lengths are signed bytes, so a value of 0x80 or more becomes negative.
                    // It passes the upper-bound checks below and is then skipped by the
                    // greater-than-zero test before each copy.
                    int track1Length = _rawData[index++];
                    int track2Length = _rawData[index++];
                    int track3Length = _rawData[index++];

                    // Each limit lies below its slot width of 80, 48 or 112, so a copy stays
                    // inside its own slot of the payload and inside the 256-byte buffer.
                    if (track1Length > 79) {
                        return false;
                    }
                    if (track2Length > 40) {
                        return false;
                    }
                    if (track3Length > 107) {
                        return false;
                    }

                    if (track1Length > 0) {
                        try {
                            System.arraycopy(_rawData, index, _track1Data, 0, track1Length);
                        } catch (Exception e) {
                            return false;
                        }
                    }
                    // The cursor advances by the full slot width whatever the track length, so
                    // each track starts at a fixed offset: track 2 at 83, track 3 at 131, and the
                    // optional trailer at 243.
                    index += 80;

                    if (track2Length > 0) {
                        try {
                            System.arraycopy(_rawData, index, _track2Data, 0, track2Length);
                        } catch (Exception e) {
                            return false;
                        }
                    }
                    index += 48;

                    if (track3Length > 0) {
                        try {
                            System.arraycopy(_rawData, index, _track3Data, 0, track3Length);
                        } catch (Exception e) {
                            return false;
                        }
                    }
                    index += 112;

                    // With index at 243, the entry-mode byte is read only when the payload holds
                    // at least 246 bytes, leaving two bytes after it; otherwise the default entry
                    // mode stays.
                    if ((_rawData.length - 2) > index)
                        _posEntryMode = (short) (_rawData[index++] & 0xFF);

                    return true;

                // These events carry nothing to decode, so they succeed without touching _rawData,
                // even when it is null.
                case KPOSConstants.EVT_TIMEOUT:
                case KPOSConstants.EVT_CANCELLED:
                case KPOSConstants.EVT_PINBLOCK_GENERATION_FAILED:
                case KPOSConstants.EVT_EMV_CARD_REMOVED:
                case KPOSConstants.EVT_IC_CARD_SWIPED:
                case KPOSConstants.EVT_TIMEOUT_CARD_READ:
                case KPOSConstants.EVT_CANCELLED_CARD_READ:
                case KPOSConstants.EVT_TIMEOUT_PIN_ENTRY:
                case KPOSConstants.EVT_CANCELLED_PIN_ENTRY:
                    return true;

                case KPOSConstants.EVT_EMV_CARD_INSERTED:
                    if (_rawData.length < 2) {
                        return false;
                    }

                    // Layout: an auto-selection flag (true only for exactly 1), an application
                    // count, then per application an index byte, a priority byte, a name length
                    // and that many name bytes.
                    _isAutoAppSelection = (_rawData[index++] == 1) ? true : false;
                    // The count is signed, so zero or a value of 0x80 or more skips the list and
                    // _emvApps stays null.
                    _numberOfAIDs = _rawData[index++];

                    if (_numberOfAIDs > 0) {
                        _emvApps = new KPOSEMVApplication[_numberOfAIDs];

                        // Entries have variable length, so each name length decides where the next
                        // entry begins. A name running past the payload throws, and the method
                        // returns false with the array only partly filled.
                        for (int i = 0; i < _numberOfAIDs; i++) {
                            _emvApps[i] = new KPOSEMVApplication();
                            _emvApps[i].SetIndex(_rawData[index++]);
                            _emvApps[i].SetPriority(_rawData[index++]);

                            short nameLength = _rawData[index++];
                            if (nameLength > 0) {
                                byte[] name = new byte[nameLength];
                                System.arraycopy(_rawData, index, name, 0, nameLength);
                                _emvApps[i].SetName(name);
                                index += nameLength;
                            }
                        }
                    }
                    return true;

                case KPOSConstants.EVT_CARD_READ_FAILED:
                    // A payload under two bytes still succeeds and leaves _errorCode at 0;
                    // otherwise the first two bytes form the error code.
                    if (_rawData.length >= 2) {
                        try {
                            System.arraycopy(_rawData, 0, value, 0, 2);
                        } catch (Exception e) {
                            return false;
                        }
                        _errorCode = KDCConverter.ToShort(value);
                    }
                    return true;

                // Layout: a fixed 16-byte PIN block, a KSN length byte at offset 16 and the KSN
                // right after it, hence the 17-byte minimum.
                case KPOSConstants.EVT_PINBLOCK_GENERATED:
                    if (_rawData.length < 17) {
                        return false;
                    }

                    int pinBlockLength = 16;
                    _pinblockData = new byte[pinBlockLength];
                    try {
                        System.arraycopy(_rawData, 0, _pinblockData, 0, pinBlockLength);
                    } catch (Exception e) {
                        // break leaves the switch and reaches the final return false after the try
                        // block.
                        break;
                    }

                    // A zero or negative KSN length leaves _ksnPINBlock null, which GetPinBlockKSN
                    // reports as null. A KSN longer than the payload throws and returns false.
                    short ksnLength = _rawData[pinBlockLength];
                    if (ksnLength > 0) {
                        _ksnPINBlock = new byte[ksnLength];
                        System.arraycopy(_rawData, pinBlockLength + 1, _ksnPINBlock, 0, ksnLength);
                    }
                    return true;

                // Bytes 0 and 1 are not read; the barcode length sits at offsets 2 and 3, and the
                // barcode starts at offset 4.
                case KPOSConstants.EVT_BARCODE_SCANNED:
                    if (_rawData.length < 4) {
                        return false;
                    }

                    len[0] = _rawData[2];
                    len[1] = _rawData[3];
                    int barcodeLength = KDCConverter.ToInt(len);

                    // A length of zero, or one larger than the bytes after offset 4, leaves
                    // _barcodeData null but still returns true. For example, a 10-byte payload
                    // accepts lengths 1 to 6.
                    if ((barcodeLength > 0) && (barcodeLength <= _rawData.length - 4)) {
                        _barcodeData = new byte[barcodeLength];
                        System.arraycopy(_rawData, 4, _barcodeData, 0, barcodeLength);
                    }
                    return true;

                // Fixed 16-byte header: type at 0, UID length at 1, a 12-byte UID area at 2
                // through 13, a two-byte data length at 14 and 15, then the data from 16.
                case KPOSConstants.EVT_NFC_CARD_TAPPED:
                    if (_rawData.length < 16) {
                        return false;
                    }

                    _nfcType = _rawData[0];

                    // Lengths outside 1 to 12 leave both UID strings null. With length 4, bytes 2
                    // to 5 become _nfcUID, and the same four bytes in reverse order become
                    // _nfcUIDReversed.
                    int nfcUIDLength = _rawData[1];
                    if ((nfcUIDLength > 0) && (nfcUIDLength <= 12)) {
                        byte[] uidBytes = new byte[nfcUIDLength];
                        System.arraycopy(_rawData, 2, uidBytes, 0, nfcUIDLength);
                        _nfcUID = KDCConverter.ToHexString(uidBytes);
                        // Reverse works in place on uidBytes, so _nfcUID has to be built before this
                        // call.
                        KDCConverter.Reverse(uidBytes);
                        _nfcUIDReversed = KDCConverter.ToHexString(uidBytes);
                    }

                    len[0] = _rawData[14];
                    len[1] = _rawData[15];
                    int nfcDataLength = KDCConverter.ToInt(len);

                    // Data is kept only when its stated length fits in what follows the header;
                    // _nfcData is the hex form of the same bytes.
                    if ((nfcDataLength > 0) && (nfcDataLength <= _rawData.length - 16)) {
                        _nfcRawData = new byte[nfcDataLength];
                        System.arraycopy(_rawData, 16, _nfcRawData, 0, nfcDataLength);
                        _nfcData = KDCConverter.ToHexString(_nfcRawData);
                    }
                    return true;

                case KPOSConstants.EVT_ITEM_SELECTED:
                    if (_rawData.length < 1) {
                        return false;
                    }

                    // Signed, so an index byte of 0x80 or more is stored as a negative short.
                    _selectItemIdx = _rawData[0];
                    return true;

                case KPOSConstants.EVT_VALUE_ENTERED:
                    if (_rawData.length < 1) {
                        return false;
                    }

                    // The length byte is signed, so only 1 to 127 pass the test. The value bytes
                    // start at offset 1, and their copy throws, returning false, if the payload is
                    // shorter than stated.
                    int dataLength = _rawData[0];
                    if ((dataLength > 0) && (dataLength <= 255)) {
                        _valueEntered = new byte[dataLength];
                        System.arraycopy(_rawData, 1, _valueEntered, 0, dataLength);
                    }
                    return true;

                // Layout: 16-byte PIN block, KSN length byte and KSN, two-byte TLV length and
                // TLVs. An optional encryption section may follow: spec byte, two-byte size and
                // the block that ParseEncryptionData reads.
                case KPOSConstants.EVT_EMV_TRANSACTION_REQUESTED:
                    if (_rawData.length < 22) {
                        return false;
                    }

                    // Reuses locals declared in the PIN-block branch, since all cases of this
                    // switch share one scope.
                    pinBlockLength = 16;
                    _pinblockData = new byte[pinBlockLength];
                    System.arraycopy(_rawData, index, _pinblockData, 0, pinBlockLength);
                    index += pinBlockLength;

                    ksnLength = _rawData[index++];
                    if (ksnLength > 0) {
                        _ksnPINBlock = new byte[ksnLength];
                        System.arraycopy(_rawData, index, _ksnPINBlock, 0, ksnLength);
                        index += ksnLength;
                    }

                    // TLVs
                    len[0] = _rawData[index++];
                    len[1] = _rawData[index++];
                    short tlvsTotalLength = KDCConverter.ToShort(len);

                    // The TLV length goes through ToShort, so a length read as zero or negative
                    // skips the tag list; the copied bytes go to KPOSEMVTagList with their count.
                    if (tlvsTotalLength > 0) {
                        byte[] tlvs = new byte[tlvsTotalLength];
                        System.arraycopy(_rawData, index, tlvs, 0, tlvsTotalLength);
                        _tagList = new KPOSEMVTagList(tlvs, tlvsTotalLength);
                        index += tlvsTotalLength;
                    }

                    // The encryption section is read only when more than two bytes remain past the
                    // cursor. Here the spec byte is taken without masking, so a spec of 0x80 or
                    // more becomes negative.
                    if ((_rawData.length - 2) > index) {
                        _encryptionSpec = _rawData[index++];

                        len[0] = _rawData[index++];
                        len[1] = _rawData[index++];
                        _encryptedDataSize = KDCConverter.ToInt(len);

                        // The result of ParseEncryptionData does not change this branch's return
                        // value; only the reversed, confirmed and contact-read branch passes such
                        // a failure on.
                        if (_encryptedDataSize > 0)
                            ParseEncryptionData(_rawData, index, _encryptionSpec);
                    }
                    return true;

                case KPOSConstants.EVT_EMV_TRANSACTION_FAILED: // for final EMV results
                    if (_rawData.length < 2) {
                        return false;
                    }

                    // Two-byte EMV result code from the first two payload bytes.
                    value[0] = _rawData[0];
                    value[1] = _rawData[1];
                    _emvResultCode = KDCConverter.ToShort(value);
                    return true;

                // Layout: 20-byte device serial, 56 bytes the parser skips, entry mode, encryption
                // spec, two-byte size, then encryption data. That data starts at offset 80 (20 +
                // 56 + 1 + 1 + 2), matching the 80-byte minimum.
                case KPOSConstants.EVT_CARD_SWIPED_ENCRYPTED:
                    if (_rawData.length < 80) {
                        return false;
                    }

                    _deviceSerialNumber = new byte[20];
                    System.arraycopy(_rawData, index, _deviceSerialNumber, 0, 20);
                    index += 20;
                    index += 56;
                    _posEntryMode = (short) (_rawData[index++] & 0xFF);

                    _encryptionSpec = (short) (_rawData[index++] & 0xFF);
                    len[0] = _rawData[index++];
                    len[1] = _rawData[index++];
                    _encryptedDataSize = KDCConverter.ToInt(len);

                    if (_encryptedDataSize > 0)
                        ParseEncryptionData(_rawData, index, _encryptionSpec);
                    return true;

                // Layout: two-byte TLV length and TLVs, then spec byte, two-byte size and
                // encryption data. The 5-byte minimum is an empty TLV list plus the three header
                // bytes. This is the only encrypted branch whose result follows
                // ParseEncryptionData's.
                case KPOSConstants.EVT_EMV_TRANSACTION_REVERSED:
                case KPOSConstants.EVT_EMV_TRANSACTION_CONFIRMED:
                case KPOSConstants.EVT_EMV_CT_DATA_READ:
                    if (_rawData.length < 5) {
                        return false;
                    }

                    len[0] = _rawData[index++];
                    len[1] = _rawData[index++];
                    tlvsTotalLength = KDCConverter.ToShort(len);

                    if (tlvsTotalLength > 0) {
                        byte tlvs[] = new byte[tlvsTotalLength];
                        System.arraycopy(_rawData, index, tlvs, 0, tlvsTotalLength);
                        _tagList = new KPOSEMVTagList(tlvs, tlvsTotalLength);
                        index += tlvsTotalLength;
                    }

                    _encryptionSpec = (short) (_rawData[index++] & 0xFF);
                    len[0] = _rawData[index++];
                    len[1] = _rawData[index++];
                    _encryptedDataSize = KDCConverter.ToInt(len);

                    if (_encryptedDataSize > 0) {
                        if (ParseEncryptionData(_rawData, index, _encryptionSpec) == false)
                            return false;
                    }
                    return true;

                // Same layout as the branch above with a leading one-byte transaction result,
                // hence the 6-byte minimum (1 + 2 + 1 + 2).
                case KPOSConstants.EVT_EMV_PAYWAVE_CLEARING_RECORDS:
                    if (_rawData.length < 6) {
                        return false;
                    }

                    _paywaveTransactionResult = _rawData[index++];

                    len[0] = _rawData[index++];
                    len[1] = _rawData[index++];
                    tlvsTotalLength = KDCConverter.ToShort(len);
                    if (tlvsTotalLength > 0) {
                        byte[] tlvs = new byte[tlvsTotalLength];
                        System.arraycopy(_rawData, index, tlvs, 0, tlvsTotalLength);
                        _tagList = new KPOSEMVTagList(tlvs, tlvsTotalLength);
                        index += tlvsTotalLength;
                    }

                    _encryptionSpec = (short) (_rawData[index++] & 0xFF);
                    len[0] = _rawData[index++];
                    len[1] = _rawData[index++];
                    _encryptedDataSize = KDCConverter.ToInt(len);

                    if (_encryptedDataSize > 0) {
                        ParseEncryptionData(_rawData, index, _encryptionSpec);
                    }
                    return true;

                case KPOSConstants.EVT_EMV_PAYPASS_MSG_SIGNAL:
                    if (_rawData.length < 1) {
                        return false;
                    }

                    // The length byte is signed: 1 to 127 are copied, while zero or a byte of 0x80
                    // or more copies nothing and still succeeds.
                    _paypassUIRequestDataLength = _rawData[index++];
                    if (_paypassUIRequestDataLength > 128) {
                        return false;
                    }

                    if (_paypassUIRequestDataLength > 0) {
                        System.arraycopy(_rawData, index, _paypassUIRequestData, 0, _paypassUIRequestDataLength);
                    }
                    return true;

                case KPOSConstants.EVT_EMV_PAYPASS_OUT_SIGNAL:
                    // Layout: outcome length and outcome bytes, two-byte data-record length and
                    // TLVs, two-byte discretionary-data length and TLVs, then spec byte, two-byte
                    // size and encryption data. The 8-byte minimum is all three variable parts
                    // empty (1 + 2 + 2 + 1 + 2).
                    if (_rawData.length < 8) {
                        return false;
                    }

                    _paypassOutcomeDataLength = _rawData[index++];
                    if (_paypassOutcomeDataLength > 128) {
                        return false;
                    }

                    if (_paypassOutcomeDataLength > 0) {
                        System.arraycopy(_rawData, index, _paypassOutcomeData, 0, _paypassOutcomeDataLength);
                        index += _paypassOutcomeDataLength;
                    }

                    // The data-record and discretionary-data lists each keep their stated length
                    // alongside the tag list built from those bytes.
                    len[0] = _rawData[index++];
                    len[1] = _rawData[index++];
                    _paypassDataRecordLength = KDCConverter.ToShort(len);
                    if (_paypassDataRecordLength > 0) {
                        byte[] tlvs = new byte[_paypassDataRecordLength];
                        System.arraycopy(_rawData, index, tlvs, 0, _paypassDataRecordLength);
                        _paypassDataRecord = new KPOSEMVTagList(tlvs, _paypassDataRecordLength);
                        index += _paypassDataRecordLength;
                    }

                    len[0] = _rawData[index++];
                    len[1] = _rawData[index++];
                    _paypassDiscretionaryDataLength = KDCConverter.ToShort(len);
                    if (_paypassDiscretionaryDataLength > 0) {
                        byte[] tlvs = new byte[_paypassDiscretionaryDataLength];
                        System.arraycopy(_rawData, index, tlvs, 0, _paypassDiscretionaryDataLength);
                        _paypassDiscretionaryData = new KPOSEMVTagList(tlvs, _paypassDiscretionaryDataLength);
                        index += _paypassDiscretionaryDataLength;
                    }

                    _encryptionSpec = (short) (_rawData[index++] & 0xFF);
                    len[0] = _rawData[index++];
                    len[1] = _rawData[index++];
                    _encryptedDataSize = KDCConverter.ToInt(len);

                    if (_encryptedDataSize > 0)
                        ParseEncryptionData(_rawData, index, _encryptionSpec);
                    return true;

                case KPOSConstants.EVT_EMV_FALLBACK_TRIGGERED:
                    if (_rawData.length < 1) {
                        return false;
                    }

                    // Signed fallback type taken straight from the first byte;
                    // GetKTCEMVFallbackType translates it.
                    _emvFallbackType = _rawData[0];
                    return true;

                case KPOSConstants.EVT_KEY_PRESSED:
                    if (_rawData.length < 1) {
                        return false;
                    }

                    // The byte is sign-extended on the cast, so key bytes of 0x80 or more give
                    // chars from 0xFF80 upward.
                    _keyPressed = (char) _rawData[0];
                    return true;

                case KPOSConstants.EVT_BATTERY_LOW:
                    if (_rawData.length < 1) {
                        return false;
                    }

                    _batteryStatus = _rawData[0];
                    return true;

                // Fixed layout with no up-front length check: issuer code 3, track-3 data 30, card
                // serial 16, bypass PIN 2 and encrypted data 132 bytes, 183 in total. A shorter or
                // null payload throws and returns false through the outer catch.
                case KPOSConstants.EVT_IC_CASH_READ_COMPLETED: {
                    byte[] issuerCode = new byte[3];
                    byte[] track3Data = new byte[30];
                    byte[] cardSerialNumber = new byte[16];
                    byte[] bypassPIN = new byte[2];
                    byte[] encryptedData = new byte[132];

                    System.arraycopy(_rawData, index, issuerCode, 0, 3);
                    index += 3;
                    System.arraycopy(_rawData, index, track3Data, 0, 30);
                    index += 30;
                    System.arraycopy(_rawData, index, cardSerialNumber, 0, 16);
                    index += 16;
                    System.arraycopy(_rawData, index, bypassPIN, 0, 2);
                    index += 2;
                    System.arraycopy(_rawData, index, encryptedData, 0, 132);

                    _icCashCard = new KPOSICCashCard(issuerCode, track3Data, cardSerialNumber, bypassPIN, encryptedData);
                    return true;
                }
                // Layout: an account count, then per account an index byte, a length byte and that
                // many bytes. An account whose length is zero or negative gets null info.
                case KPOSConstants.EVT_IC_CASH_MULTI_ACCOUNT_READ: {
                    if (_rawData.length < 3) {
                        return false;
                    }

                    // Read Number of Accounts
                    _numberOfAccounts = _rawData[index++];
                    if (_numberOfAccounts > 0) {
                        _icCashAccounts = new KPOSICCashAccount[_numberOfAccounts];

                        for (int i = 0; i < _numberOfAccounts; i++) {
                            short accountIndex = 0;
                            short accountLength = 0;
                            byte[] accountInfo = null;

                            accountIndex = _rawData[index++];

                            accountLength = _rawData[index++];
                            if (accountLength > 0) {
                                accountInfo = new byte[accountLength];
                                System.arraycopy(_rawData, index, accountInfo, 0, accountLength);
                                index += accountLength;
                            }
                            _icCashAccounts[i] = new KPOSICCashAccount(accountIndex, accountInfo);
                        }
                    }
                    return true;
                }
                default:
                    return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * Decodes the encryption block starting at index, for the spec the caller read. Spec 1 fills
     * the length, digest-type and KSN fields and the fixed buffers. Spec 2 fills the encoded PAN
     * and the VAN list. Any other spec returns false without changing fields. Short data throws,
     * prints a trace and returns false, leaving fields set so far in place.
     */
    private boolean ParseEncryptionData(byte[] buffer, int index, int encryptionSpec) {
        try {
            if (encryptionSpec == KPOSConstants.ENCRYPTION_SPEC_1) {
                // Spec-1 header, one unsigned byte each (14 bytes): encryption type, four
                // unencrypted lengths, four encrypted lengths, digest type and four digest
                // lengths. A 20-byte KSN follows.
                _encryptionType = (short) (buffer[index++] & 0xFF);
                _unencryptedTrack1Length = (short) (buffer[index++] & 0xFF);
                _unencryptedTrack2Length = (short) (buffer[index++] & 0xFF);
                _unencryptedTrack3Length = (short) (buffer[index++] & 0xFF);
                _unencryptedPANLength = (short) (buffer[index++] & 0xFF);

                _encryptedTrack1Length = (short) (buffer[index++] & 0xFF);
                _encryptedTrack2Length = (short) (buffer[index++] & 0xFF);
                _encryptedTrack3Length = (short) (buffer[index++] & 0xFF);
                _encryptedPANLength = (short) (buffer[index++] & 0xFF);

                _digestType = (short) (buffer[index++] & 0xFF);
                _track1DigestLength = (short) (buffer[index++] & 0xFF);
                _track2DigestLength = (short) (buffer[index++] & 0xFF);
                _track3DigestLength = (short) (buffer[index++] & 0xFF);
                _panDigestLength = (short) (buffer[index++] & 0xFF);

                _ksnCardData = new byte[20];
                System.arraycopy(buffer, index, _ksnCardData, 0, 20);
                index += 20;

                // Variable sections follow in a fixed order: encrypted tracks 1, 2 and 3 and the
                // PAN, then the four digests. Each cursor step uses the length just read, so one
                // wrong length shifts every later section. For example, encrypted lengths 40, 24,
                // 0 and 16 put the PAN 64 bytes past the KSN and the first digest at 80.
                if (_encryptedTrack1Length > 0) {
                    System.arraycopy(buffer, index, _encryptedTrack1Data, 0, _encryptedTrack1Length);
                    index += _encryptedTrack1Length;
                }

                if (_encryptedTrack2Length > 0) {
                    System.arraycopy(buffer, index, _encryptedTrack2Data, 0, _encryptedTrack2Length);
                    index += _encryptedTrack2Length;
                }

                if (_encryptedTrack3Length > 0) {
                    System.arraycopy(buffer, index, _encryptedTrack3Data, 0, _encryptedTrack3Length);
                    index += _encryptedTrack3Length;
                }

                if (_encryptedPANLength > 0) {
                    System.arraycopy(buffer, index, _encryptedPANData, 0, _encryptedPANLength);
                    index += _encryptedPANLength;
                }

                // Digest buffers are 128 bytes, so a digest length of 129 to 255 makes the copy
                // throw and the method return false.
                if (_track1DigestLength > 0) {
                    System.arraycopy(buffer, index, _track1Digest, 0, _track1DigestLength);
                    index += _track1DigestLength;
                }

                if (_track2DigestLength > 0) {
                    System.arraycopy(buffer, index, _track2Digest, 0, _track2DigestLength);
                    index += _track2DigestLength;
                }

                if (_track3DigestLength > 0) {
                    System.arraycopy(buffer, index, _track3Digest, 0, _track3DigestLength);
                    index += _track3DigestLength;
                }

                if (_panDigestLength > 0) {
                    System.arraycopy(buffer, index, _panDigest, 0, _panDigestLength);
                    index += _panDigestLength;
                }
                return true;
            } else if (encryptionSpec == KPOSConstants.ENCRYPTION_SPEC_2) {
                // Spec-2 layout: 41 bytes the parser skips, a 32-byte encoded PAN, a two-byte
                // length, a VAN count byte, then per VAN 4 skipped bytes and a 96-byte block.
                index += 41;
                System.arraycopy(buffer, index, _SSG_encodedPanData, 0, 32);
                index += 32;

                byte[] len = new byte[2];
                // These two bytes come from _rawData rather than buffer; each caller in this class
                // passes _rawData as buffer, so both name the same bytes.
                len[0] = _rawData[index++];
                len[1] = _rawData[index++];
                short cardDataVanLength = KDCConverter.ToShort(len);

                // When the length or the count is zero, the encoded PAN is still kept and the
                // method succeeds with no VAN list.
                if (cardDataVanLength > 0) {
                    short vanNumber = (short) (buffer[index++] & 0xFF);

                    if (vanNumber > 0) {
                        _cardDataEncSpec2List = new KPOSCardDataEncSpec2[vanNumber];
                        // One 96-byte array is refilled for each VAN block and handed to that
                        // entry's ParseData.
                        byte[] cardDataBuffer = new byte[96];

                        for(int i = 0; i < vanNumber; i++) {
                            index += 4;

                            System.arraycopy(buffer, index, cardDataBuffer, 0, 96);
                            index += 96;

                            _cardDataEncSpec2List[i] = new KPOSCardDataEncSpec2();
                            // A block that its entry rejects stops the loop and fails the whole
                            // parse, leaving the later slots of the list null.
                            if (_cardDataEncSpec2List[i].ParseData(cardDataBuffer) == false) {
                                return false;
                            }
                        }
                        return true;
                    }
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Reached only when the spec is neither 1 nor 2.
        return false;
    }

    public byte[] GetBarcodeBytes() {
        return _barcodeData;
    }

    public byte[] GetPinBlockBytes() {
        return _pinblockData;
    }

    public String GetCardDataKSN() {
        // Null when no KSN was parsed or its first byte is 0; otherwise all 20 bytes are decoded
        // with the platform default charset.
        if ((_ksnCardData == null) || (_ksnCardData[0] == 0)) {
            return null;
        }
        return new String(_ksnCardData);
    }

    public String GetPinBlockKSN() {
        // Same rule as GetCardDataKSN, applied to the PIN-block KSN at whatever length the
        // PIN-block branches read.
        if ((_ksnPINBlock == null) || (_ksnPINBlock[0] == 0)) {
            return null;
        }
        return new String(_ksnPINBlock);
    }

    /**
     * Decodes the whole 256-byte buffer, so the string ends with NUL characters after the track.
     * It returns null only when the buffer itself is null, as after unparceling without it.
     */
    public String GetTrack1() {
        if (_track1Data != null) {
            return new String(_track1Data);
        }
        return null;
    }

    public String GetTrack2() {
        if (_track2Data != null) {
            return new String(_track2Data);
        }
        return null;
    }

    public String GetTrack3() {
        if (_track3Data != null) {
            return new String(_track3Data);
        }
        return null;
    }

    public short GetEncryptionSpec() {
        return _encryptionSpec;
    }

    public int GetEncryptedDataSize() {
        return _encryptedDataSize;
    }

    public short GetEncryptionType() {
        return _encryptionType;
    }

    public String GetDeviceSerialNumber() {
        if (_deviceSerialNumber != null) {
            return new String(_deviceSerialNumber);
        }
        return null;
    }

    public short GetUnencryptedTrack1Length() {
        return _unencryptedTrack1Length;
    }

    public short GetUnencryptedTrack2Length() {
        return _unencryptedTrack2Length;
    }

    public short GetUnencryptedTrack3Length() {
        return _unencryptedTrack3Length;
    }

    /**
     * Decodes the whole masked buffer whenever the stored unencrypted length is not negative; that
     * length does not trim the string.
     */
    public String GetMaskedTrack1() {
        if (_unencryptedTrack1Length >= 0) {
            return new String(_maskedTrack1Data);
        }
        return null;
    }

    public String GetMaskedTrack2() {
        if (_unencryptedTrack2Length >= 0) {
            return new String(_maskedTrack2Data);
        }
        return null;
    }

    public String GetMaskedTrack3() {
        if (_unencryptedTrack3Length >= 0) {
            return new String(_maskedTrack3Data);
        }

        return null;
    }

    public short GetEncryptedTrack1Length() {
        return _encryptedTrack1Length;
    }

    public short GetEncryptedTrack2Length() {
        return _encryptedTrack2Length;
    }

    public short GetEncryptedTrack3Length() {
        return _encryptedTrack3Length;
    }

    /**
     * Returns a new array holding the first _encryptedTrack1Length bytes, empty for length 0, so
     * callers cannot alter the internal buffer.
     */
    public byte[] GetEncryptedTrack1Bytes() {
        if (_encryptedTrack1Length >= 0) {
            byte[] tmpBytes = new byte[_encryptedTrack1Length];
            System.arraycopy(_encryptedTrack1Data, 0, tmpBytes, 0, _encryptedTrack1Length);
            return tmpBytes;
        }
        return null;
    }

    public byte[] GetEncryptedTrack2Bytes() {
        if (_encryptedTrack2Length >= 0) {
            byte[] tmpBytes = new byte[_encryptedTrack2Length];
            System.arraycopy(_encryptedTrack2Data, 0, tmpBytes, 0, _encryptedTrack2Length);
            return tmpBytes;
        }
        return null;
    }

    public byte[] GetEncryptedTrack3Bytes() {
        if (_encryptedTrack3Length >= 0) {
            byte[] tmpBytes = new byte[_encryptedTrack3Length];
            System.arraycopy(_encryptedTrack3Data, 0, tmpBytes, 0, _encryptedTrack3Length);
            return tmpBytes;
        }

        return null;
    }

    public short GetDigestType() {
        return _digestType;
    }

    public short GetTrack1DigestLength() {
        return _track1DigestLength;
    }

    public short GetTrack2DigestLength() {
        return _track2DigestLength;
    }

    public short GetTrack3DigestLength() {
        return _track3DigestLength;
    }

    /**
     * Same copying rule as the encrypted-track getters, applied to the digest buffer.
     */
    public byte[] GetTrack1DigestBytes() {
        if (_track1DigestLength >= 0) {
            byte[] tmpBytes = new byte[_track1DigestLength];
            System.arraycopy(_track1Digest, 0, tmpBytes, 0, _track1DigestLength);
            return tmpBytes;
        }

        return null;
    }

    public byte[] GetTrack2DigestBytes() {
        if (_track2DigestLength >= 0) {
            byte[] tmpBytes = new byte[_track2DigestLength];
            System.arraycopy(_track2Digest, 0, tmpBytes, 0, _track2DigestLength);
            return tmpBytes;
        }
        return null;
    }

    public byte[] GetTrack3DigestBytes() {
        if (_track3DigestLength >= 0) {
            byte[] tmpBytes = new byte[_track3DigestLength];
            System.arraycopy(_track3Digest, 0, tmpBytes, 0, _track3DigestLength);
            return tmpBytes;
        }

        return null;
    }

    public short GetCommandCode() {
        return _commandCode;
    }

    public short GetEventCode() {
        return _eventCode;
    }

    public boolean IsAutoAppSelection() {
        return _isAutoAppSelection;
    }

    public short GetNumberOfAIDs() {
        return _numberOfAIDs;
    }

    public KPOSEMVApplication[] GetEMVApplicationList() {
        return _emvApps;
    }

    public KPOSEMVTagList GetEMVTagList() {
        return _tagList;
    }

    public short GetEMVResultCode() {
        return _emvResultCode;
    }

    public String GetValueEntered() {
        if (_valueEntered != null) {
            return new String(_valueEntered);
        }
        return null;
    }

    public short GetErrorCode() {
        return _errorCode;
    }

    public short GetEMVFallbackType() {
        return _emvFallbackType;
    }

    /**
     * Maps the parsed fallback type onto another numbering: 1 becomes 5, 2 to 5 each drop by one,
     * and anything else becomes 0, including the -1 default. For example, a fallback byte of 3
     * gives 2.
     */
    public short GetKTCEMVFallbackType() {
        switch (_emvFallbackType) {
            case 1:
                return 5;

            case 2:
                return 1;

            case 3:
                return 2;

            case 4:
                return 3;

            case 5:
                return 4;

            default:
                return 0;
        }
    }

    public short GetBatteryStatus() {
        return _batteryStatus;
    }

    public short GetPOSEntryMode() {
        return _posEntryMode;
    }

    public short GetUnencryptedPANLength() {
        return _unencryptedPANLength;
    }

    public short GetEncryptedPANLength() {
        return _encryptedPANLength;
    }

    /**
     * Copies the first _encryptedPANLength bytes into a new array, as the track getters do.
     */
    public byte[] GetEncryptedPANBytes() {
        if (_encryptedPANLength >= 0) {
            byte[] tmpBytes = new byte[_encryptedPANLength];
            System.arraycopy(_encryptedPANData, 0, tmpBytes, 0, _encryptedPANLength);
            return tmpBytes;
        }
        return null;
    }

    public short GetPANDigestLength() {
        return _panDigestLength;
    }

    public byte[] GetPANDigestBytes() {
        if (_panDigestLength >= 0) {
            byte[] tmpBytes = new byte[_panDigestLength];
            System.arraycopy(_panDigest, 0, tmpBytes, 0, _panDigestLength);
            return tmpBytes;
        }
        return null;
    }

    public char GetPressedKey() {
        return _keyPressed;
    }

    /**
     * Returns the internal 32-byte array itself, so a caller's changes show up in this object.
     */
    public byte[] GetSpec2EncodedPANBytes() {
        return _SSG_encodedPanData;
    }

    /**
     * Null when no spec-2 list was parsed or it is empty; otherwise the VAN codes in list order.
     */
    public String[] GetSpec2VANCodeList() {
        if ((_cardDataEncSpec2List == null) || (_cardDataEncSpec2List.length == 0))
            return null;

        String[] vanCodeList = new String[_cardDataEncSpec2List.length];

        for (int i = 0; i < _cardDataEncSpec2List.length; i++) {
            vanCodeList[i] = new String(_cardDataEncSpec2List[i].GetVANCode());
        }

        return vanCodeList;
    }

    /**
     * Case-insensitive lookup where the first matching VAN code wins. Null means no list, a null
     * code or no match.
     */
    public byte[] GetSpec2EncryptedCardDataBytes(String vanCode) {
        if ((_cardDataEncSpec2List == null)
                || (vanCode == null))
            return null;

        for (int i = 0; i < _cardDataEncSpec2List.length; i++) {
            if (_cardDataEncSpec2List[i].GetVANCode().equalsIgnoreCase(vanCode)) {
                return _cardDataEncSpec2List[i].GetCardDataBytes();
            }
        }

        return null;
    }

    public KPOSICCashCard GetICCashCardData() {
        return _icCashCard;
    }

    public short GetNumberOfICCashAccounts() {
        return _numberOfAccounts;
    }

    public KPOSICCashAccount[] GetICCashCardAccountList() {
        return _icCashAccounts;
    }

    public short GetPaypassUIRequestDataLength() {
        return _paypassUIRequestDataLength;
    }

    /**
     * Copies the first _paypassUIRequestDataLength bytes; any copy failure, such as a buffer
     * missing after unparceling, yields null.
     */
    public byte[] GetPaypassUIRequestDataBytes() {
        if (_paypassUIRequestDataLength >= 0) {
            byte[] tmpBytes = new byte[_paypassUIRequestDataLength];
            try {
                System.arraycopy(_paypassUIRequestData, 0, tmpBytes, 0, _paypassUIRequestDataLength);
                return tmpBytes;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Same copying rule as the UI request getter, applied to the outcome bytes.
     */
    public byte[] GetPaypassOutcomeParameterSetBytes() {
        if (_paypassOutcomeDataLength >= 0) {

            byte[] tmpBytes = new byte[_paypassOutcomeDataLength];
            try {
                System.arraycopy(_paypassOutcomeData, 0, tmpBytes, 0, _paypassOutcomeDataLength);
                return tmpBytes;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public KPOSEMVTagList GetPaypassDataRecordEMVTagList() {
        return _paypassDataRecord;
    }

    public KPOSEMVTagList GetPaypassDiscretionaryDataEMVTagList() {
        return _paypassDiscretionaryData;
    }

    public short GetPaywaveTransactionResult() {
        return _paywaveTransactionResult;
    }

    public short GetSelectedItemIndex() {
        return _selectItemIdx;
    }

    /**
     * Returns the payload array itself, or null when the frame had none.
     */
    public byte[] GetDataBytes() {
        return _rawData;
    }

    public int GetDataBytesLength() {
        int iRet = 0;

        if (_rawData != null) {
            iRet = _rawData.length;
        }

        return iRet;
    }

    public String GetNFCUID() {
        return _nfcUID;
    }

    public String GetNFCUIDReversed() {
        return _nfcUIDReversed;
    }

    public String GetNFCData() {
        return _nfcData;
    }

    public byte[] GetNFCDataBytes() {
        return _nfcRawData;
    }

    public int GetNFCDataBytesLength() {
        int iRet = 0;

        if (_nfcRawData != null) {
            iRet = _nfcRawData.length;
        }

        return iRet;
    }

    /**
     * Splits a received frame: command code at KPOSConstantsPrivate.KPOS.HEADER_LENGTH, event code
     * at offset 10, payload from offset 12 up to two bytes before lengthOfMessage. Frames under 14
     * bytes leave both codes at 0 and _rawData null. For example, lengthOfMessage 20 gives a
     * 6-byte payload copied from offsets 12 to 17.
     */
    KPOSData(byte[] data, int lengthOfMessage) {
        // Runs first so the defaults are in place even when the frame is too short to parse.
        initialize();

        if (lengthOfMessage >= 14) {
            byte[] tmpBytes = new byte[2];

            System.arraycopy(data, KPOSConstantsPrivate.KPOS.HEADER_LENGTH, tmpBytes, 0, 2);
            _commandCode = KDCConverter.ToShort(tmpBytes);

            System.arraycopy(data, 10, tmpBytes, 0, 2);
            _eventCode = KDCConverter.ToShort(tmpBytes);

            // map connect results to distinct events depending on the issuing command
            if (_eventCode == KPOSConstants.EVT_TIMEOUT) {
                if (_commandCode == KPOSConstantsPrivate.KPOS.CMD_READ_CARD) {
                    _eventCode = KPOSConstants.EVT_TIMEOUT_CARD_READ;
                } else if (_commandCode == KPOSConstantsPrivate.KPOS.CMD_ENTER_PIN) {
                    _eventCode = KPOSConstants.EVT_TIMEOUT_PIN_ENTRY;
                }
            } else if (_eventCode == KPOSConstants.EVT_CANCELLED) {
                if (_commandCode == KPOSConstantsPrivate.KPOS.CMD_READ_CARD) {
                    _eventCode = KPOSConstants.EVT_CANCELLED_CARD_READ;
                } else if (_commandCode == KPOSConstantsPrivate.KPOS.CMD_ENTER_PIN) {
                    _eventCode = KPOSConstants.EVT_CANCELLED_PIN_ENTRY;
                }
            }

            // The 14 bytes are the 12 before the payload plus 2 after it, so a frame of exactly 14
            // bytes has no payload.
            int dataLen = lengthOfMessage - 14;
            if (dataLen > 0) {
                _rawData = new byte[dataLen];
                System.arraycopy(data, 12, _rawData, 0, dataLen);
            }
        }
    }

    /**
     * Restores every field from the single Bundle written by writeToParcel, whose keys must match
     * exactly. A missing key gives 0, false or null, so an absent _emvFallbackType would read as 0
     * instead of -1.
     */
    private void readFromParcel(Parcel in) {
        // Reads the bundle with this class's loader so that the nested Parcelable types stored in
        // it can be created.
        Bundle bundle = in.readBundle(getClass().getClassLoader());

        _commandCode = bundle.getShort("_commandCode");
        _eventCode = bundle.getShort("_eventCode");
        _eventData = bundle.getByteArray("_eventData");
        _rawData = bundle.getByteArray("_rawData");

        _nfcUID = bundle.getString("_nfcUID");
        _nfcUIDReversed = bundle.getString("_nfcUIDReversed");
        _nfcData = bundle.getString("_nfcData");
        _nfcRawData = bundle.getByteArray("_nfcRawData");
        _barcodeData = bundle.getByteArray("_barcodeData");
        _nfcType = bundle.getShort("_nfcType");

        _track1Data = bundle.getByteArray("_track1Data");
        _track2Data = bundle.getByteArray("_track2Data");
        _track3Data = bundle.getByteArray("_track3Data");

        _pinblockData = bundle.getByteArray("_pinblockData");
        _ksnPINBlock = bundle.getByteArray("_ksnPINBlock");

        _errorCode = bundle.getShort("_errorCode");

        _deviceSerialNumber = bundle.getByteArray("_deviceSerialNumber");
        _encryptionSpec = bundle.getShort("_encryptionSpec");
        _encryptionType = bundle.getShort("_encryptionType");
        _encryptedDataSize = bundle.getInt("_encryptedDataSize");
        _ksnCardData = bundle.getByteArray("_ksnCardData");
        _unencryptedTrack1Length = bundle.getShort("_unencryptedTrack1Length");
        _unencryptedTrack2Length = bundle.getShort("_unencryptedTrack2Length");
        _unencryptedTrack3Length = bundle.getShort("_unencryptedTrack3Length");
        _unencryptedPANLength = bundle.getShort("_unencryptedPANLength");
        _maskedTrack1Data = bundle.getByteArray("_maskedTrack1Data");
        _maskedTrack2Data = bundle.getByteArray("_maskedTrack2Data");
        _maskedTrack3Data = bundle.getByteArray("_maskedTrack3Data");
        _encryptedTrack1Length = bundle.getShort("_encryptedTrack1Length");
        _encryptedTrack2Length = bundle.getShort("_encryptedTrack2Length");
        _encryptedTrack3Length = bundle.getShort("_encryptedTrack3Length");
        _encryptedPANLength = bundle.getShort("_encryptedPANLength");
        _encryptedTrack1Data = bundle.getByteArray("_encryptedTrack1Data");
        _encryptedTrack2Data = bundle.getByteArray("_encryptedTrack2Data");
        _encryptedTrack3Data = bundle.getByteArray("_encryptedTrack3Data");
        _encryptedPANData = bundle.getByteArray("_encryptedPANData");
        _digestType = bundle.getShort("_digestType");
        _track1DigestLength = bundle.getShort("_track1DigestLength");
        _track2DigestLength = bundle.getShort("_track2DigestLength");
        _track3DigestLength = bundle.getShort("_track3DigestLength");
        _panDigestLength = bundle.getShort("_panDigestLength");
        _track1Digest = bundle.getByteArray("_track1Digest");
        _track2Digest = bundle.getByteArray("_track2Digest");
        _track3Digest = bundle.getByteArray("_track3Digest");
        _panDigest = bundle.getByteArray("_panDigest");
        _posEntryMode = bundle.getShort("_posEntryMode");
        _valueEntered = bundle.getByteArray("_valueEntered");

        _isAutoAppSelection = bundle.getBoolean("_isAutoAppSelection");
        _numberOfAIDs = bundle.getShort("_numberOfAIDs");

        // An unparceled Bundle gives Parcelable[], which is copied into the typed array.
        Parcelable[] parcelables = bundle.getParcelableArray("_emvApps");
        _emvApps = (parcelables != null) ? Arrays.copyOf(parcelables, parcelables.length, KPOSEMVApplication[].class) : null;
        _tagList = bundle.getParcelable("_tagList");
        _emvResultCode = bundle.getShort("_emvResultCode");
        _emvFallbackType = bundle.getShort("_emvFallbackType");
        _keyPressed = bundle.getChar("_keyPressed");
        _batteryStatus = bundle.getShort("_batteryStatus");

        _paypassUIRequestDataLength = bundle.getShort("_paypassUIRequestDataLength");
        _paypassUIRequestData = bundle.getByteArray("_paypassUIRequestData");

        _paypassOutcomeDataLength = bundle.getShort("_paypassOutcomeDataLength");
        _paypassOutcomeData = bundle.getByteArray("_paypassOutcomeData");

        _paypassDataRecordLength = bundle.getShort("_paypassDataRecordLength");
        _paypassDataRecord = bundle.getParcelable("_paypassDataRecord");

        _paypassDiscretionaryDataLength = bundle.getShort("_paypassDiscretionaryDataLength");
        _paypassDiscretionaryData = bundle.getParcelable("_paypassDiscretionaryData");

        _paywaveTransactionResult = bundle.getShort("_paywaveTransactionResult");

        _SSG_encodedPanData = bundle.getByteArray("_SSG_encodedPanData");
        parcelables = bundle.getParcelableArray("_cardDataEncSpec2List");
        _cardDataEncSpec2List = (parcelables != null) ? Arrays.copyOf(parcelables, parcelables.length, KPOSCardDataEncSpec2[].class) : null;

        _numberOfAccounts = bundle.getShort("_numberOfAccounts");
        parcelables = bundle.getParcelableArray("_icCashAccounts");
        _icCashAccounts = (parcelables != null) ? Arrays.copyOf(parcelables, parcelables.length, KPOSICCashAccount[].class) : null;
        _icCashCard = bundle.getParcelable("_icCashCard");

        _selectItemIdx = bundle.getShort("_selectItemIdx");
    }

    /**
     * Used by CREATOR; it skips initialize because every field, defaults included, comes from the
     * bundle.
     */
    KPOSData(Parcel in) {
        readFromParcel(in);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Packs every field into one Bundle, including _rawData and the fixed buffers at their full
     * sizes. A field added to the class needs a put here and a matching get in readFromParcel.
     */
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();

        bundle.putShort("_commandCode", _commandCode);
        bundle.putShort("_eventCode", _eventCode);
        bundle.putByteArray("_eventData", _eventData);
        bundle.putByteArray("_rawData", _rawData);

        bundle.putString("_nfcUID", _nfcUID);
        bundle.putString("_nfcUIDReversed", _nfcUIDReversed);
        bundle.putString("_nfcData", _nfcData);
        bundle.putByteArray("_nfcRawData", _nfcRawData);
        bundle.putByteArray("_barcodeData", _barcodeData);
        bundle.putShort("_nfcType", _nfcType);

        bundle.putByteArray("_track1Data", _track1Data);
        bundle.putByteArray("_track2Data", _track2Data);
        bundle.putByteArray("_track3Data", _track3Data);

        bundle.putByteArray("_pinblockData", _pinblockData);
        bundle.putByteArray("_ksnPINBlock", _ksnPINBlock);

        bundle.putShort("_errorCode", _errorCode);

        bundle.putByteArray("_deviceSerialNumber", _deviceSerialNumber);
        bundle.putShort("_encryptionSpec", _encryptionSpec);
        bundle.putShort("_encryptionType", _encryptionType);
        bundle.putInt("_encryptedDataSize", _encryptedDataSize);
        bundle.putByteArray("_ksnCardData", _ksnCardData);
        bundle.putShort("_unencryptedTrack1Length", _unencryptedTrack1Length);
        bundle.putShort("_unencryptedTrack2Length", _unencryptedTrack2Length);
        bundle.putShort("_unencryptedTrack3Length", _unencryptedTrack3Length);
        bundle.putShort("_unencryptedPANLength", _unencryptedPANLength);
        bundle.putByteArray("_maskedTrack1Data", _maskedTrack1Data);
        bundle.putByteArray("_maskedTrack2Data", _maskedTrack2Data);
        bundle.putByteArray("_maskedTrack3Data", _maskedTrack3Data);
        bundle.putShort("_encryptedTrack1Length", _encryptedTrack1Length);
        bundle.putShort("_encryptedTrack2Length", _encryptedTrack2Length);
        bundle.putShort("_encryptedTrack3Length", _encryptedTrack3Length);
        bundle.putShort("_encryptedPANLength", _encryptedPANLength);
        bundle.putByteArray("_encryptedTrack1Data", _encryptedTrack1Data);
        bundle.putByteArray("_encryptedTrack2Data", _encryptedTrack2Data);
        bundle.putByteArray("_encryptedTrack3Data", _encryptedTrack3Data);
        bundle.putByteArray("_encryptedPANData", _encryptedPANData);
        bundle.putShort("_digestType", _digestType);
        bundle.putShort("_track1DigestLength", _track1DigestLength);
        bundle.putShort("_track2DigestLength", _track2DigestLength);
        bundle.putShort("_track3DigestLength", _track3DigestLength);
        bundle.putShort("_panDigestLength", _panDigestLength);
        bundle.putByteArray("_track1Digest", _track1Digest);
        bundle.putByteArray("_track2Digest", _track2Digest);
        bundle.putByteArray("_track3Digest", _track3Digest);
        bundle.putByteArray("_panDigest", _panDigest);
        bundle.putShort("_posEntryMode", _posEntryMode);
        bundle.putByteArray("_valueEntered", _valueEntered);

        bundle.putBoolean("_isAutoAppSelection", _isAutoAppSelection);
        bundle.putShort("_numberOfAIDs", _numberOfAIDs);

        // Typed arrays go in as Parcelable arrays; readFromParcel turns them back into typed
        // arrays with Arrays.copyOf.
        bundle.putParcelableArray("_emvApps", _emvApps);
        bundle.putParcelable("_tagList", _tagList);
        bundle.putShort("_emvResultCode", _emvResultCode);
        bundle.putShort("_emvFallbackType", _emvFallbackType);
        bundle.putChar("_keyPressed", _keyPressed);
        bundle.putShort("_batteryStatus", _batteryStatus);

        bundle.putShort("_paypassUIRequestDataLength", _paypassUIRequestDataLength);
        bundle.putByteArray("_paypassUIRequestData", _paypassUIRequestData);

        bundle.putShort("_paypassOutcomeDataLength", _paypassOutcomeDataLength);
        bundle.putByteArray("_paypassOutcomeData", _paypassOutcomeData);

        bundle.putShort("_paypassDataRecordLength", _paypassDataRecordLength);
        bundle.putParcelable("_paypassDataRecord", _paypassDataRecord);

        bundle.putShort("_paypassDiscretionaryDataLength", _paypassDiscretionaryDataLength);
        bundle.putParcelable("_paypassDiscretionaryData", _paypassDiscretionaryData);

        bundle.putShort("_paywaveTransactionResult", _paywaveTransactionResult);

        bundle.putByteArray("_SSG_encodedPanData", _SSG_encodedPanData);
        bundle.putParcelableArray("_cardDataEncSpec2List", _cardDataEncSpec2List);

        bundle.putShort("_numberOfAccounts", _numberOfAccounts);
        bundle.putParcelableArray("_icCashAccounts", _icCashAccounts);
        bundle.putParcelable("_icCashCard", _icCashCard);

        bundle.putShort("_selectItemIdx", _selectItemIdx);

        dest.writeBundle(bundle);
    }

    /**
     * Entry point for unparceling; createFromParcel delegates to the Parcel constructor, and
     * newArray allocates an array of nulls.
     */
    public static final Parcelable.Creator<KPOSData> CREATOR = new Parcelable.Creator<KPOSData>() {
        @Override
        public KPOSData[] newArray(int size) {
            return new KPOSData[size];
        }

        @Override
        public KPOSData createFromParcel(Parcel in) {
            return new KPOSData(in);
        }
    };
}
