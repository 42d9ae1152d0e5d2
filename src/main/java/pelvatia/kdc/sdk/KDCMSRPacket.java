/*
 * Parses a raw barcode packet received from a device and keeps the decoded barcode text, symbology
 * byte and validity flag. init walks the buffer field by field from the first 0x03 byte. The
 * device's 2D model flag decides the length-field width and the fixed overhead subtracted from it.
 * KDCUtils.mod256 then checks the parsed parts. Any exception stops parsing silently, leaving the
 * fields set so far and _isValidPacket false.
 */
package pelvatia.kdc.sdk;

class KDCMSRPacket {

    private static final String TAG = "KDCMSRPacket";

    private String _barcode = null;
    private int _numOfBarcodeData;
    private boolean _isValidPacket;
    private byte[] _rawData = null;
    private KDCDeviceInfo _kdcDeviceInfo = null;

    public KDCMSRPacket(byte[] rawData, KDCDeviceInfo kdcDeviceInfo) {
        _rawData = rawData;
        init(kdcDeviceInfo);
    }

    private byte[] header;
    private byte[] lengthField;
    private byte[] symbologyByte;
    private byte[] barcodeData;
    private byte[] checksum;
    private byte[] trailerByte;

    private void init(KDCDeviceInfo kdcDeviceInfo) {
        _barcode = "";
        // The barcode is reset to an empty string first, so a null buffer or failed parse yields
        // "" rather than null.
        if (_rawData == null) {
            return;
        }

        _kdcDeviceInfo = kdcDeviceInfo;

        try {

            int rawDataLen = _rawData.length;
            int start = -1;
            // The start == -1 condition ends the scan at the first 0x03 byte, so later 0x03 bytes
            // in the data are never taken as the packet start.
            for (int i = 0; start == -1 && i < rawDataLen; i++) {
                if (_rawData[i] == (byte) 0x03) {
                    start = i;
                }
            }
            if (start > -1) {
                header = new byte[3];
                // Each pre-increment reads the next byte, so start always indexes the last byte
                // consumed, never the next one to read.
                header[0] = _rawData[++start];
                header[1] = _rawData[++start];
                header[2] = _rawData[++start];    

                if (kdcDeviceInfo.IsModel2D() == true) {
                    lengthField = new byte[2];
                    lengthField[0] = _rawData[++start];
                    lengthField[1] = _rawData[++start];
                } else {
                    lengthField = new byte[1];
                    lengthField[0] = _rawData[++start];
                }

                symbologyByte = new byte[1];
                symbologyByte[0] = _rawData[++start];

                _numOfBarcodeData = KDCConverter.ToInt(lengthField);
                int numOfBarcodeData = _numOfBarcodeData;
                
                // For example, on a 2D model a length value of 20 leaves 13 data bytes; the 0x03
                // byte at index s puts the data at s+7..s+19.
                if(kdcDeviceInfo.IsModel2D() == true){
                    numOfBarcodeData -= 7;
                }else{
                    numOfBarcodeData -= 5;
                }
                
                barcodeData = new byte[numOfBarcodeData];
                System.arraycopy(_rawData, start+1, barcodeData, 0, numOfBarcodeData);
                _barcode = new String(barcodeData);

                checksum = new byte[4];
                // Continuing the example, the checksum occupies s+20..s+23.
                System.arraycopy(_rawData, start+numOfBarcodeData+1, checksum, 0, 4);
                
                trailerByte = new byte[1];
                // In the example this is s+24, the first byte after the checksum.
                trailerByte[0] = _rawData[start+numOfBarcodeData+5];

                _isValidPacket = KDCUtils.mod256(header, lengthField, symbologyByte, barcodeData, checksum, trailerByte);
            }
        } catch (Exception e) {
        }

    }

    public String GetBarcode() {
        return this._barcode;
    }
    
    public KDCConstants.Symbology GetBarcodeSymbology(){
        
        // The same symbology byte is decoded by a different lookup depending on the model.
        if(_kdcDeviceInfo.IsModel2D() == true){
            return KDCConstants.Symbology.GetSymbologyBitC(symbologyByte[0]);
        }else{
            return KDCConstants.Symbology.GetSymbologyBitL(symbologyByte[0]);
        }
    }

    public boolean IsValidPacket() {
        return this._isValidPacket;
    }
}
