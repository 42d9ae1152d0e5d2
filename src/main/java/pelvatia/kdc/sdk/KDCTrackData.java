/*
 * Parses one magnetic-stripe read from a KDC reader into masked, encrypted and hashed track fields
 * plus a key serial number. The constructor trims the input so it starts at the first 0x02 byte,
 * keeps a hex rendering of it, and then runs ParseData once. ParseData reads a fixed header of
 * track lengths and flag bytes. It then moves a single cursor, _position, through the
 * variable-length fields in the layout chosen by the card type byte. Parse failures are swallowed,
 * so the getters and toString return whatever fields were filled before the failure, and defaults
 * for the rest.
 */
package pelvatia.kdc.sdk;

class KDCTrackData {
    private static final String TAG = "KDCTrackData";

    /**
     * Card type values. ParseData tests ENHANCED_MODE as a bit flag, and tests ISO_ABA and
     * RAW_MODE by exact equality with the whole byte.
     */
    private static final byte  ISO_ABA         = (byte)0x00;
    private static final byte  AAMVA           = (byte)0x01;
    private static final byte  OTHERS          = (byte)0x03;
    private static final byte  RAW_MODE        = (byte)0x04;
    private static final byte  ENHANCED_MODE   = (byte)0x80;

    /**
     * Single-bit masks. In _trackMasked, bits 1 to 3 flag masked tracks 1 to 3. In _ksnIndicator,
     * bits 1 to 3 flag encrypted tracks, bits 4 to 6 flag their hashes, and _bit8 flags the KSN.
     */
    private static final byte _bit1 = (byte)0x01;
    private static final byte _bit2 = (byte)0x02;
    private static final byte _bit3 = (byte)0x04;
    private static final byte _bit4 = (byte)0x08;
    private static final byte _bit5 = (byte)0x10;
    private static final byte _bit6 = (byte)0x20;
    private static final byte _bit7 = (byte)0x40;
    private static final byte _bit8 = (byte)0x80;

    /**
     * _hexData is _rawData from the first 0x02 byte onward, and it is the array ParseData indexes.
     * It stays null when the input has no 0x02 byte.
     */
    private String _hexString = null;
    private byte[] _hexData = null;
    private byte[] _rawData = null;

    private byte[] _track1Masked = null;
    private byte[] _track2Masked = null;
    private byte[] _track3Masked = null;

    private byte[] _track1Encrypted = null;
    private byte[] _track2Encrypted = null;
    private byte[] _track3Encrypted = null;

    /**
     * The hash and KSN buffers are allocated up front. Their getters therefore return zero-filled
     * arrays of 20 and 10 bytes when the data has no such field or parsing stops early.
     */
    private byte[] _track1Hashed = new byte[20];
    private byte[] _track2Hashed = new byte[20];
    private byte[] _track3Hashed = new byte[20];

    private byte[] _ksn = new byte[10];

    private byte _cardType = 0x00;
    private byte _trackDataBits = 0x00;

    /**
     * Lengths are read with & 0xFF, so a length byte is unsigned and ranges from 0 to 255. Each
     * *Length8 is the matching length rounded up to a multiple of 8, which is the size of an
     * encrypted block: for example, 37 becomes 40 and 40 stays 40.
     */
    private int _track1Length;
    private int _track1Length8;

    private int _track2Length;
    private int _track2Length8;

    /**
     * Used where tracks 1 and 2 share one encrypted block, so their lengths are summed before
     * rounding: 37 + 20 = 57, which rounds to 64.
     */
    private int _track12Length8;

    private int _track3Length;
    private int _track3Length8;

    private byte _trackMasked = 0x00;
    private byte _ksnIndicator = 0x00;

    /**
     * Read cursor into _hexData. It starts just past the header, and each field that is present
     * advances it by that field's size.
     */
    private int _position;

    public KDCTrackData(String hexString)
    {
        this(KDCConverter.HexString2HexBytes(hexString));
    }

    public KDCTrackData(final byte[] rawData)
    {
        _rawData = rawData;

        // Locate the STX byte that starts the MSR data
        int msrSTXPosition = 0;
        // Linear scan. If no byte is 0x02, the index ends equal to the array length.
        while (msrSTXPosition < _rawData.length)
        {
            if (_rawData[msrSTXPosition] == 0x02)
                break;

            msrSTXPosition += 1;
        }

        // With no 0x02 byte, _hexData stays null. ParseData then throws on its first access, the
        // exception is caught, and every parsed field keeps its initial value.
        if (msrSTXPosition < _rawData.length)
        {
            int msrDataLen = _rawData.length - msrSTXPosition;
            _hexData = new byte[msrDataLen];
            System.arraycopy(_rawData, msrSTXPosition, _hexData, 0, _hexData.length);
        }

        _hexString = KDCConverter.ToHexString(_hexData);

        // Catching everything means short or malformed data never fails construction. If a copy
        // runs past the end of the array, fields parsed earlier stay filled and later ones keep
        // their defaults.
        try
        {
            ParseData();
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Header bytes sit at fixed offsets 3 to 7 of _hexData. Two more bytes, at offsets 8 and 9,
     * exist only when the enhanced bit is set in the card type.
     */
    private void ParseData()
    {
        // Card Type
        _cardType = _hexData[3];

        // Track Data Bits
        _trackDataBits = _hexData[4];

        // Track 1 Length
        _track1Length = _hexData[5] & 0x000000FF;
        _track1Length8 = (_track1Length % 8 == 0) ? _track1Length : _track1Length + (8 - _track1Length % 8);

        // Track 2 Length
        _track2Length = _hexData[6] & 0x000000FF;
        _track2Length8 = (_track2Length % 8 == 0) ? _track2Length : _track2Length + (8 - _track2Length % 8);

        // Track 12 Length
        _track12Length8 = _track1Length + _track2Length;
        _track12Length8 = (_track12Length8 % 8 == 0) ? _track12Length8 : _track12Length8 + (8 - _track12Length8 % 8);

        // Track 3 Length
        _track3Length = _hexData[7] & 0x000000FF;
        _track3Length8 = (_track3Length % 8 == 0) ? _track3Length : _track3Length + (8 - _track3Length % 8);

        // An enhanced header adds the masked-track flags and the KSN indicator, so field data
        // starts at offset 10 instead of 8.
        if ((_cardType & ENHANCED_MODE) != 0x00)
        {
            // Track Masked
            _trackMasked = _hexData[8];

            // Key Serial Number Indicator
            _ksnIndicator = _hexData[9];

            _position = 10;
        }
        else
        {
            _position = 8;
        }

        // Enhanced layout is masked 1-3, then encrypted 1-3, then hashed 1-3, then KSN. Each field
        // appears only when its flag bit is set, and _position advances only past fields that are
        // present. Reordering these blocks therefore shifts every later offset.
        if ((_cardType & ENHANCED_MODE) != 0x00)
        {
            // Track 1 Masked
            _track1Masked = new byte[_track1Length];
            // The masked array is allocated at full length even when its flag bit is clear. In
            // that case it stays zero-filled and the cursor does not move.
            if (_track1Length > 0 && (_trackMasked & _bit1) != 0x00)
            {
                System.arraycopy(_hexData, _position, _track1Masked, 0, _track1Length);
                _position += _track1Length;
            }

            // Track 2 Masked
            _track2Masked = new byte[_track2Length];
            if (_track2Length > 0 && (_trackMasked & _bit2) != 0x00)
            {
                System.arraycopy(_hexData, _position, _track2Masked, 0, _track2Length);
                _position += _track2Length;
            }

            // Track 3 Masked
            _track3Masked = new byte[_track3Length];
            if (_track3Length > 0 && (_trackMasked & _bit3) != 0x00)
            {
                System.arraycopy(_hexData, _position, _track3Masked, 0, _track3Length);
                _position += _track3Length;
            }

            // Track 1 Encrypted
            if ((_ksnIndicator & _bit1) != 0x00)
            {
                // Encrypted blocks are padded to the rounded length, so the cursor moves by
                // _track1Length8 rather than _track1Length. Without the flag bit, the encrypted
                // array stays null.
                _track1Encrypted = new byte[_track1Length8];
                System.arraycopy(_hexData, _position, _track1Encrypted, 0, _track1Length8);
                _position += _track1Length8;
            }

            // Track 2 Encrypted
            if ((_ksnIndicator & _bit2) != 0x00)
            {
                _track2Encrypted = new byte[_track2Length8];
                System.arraycopy(_hexData, _position, _track2Encrypted, 0, _track2Length8);
                _position += _track2Length8;
            }

            // Track 3 Encrypted
            if ((_ksnIndicator & _bit3) != 0x00)
            {
                _track3Encrypted = new byte[_track3Length8];
                System.arraycopy(_hexData, _position, _track3Encrypted, 0, _track3Length8);
                _position += _track3Length8;
            }

            // Track 1 Hashed
            if ((_ksnIndicator & _bit4) != 0x00)
            {
                // Each hash takes a fixed 20 bytes and is copied into its preallocated buffer.
                System.arraycopy(_hexData, _position, _track1Hashed, 0, 20);
                _position += 20;
            }

            // Track 2 Hashed
            if ((_ksnIndicator & _bit5) != 0x00)
            {
                System.arraycopy(_hexData, _position, _track2Hashed, 0, 20);
                _position += 20;
            }

            // Track 3 Hashed
            if ((_ksnIndicator & _bit6) != 0x00)
            {
                System.arraycopy(_hexData, _position, _track3Hashed, 0, 20);
                _position += 20;
            }

            // KSN
            if ((_ksnIndicator & _bit8) != 0x00)
            {
                // KSN is the last field, so _position is not advanced.
                System.arraycopy(_hexData, _position, _ksn, 0, 10);
            }
        }
        else if (_cardType == ISO_ABA)
        {
            // In the plain ISO/ABA layout no flag bytes are consulted. Every track with a nonzero
            // length has a masked field, and the two hashes and the KSN are read unconditionally.
            _track1Masked = new byte[_track1Length];
            if (_track1Length > 0)
            {
                System.arraycopy(_hexData, _position, _track1Masked, 0, _track1Length);
                _position += _track1Length;
            }

            _track2Masked = new byte[_track2Length];
            if (_track2Length > 0)
            {
                System.arraycopy(_hexData, _position, _track2Masked, 0, _track2Length);
                _position += _track2Length;
            }

            _track3Masked = new byte[_track3Length];
            if (_track3Length > 0)
            {
                System.arraycopy(_hexData, _position, _track3Masked, 0, _track3Length);
                _position += _track3Length;
            }

            // Tracks 1 and 2 share one encrypted block
            if (_track12Length8 > 0)
            {
                _track1Encrypted = new byte[_track12Length8];
                System.arraycopy(_hexData, _position, _track1Encrypted, 0, _track12Length8);
                // Both getters then return the same array instance, which covers tracks 1 and 2
                // together, so a change made through one is seen through the other.
                _track2Encrypted = _track1Encrypted;
                _position += _track12Length8;
            }

            // Track 1 Hashed
            System.arraycopy(_hexData, _position, _track1Hashed, 0, 20);
            _position += 20;

            // Track 2 Hashed
            System.arraycopy(_hexData, _position, _track2Hashed, 0, 20);
            _position += 20;

            // KSN
            System.arraycopy(_hexData, _position, _ksn, 0, 10);
        }
        else if (_cardType == RAW_MODE)
        {
            // Raw mode carries no masked tracks, so the masked getters return empty arrays instead
            // of null.
            _track1Masked = new byte[0];
            _track2Masked = new byte[0];
            _track3Masked = new byte[0];

            // Sets the cursor to the end of the non-enhanced header; it already holds 8 on this
            // path.
            _position = 8;

            if (_track12Length8 > 0)
            {
                _track1Encrypted = new byte[_track12Length8];
                System.arraycopy(_hexData, _position, _track1Encrypted, 0, _track12Length8);
                _track2Encrypted = _track1Encrypted;
                _position += _track12Length8;
            }

            // Track 3 has its own padded encrypted block, which follows the shared block for
            // tracks 1 and 2.
            if (_track3Length8 > 0)
            {
                _track3Encrypted = new byte[_track3Length8];
                System.arraycopy(_hexData, _position, _track3Encrypted, 0, _track3Length8);
                _track2Encrypted = _track1Encrypted;
                _position += _track3Length8;
            }

            // Track 1 Hashed
            System.arraycopy(_hexData, _position, _track1Hashed, 0, 20);
            _position += 20;

            // Track 2 Hashed
            System.arraycopy(_hexData, _position, _track2Hashed, 0, 20);
            _position += 20;

            // KSN
            System.arraycopy(_hexData, _position, _ksn, 0, 10);
        }
    }


    /**
     * The getters return the internal arrays, not copies, so a caller that modifies a returned
     * array changes this object's data.
     */
    public byte[] GetTrack1Masked()
    {
        return _track1Masked;
    }

    public byte[] GetTrack1Encrypted()
    {
        return _track1Encrypted;
    }

    public byte[] GetTrack1Hashed()
    {
        return _track1Hashed;
    }

    public byte[] GetTrack2Masked()
    {
        return _track2Masked;
    }

    public byte[] GetTrack2Encrypted()
    {
        return _track2Encrypted;
    }

    public byte[] GetTrack2Hashed()
    {
        return _track2Hashed;
    }

    public byte[] GetTrack3Masked()
    {
        return _track3Masked;
    }

    public byte[] GetTrack3Encrypted()
    {
        return _track3Encrypted;
    }

    public byte[] GetTrack3Hashed()
    {
        return _track3Hashed;
    }

    public byte[] GetKSN()
    {
        return _ksn;
    }

    @Override
    public String toString()
    {
        // Each field is appended inside its own try block. A null array makes new String throw,
        // and that drops only the one line for that field.
        StringBuilder sb = new StringBuilder();

        try
        {
            sb.append("Mode: " + KDCConverter.ShowBitsForByte(_cardType) + "\n");
        }
        catch(Exception ex){}

        try
        {
            sb.append("Track: " + KDCConverter.ShowBitsForByte(_trackDataBits) + "\n");
        }
        catch(Exception ex){}

        try
        {
            sb.append("Track Mack: " + KDCConverter.ShowBitsForByte(_trackMasked) + "\n");
        }
        catch(Exception ex){}

        try
        {
            sb.append("KSN Ind: " + new String(_ksn) + "\n\n");
        }
        catch(Exception ex){}

        try
        {
            // The first block decodes bytes as text in the platform default charset. The block
            // below repeats the same fields in hex.
            sb.append("Raw: " + new String(_hexData) + "\n");
        }
        catch(Exception ex){}

        try
        {
            sb.append("1 Masked:" + new String(_track1Masked) + "\n");
        }
        catch(Exception ex){}

        try
        {
            sb.append("1 Encrypted: " + new String(_track1Encrypted) + "\n");
        }
        catch(Exception ex){}

        try
        {
            sb.append("1 Hashed: " + new String(_track1Hashed) + "\n");
        }
        catch(Exception ex){}

        try
        {
            sb.append("2 Masked:" + new String(_track2Masked) + "\n");
        }
        catch(Exception ex){}

        try
        {
            sb.append("2 Encrypted: " + new String(_track2Encrypted) + "\n");
        }
        catch(Exception ex){}

        try
        {
            sb.append("2 Hashed: " + new String(_track2Hashed) + "\n");
        }
        catch(Exception ex){}

        try
        {
            sb.append("3 Masked:" + new String(_track3Masked) + "\n");
        }
        catch(Exception ex){}

        try
        {
            sb.append("3 Encrypted: " + new String(_track3Encrypted) + "\n");
        }
        catch(Exception ex){}

        try
        {
            sb.append("3 Hashed: " + new String(_track3Hashed) + "\n");
        }
        catch(Exception ex){}

        try
        {
            sb.append("KSN: " + new String(_ksn) + "\n");
        }
        catch(Exception ex){}

        try
        {
            sb.append("KSN Ind: " + KDCConverter.ShowBitsForByte(_ksnIndicator) + "\n");
        }
        catch(Exception ex){}

        try
        {
            // The hex section shows the same fields as the text section above, in readable form.
            sb.append("Raw: " + KDCConverter.ToHexString(_hexData) + "\n");
        }
        catch(Exception ex){}

        try
        {
            sb.append("1 Masked:" + KDCConverter.ToHexString(_track1Masked) + "\n");
        }
        catch(Exception ex){}

        try
        {
            sb.append("1 Encrypted: " + KDCConverter.ToHexString(_track1Encrypted) + "\n");
        }
        catch(Exception ex){}

        try
        {
            sb.append("1 Hashed: " + KDCConverter.ToHexString(_track1Hashed) + "\n");
        }
        catch(Exception ex){}

        try
        {
            sb.append("2 Masked:" + KDCConverter.ToHexString(_track2Masked) + "\n");
        }
        catch(Exception ex){}

        try
        {
            sb.append("2 Encrypted: " + KDCConverter.ToHexString(_track2Encrypted) + "\n");
        }
        catch(Exception ex){}

        try
        {
            sb.append("2 Hashed: " + KDCConverter.ToHexString(_track2Hashed) + "\n");
        }
        catch(Exception ex){}

        try
        {
            sb.append("3 Masked:" + KDCConverter.ToHexString(_track3Masked) + "\n");
        }
        catch(Exception ex){}

        try
        {
            sb.append("3 Encrypted: " + KDCConverter.ToHexString(_track3Encrypted) + "\n");
        }
        catch(Exception ex){}

        try
        {
            sb.append("3 Hashed: " + KDCConverter.ToHexString(_track3Hashed) + "\n");
        }
        catch(Exception ex){}

        try
        {
            sb.append("KSN: " + KDCConverter.ToHexString(_ksn) + "\n");
        }
        catch(Exception ex){}

        // _hexString was built at construction from the same _hexData, so it repeats the hex shown
        // on the Raw line.
        return sb.toString() + "\n\n" + _hexString;
    }

    public String GetHexString()
    {
        // Recomputes the hex text on every call instead of returning the stored _hexString.
        return KDCConverter.ToHexString(_hexData);
    }
}
