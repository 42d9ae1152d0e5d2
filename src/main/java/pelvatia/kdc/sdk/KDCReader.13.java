package pelvatia.kdc.sdk;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * The POS methods share one pattern: check checkExecCondition, build the parameter bytes, send a
 * KPOSCommand with a 2-byte command code, and return the device's result. They return 514 for
 * rejected arguments and 1 when a response lacks a full 12-byte header.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx2, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionSWAgentListener {

    //region POS

    /**
     * Enables the keypad, showing the input on the given LCD line.<br/>
     *
     * @param lcdLineNo  Line No on the LCD (1..4)
     * @param maxDigit   Maximum number of digits (up to 13)
     * @param clearFlag  Clear flag
     * @param enableMask Mask flag
     * @param timeout    How long to enable Keypad data
     * @return Result code
     */
    public int EnableKeypad_POS(short lcdLineNo, short maxDigit, boolean clearFlag, boolean enableMask, short timeout) {
        // Any non-zero condition is returned as is and no command is sent.
        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        // Range checks run after checkExecCondition, so a connection that is not ready reports its
        // own code before a bad line number is seen.
        if (lcdLineNo < 1 || lcdLineNo > 4) {
            return 514;
        }

        if (maxDigit > 13) {
            return 514;
        }

        byte[] paramByte = new byte[6];

        int wrkOffset = 0;
        // The 6-byte layout is line, max digits, clear flag, mask flag, timeout high byte, timeout
        // low byte. A timeout of 300 is sent as 0x01 0x2C.
        paramByte[wrkOffset++] = (byte) (lcdLineNo & 0xFF);
        paramByte[wrkOffset++] = (byte) (maxDigit & 0xFF);
        paramByte[wrkOffset++] = (byte) (clearFlag ? 1 : 0);
        paramByte[wrkOffset++] = (byte) (enableMask ? 1 : 0);
        paramByte[wrkOffset++] = (byte) (timeout >> 8 & 0xFF);
        paramByte[wrkOffset++] = (byte) (timeout & 0xFF);

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16653), paramByte));

        return execResult.getResultCode();
    }

    /**
     * Enables the keypad in event-only mode.<br/>
     *
     * @return Result code
     */
    public int EnableKeypadEventOnly_POS() {
        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16654)));

        return execResult.getResultCode();
    }

    /**
     * Disables the keypad and, optionally, clears the display.<br/>
     *
     * @param bEraseAll Erase All
     * @return Result code
     */
    public int DisableKeypad_POS(boolean bEraseAll) {
        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        byte[] paramByte = new byte[1];

        int wrkOffset = 0;
        paramByte[wrkOffset++] = (byte) (bEraseAll ? 1 : 0);

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16655), paramByte));

        return execResult.getResultCode();
    }

    /**
     * Starts reading a contactless EMV card.
     *
     * @param pinblockFormat   PIN block format
     * @param maxDigit         Maximum number of PIN digits
     * @param transType        Transaction type
     * @param amount           Amount
     * @param otherAmount      Other amount
     * @param onlinePINSupport Online PIN support
     * @param timeout          Timeout
     * @return Result code
     */
    public int ReadEmvCLCard_POS(short pinblockFormat, short maxDigit, short transType, int amount, int otherAmount, short onlinePINSupport, short timeout) {
        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        byte[] paramByte = new byte[16];

        int wrkOffset = 0;
        // The 16-byte layout is timeout (2 bytes, big-endian), PIN block format, max digits,
        // transaction type, amount at 5..8, other amount at 9..12, online PIN flag at 13, and
        // zeros at 14..15. Timeout comes first here but last in EnableKeypad_POS.
        paramByte[wrkOffset++] = (byte) (timeout >> 8 & 0xFF);
        paramByte[wrkOffset++] = (byte) (timeout & 0xFF);
        paramByte[wrkOffset++] = (byte) (pinblockFormat & 0xFF);
        paramByte[wrkOffset++] = (byte) (maxDigit & 0xFF);
        paramByte[wrkOffset++] = (byte) (transType & 0xFF);

        byte[] wrk = KDCConverter.To4ByteArray(amount);

        System.arraycopy(wrk, 0, paramByte, wrkOffset, 4);

        wrkOffset += 4;

        wrk = KDCConverter.To4ByteArray(otherAmount);

        System.arraycopy(wrk, 0, paramByte, wrkOffset, 4);

        wrkOffset += 4;

        paramByte[wrkOffset++] = (byte) (onlinePINSupport & 0xFF);

        // The two trailing zeros are written explicitly so wrkOffset ends at 16, matching the
        // array size.
        paramByte[wrkOffset++] = 0x00;

        paramByte[wrkOffset++] = 0x00;

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 20491), paramByte));

        return execResult.getResultCode();
    }

    public int StopEmvCLTransaction_POS() {
        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 20493)));

        return execResult.getResultCode();
    }

    //R-KL

    /**
     * Begin R-KL mode<br>
     *
     * @param key Target key (1 or 2)<br>
     * @return Result code<br>
     */
    public int BeginRKLMode_POS(short key) {
        // The key is checked before checkExecCondition here, so 514 is returned even when the
        // connection is not ready.
        if (key != 1 && key != 2) {
            return 514;
        }

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        byte[] paramByte = new byte[1];

        int index = 0;

        paramByte[index++] = (byte) (key & 0xFF);

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18177), paramByte));

        return execResult.getResultCode();
    }

    /**
     * End R-KL mode<br>
     *
     * @return Result code<br>
     */
    public int EndRKLMode_POS() {
        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18178)));

        return execResult.getResultCode();
    }

    /**
     * Reads the R-KL serial number and its 512-byte signature. The result carries either the
     * device result code or 1 when no usable header arrived.
     */
    public KPOSResult GetRKLSerialNumberAndSignature_POS() {
        KPOSResult posResult = new KPOSResult();

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            posResult.setResultCode(execCondition);
            return posResult;
        }

        KDCCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18179)));

        byte[] respMessage = execResult.getRawResult();

        if (respMessage != null) {
            // Only the 12-byte header is length-checked. The result code sits in bytes 10 and 11
            // and the payload starts at 12. A null or shorter response yields result code 1.
            if (respMessage.length >= 12) {
                posResult.setResultCode(respMessage, 10);

                if (posResult.GetResultCode() == 0) {
                    // On success the serial number is read from bytes 12..17 and the signature
                    // from 18..529, so a successful response must hold at least 530 bytes.
                    byte[] serialNumber = new byte[6];

                    System.arraycopy(respMessage, 12, serialNumber, 0, 6);
                    posResult.setRKLSerialNumber(serialNumber, 6);

                    byte[] signature = new byte[512];

                    System.arraycopy(respMessage, 18, signature, 0, 512);
                    posResult.setRKLSerialNumberSignature(signature);
                }
            } else {
                posResult.setResultCode(1);
            }
        } else {
            posResult.setResultCode(1);
        }

        return posResult;
    }

    public KPOSResult GetKDCPublicKeyAndSignature_POS() {
        KPOSResult posResult = new KPOSResult();

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            posResult.setResultCode(execCondition);
            return posResult;
        }

        KDCCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18180)));

        byte[] respMessage = execResult.getRawResult();

        if (respMessage != null) {
            if (respMessage.length >= 12) {
                posResult.setResultCode(respMessage, 10);

                if (posResult.GetResultCode() == 0) {
                    // Bytes 12 and 13 hold the key length, read by KDCConverter.ToInt. The key
                    // starts at 14 and the 512-byte signature follows it, so with a 270-byte key
                    // the signature spans 284..795.
                    int wrkOffset = 12;

                    byte[] publicKeyLengthArr = new byte[2];
                    publicKeyLengthArr[0] = respMessage[wrkOffset++];
                    publicKeyLengthArr[1] = respMessage[wrkOffset++];
                    int publicKeyLength = KDCConverter.ToInt(publicKeyLengthArr);

                    // A zero length skips the key, so the signature is then read straight from
                    // byte 14.
                    if (publicKeyLength > 0) {
                        byte[] publicKey = new byte[publicKeyLength];
                        System.arraycopy(respMessage, wrkOffset, publicKey, 0, publicKeyLength);
                        posResult.setKDCPublicKey(publicKey, publicKeyLength);

                        wrkOffset += publicKeyLength;
                    }

                    byte[] signature = new byte[512];

                    System.arraycopy(respMessage, wrkOffset, signature, 0, 512);
                    posResult.setKDCPublicKeySignature(signature);
                }
            } else {
                posResult.setResultCode(1);
            }
        } else {
            posResult.setResultCode(1);
        }

        return posResult;
    }

    /**
     * Sends the HSM public key and its signature as a 2-byte big-endian length, then the
     * hex-encoded key without its sequence header, then the hex-encoded signature. Argument errors
     * return 514 even when checkExecCondition would fail.
     */
    public int LoadHSMPublicKeyAndSignature_POS(byte[] rsaPublicKey, byte[] rsaSignature) {
        if (rsaPublicKey == null || rsaSignature == null) {
            return 514;
        }

        // Only a signature of exactly 256 bytes is accepted; any other size returns 514 before the
        // device state is checked.
        if (rsaSignature.length != 256) {
            return 514;
        }

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        // The public key is hex-encoded without its sequence header
        byte[] sequenceAndRSAPublicKey = KDCConverter.HexArray2ASCIIHexArray(rsaPublicKey,
                KPOSConstantsPrivate.KPOS.SEQUENCE_HEADER.length,
                rsaPublicKey.length - KPOSConstantsPrivate.KPOS.SEQUENCE_HEADER.length);

        byte[] asciiHexEncodedSign = KDCConverter.HexArray2ASCIIHexArray(rsaSignature, 0, rsaSignature.length);

        byte[] paramByte = new byte[2 + sequenceAndRSAPublicKey.length + asciiHexEncodedSign.length];

        int wrkOffset = 0;

        // The length prefix carries the raw key length, including its sequence header, not the
        // length of the hex-encoded body that follows. A 270-byte key still sends 0x01 0x0E.
        paramByte[wrkOffset++] = (byte) (rsaPublicKey.length >> 8 & 0xFF);

        paramByte[wrkOffset++] = (byte) (rsaPublicKey.length & 0xFF);

        System.arraycopy(sequenceAndRSAPublicKey, 0, paramByte, wrkOffset, sequenceAndRSAPublicKey.length);

        wrkOffset += sequenceAndRSAPublicKey.length;

        System.arraycopy(asciiHexEncodedSign, 0, paramByte, wrkOffset, asciiHexEncodedSign.length);

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18181), paramByte));

        return execResult.getResultCode();
    }

    public KPOSResult GetKDCRandomNumber_POS() {
        KPOSResult posResult = new KPOSResult();

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            posResult.setResultCode(execCondition);
            return posResult;
        }

        KDCCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18182)));

        byte[] respMessage = execResult.getRawResult();

        if (respMessage != null) {
            if (respMessage.length >= 12) {
                posResult.setResultCode(respMessage, 10);

                if (posResult.GetResultCode() == 0) {
                    int wrkOffset = 12;

                    byte[] randomNumber = new byte[6];

                    System.arraycopy(respMessage, wrkOffset, randomNumber, 0, 6);
                    posResult.setRandomNumber(randomNumber, 6);
                }
            } else {
                posResult.setResultCode(1);
            }
        } else {
            posResult.setResultCode(1);
        }

        return posResult;
    }

    public int LoadDUKPTKeyWithRSAkey_POS(byte[] encryptedKey, byte[] ksnAndSignature) {
        if (encryptedKey == null || ksnAndSignature == null) {
            return 514;
        }

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        byte[] paramByte = new byte[encryptedKey.length + ksnAndSignature.length + 2];

        int wrkOffset = 0;

        // Only the encrypted key gets a length prefix. ksnAndSignature is appended with no length
        // of its own, so its size is whatever the total leaves. A 256-byte key sends 0x01 0x00.
        paramByte[wrkOffset++] = (byte) ((encryptedKey.length >> 8) & 0xFF);

        paramByte[wrkOffset++] = (byte) (encryptedKey.length & 0xFF);

        System.arraycopy(encryptedKey, 0, paramByte, wrkOffset, encryptedKey.length);

        wrkOffset += encryptedKey.length;

        System.arraycopy(ksnAndSignature, 0, paramByte, wrkOffset, ksnAndSignature.length);

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18183), paramByte));

        return execResult.getResultCode();
    }

    /**
     * Sends one encrypted key behind a 2-byte big-endian length prefix; an empty key sends just
     * 0x00 0x00.
     */
    public int LoadFixedKeyWithRSAkey_POS(byte[] encryptedKey) {
        if (encryptedKey == null) {
            return 514;
        }

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        byte[] paramByte = new byte[encryptedKey.length + 2];

        int wrkOffset = 0;

        paramByte[wrkOffset++] = (byte) ((encryptedKey.length >> 8) & 0xFF);

        paramByte[wrkOffset++] = (byte) (encryptedKey.length & 0xFF);

        System.arraycopy(encryptedKey, 0, paramByte, wrkOffset, encryptedKey.length);

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18184), paramByte));

        return execResult.getResultCode();
    }

    /**
     * Retrieves the number designated to the KTC hardware model.<br>
     *
     * @return KPOSResult Object containing error code and KTC Hardware Model Number.<br>
     */
    public KPOSResult GetKTCHardwareModelNumber_POS() {
        KPOSResult posResult = new KPOSResult();

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            posResult.setResultCode(execCondition);
            return posResult;
        }

        KDCCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 17963)));

        byte[] respMessage = execResult.getRawResult();

        if (respMessage != null) {
            if (respMessage.length >= 12) {
                posResult.setResultCode(respMessage, 10);

                if (posResult.GetResultCode() == 0) {
                    // The whole response is passed with offset 12 so the model number is taken
                    // from the payload after the header.
                    posResult.setKTCHWModelNumber(respMessage, 12);
                }
            } else {
                posResult.setResultCode(1);
            }
        } else {
            posResult.setResultCode(1);
        }

        return posResult;
    }

    /**
     * Set SSG encrypt seed (PAN)<br>
     *
     * @param pan 16 byte data<br>
     * @return Result code<br>
     */
    public int SetSSGEncryptSeedPAN_POS(byte[] pan) {
        // The PAN must be exactly 16 bytes; null or any other length returns 514 without sending a
        // command.
        if (pan == null || pan.length != 16) {
            return 514;
        }

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        byte[] paramByte = new byte[pan.length];

        int index = 0;

        System.arraycopy(pan, 0, paramByte, index, pan.length);

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 17964), paramByte));

        return execResult.getResultCode();
    }

    /**
     * Starts an IC cash read. Timeout goes first as two big-endian bytes, then the PIN flag byte.
     */
    public int ReadICCash_POS(short timeout, boolean bsupportPin) {
        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        byte[] paramByte = new byte[3];

        int wrkOffset = 0;

        paramByte[wrkOffset++] = (byte) (timeout >> 8 & 0xFF);
        paramByte[wrkOffset++] = (byte) (timeout & 0xFF);
        // The flag is inverted on the wire: true sends 0x00 and false sends 0x01.
        paramByte[wrkOffset++] = (byte) ((bsupportPin) ? (0x00) : (0x01));

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 20497), paramByte));

        return execResult.getResultCode();
    }

    public int SelectICCashAccount_POS(short Account) {
        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        byte[] paramByte = new byte[1];

        int wrkOffset = 0;

        paramByte[wrkOffset++] = (byte) (Account & 0xFF);

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 20498), paramByte));

        return execResult.getResultCode();
    }

    public int LoadKICCPINEncryptionKey_POS(byte[] data, short keyLen) {
        if (data == null) {
            return 514;
        }

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        // keyLen is sent in one byte, so only 0..255 go out unchanged. data must hold at least
        // keyLen bytes; anything past keyLen is not sent.
        byte[] paramByte = new byte[1 + keyLen];

        int index = 0;

        paramByte[index++] = (byte) (keyLen & 0xFF);

        System.arraycopy(data, 0, paramByte, index, keyLen);

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16897), paramByte));

        return execResult.getResultCode();
    }

    public KPOSResult GetKICCSessionKeyForIPEKPublicKey_POS() {
        KPOSResult posResult = new KPOSResult();

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            posResult.setResultCode(execCondition);
            return posResult;
        }

        KDCCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16898)));

        byte[] respMessage = execResult.getRawResult();

        if (respMessage != null) {
            if (respMessage.length >= 12) {
                posResult.setResultCode(respMessage, 10);

                if (posResult.GetResultCode() == 0) {
                    // Same layout as the public-key response: a 2-byte length at 12..13, key bytes
                    // from 14. A zero length sets no session key while the result stays 0.
                    int wrkOffset = 12;

                    byte[] sessionKeyLengthArr = new byte[2];
                    sessionKeyLengthArr[0] = respMessage[wrkOffset++];
                    sessionKeyLengthArr[1] = respMessage[wrkOffset++];
                    int sessionKeyLength = KDCConverter.ToInt(sessionKeyLengthArr);

                    if (sessionKeyLength > 0) {
                        byte[] sessionKey = new byte[sessionKeyLength];
                        System.arraycopy(respMessage, wrkOffset, sessionKey, 0, sessionKeyLength);
                        posResult.setKICCSessionKeyBytes(sessionKey, sessionKeyLength);
                    }
                }
            } else {
                posResult.setResultCode(1);
            }
        } else {
            posResult.setResultCode(1);
        }

        return posResult;
    }

    public int LoadKICCIPEKPublicKey_POS(byte[] data, short size) {
        if (data == null) {
            return 514;
        }

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        // size goes out as two big-endian bytes and exactly size bytes of data follow, so data
        // must be at least that long; extra bytes are ignored.
        byte[] paramByte = new byte[2 + size];

        int wrkOffset = 0;

        paramByte[wrkOffset++] = (byte) (size >> 8 & 0xFF);
        paramByte[wrkOffset++] = (byte) (size & 0xFF);

        System.arraycopy(data, 0, paramByte, wrkOffset, size);

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16899), paramByte));

        return execResult.getResultCode();
    }

    public KPOSResult GetKICCSessionKeyForIPEK_POS() {
        KPOSResult posResult = new KPOSResult();

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            posResult.setResultCode(execCondition);
            return posResult;
        }

        KDCCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16900)));

        byte[] respMessage = execResult.getRawResult();

        if (respMessage != null) {
            if (respMessage.length >= 12) {
                posResult.setResultCode(respMessage, 10);

                if (posResult.GetResultCode() == 0) {
                    // Same layout as the public-key response: a 2-byte length at 12..13, key bytes
                    // from 14. A zero length sets no session key while the result stays 0.
                    int wrkOffset = 12;

                    byte[] sessionKeyLengthArr = new byte[2];
                    sessionKeyLengthArr[0] = respMessage[wrkOffset++];
                    sessionKeyLengthArr[1] = respMessage[wrkOffset++];
                    int sessionKeyLength = KDCConverter.ToInt(sessionKeyLengthArr);

                    if (sessionKeyLength > 0) {
                        byte[] sessionKey = new byte[sessionKeyLength];
                        System.arraycopy(respMessage, wrkOffset, sessionKey, 0, sessionKeyLength);
                        posResult.setKICCSessionKeyBytes(sessionKey, sessionKeyLength);
                    }
                }
            } else {
                posResult.setResultCode(1);
            }
        } else {
            posResult.setResultCode(1);
        }

        return posResult;
    }

    public int LoadKICCIPEK_POS(byte[] data, short size) {
        if (data == null) {
            return 514;
        }

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        // size goes out as two big-endian bytes and exactly size bytes of data follow, so data
        // must be at least that long; extra bytes are ignored.
        byte[] paramByte = new byte[2 + size];

        int wrkOffset = 0;

        paramByte[wrkOffset++] = (byte) (size >> 8 & 0xFF);
        paramByte[wrkOffset++] = (byte) (size & 0xFF);

        System.arraycopy(data, 0, paramByte, wrkOffset, size);

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16901), paramByte));

        return execResult.getResultCode();
    }

    /**
     * Checks the integrity of the KTC device.<br>
     *
     * @return Result code
     */
    public int CheckKTCDeviceIntegrity_POS() {
        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 17667)));

        return execResult.getResultCode();
    }

    /**
     * Verifies the POS Terminal Number (at most 16 bytes, zero padded).<br>
     *
     * @return Result code
     */
    public int VerifyKTCPOSTerminal_POS(String posTerminalNo) {
        if (posTerminalNo == null) {
            return 514;
        }

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            return execCondition;
        }

        byte[] paramByte = new byte[16];

        Arrays.fill(paramByte, (byte) 0x00);

        // getBytes() uses the platform default charset. Longer results are cut to 16 bytes and
        // shorter ones are padded with zeros; the cut can split a multi-byte character.
        byte[] wrk = posTerminalNo.getBytes();

        if (wrk.length > 16) {
            System.arraycopy(wrk, 0, paramByte, 0, 16);
        } else {
            System.arraycopy(wrk, 0, paramByte, 0, wrk.length);
        }

        KPOSCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 17668), paramByte));

        return execResult.getResultCode();
    }

    /**
     * Reads a count byte followed by that many key check value records into a KPOSKeyCheckValue
     * list.
     */
    public KPOSResult GetKICCKCVs_POS() {
        KPOSResult posResult = new KPOSResult();

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            posResult.setResultCode(execCondition);
            return posResult;
        }

        KDCCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 17968)));

        byte[] respMessage = execResult.getRawResult();

        if (respMessage != null) {
            if (respMessage.length >= 12) {
                posResult.setResultCode(respMessage, 10);

                if (posResult.GetResultCode() == 0) {
                    int wrkOffset = 12;

                    // The count is one unsigned byte, 0..255; zero leaves the key check value list
                    // unset.
                    short numberOfKey = (short) (respMessage[wrkOffset++] & 0xFF);

                    if (numberOfKey > 0) {
                        KPOSKeyCheckValue[] kcvList = new KPOSKeyCheckValue[numberOfKey];

                        byte[] vanCode = null;
                        byte[] kcv = null;

                        // Each record is 8 bytes: slot number, 4-byte VAN code, 3-byte KCV. With
                        // two keys the records sit at 13..20 and 21..28, so the response must
                        // reach byte 28.
                        for (int idx = 0; idx < numberOfKey; idx++) {
                            short slotNo = (short) (respMessage[wrkOffset++] & 0xFF);

                            // Fresh arrays are made on each pass so no two entries are handed the
                            // same buffers.
                            vanCode = new byte[4];

                            System.arraycopy(respMessage, wrkOffset, vanCode, 0, 4);

                            wrkOffset += 4;

                            kcv = new byte[3];

                            System.arraycopy(respMessage, wrkOffset, kcv, 0, 3);

                            wrkOffset += 3;

                            kcvList[idx] = new KPOSKeyCheckValue(slotNo, vanCode, kcv);
                        }

                        posResult.setKeyCheckValueList(kcvList);
                    }
                }
            } else {
                posResult.setResultCode(1);
            }
        } else {
            posResult.setResultCode(1);
        }

        return posResult;
    }

    public KPOSResult GetSupportedLocales_POS(){
        KPOSResult posResult = new KPOSResult();

        int execCondition = checkExecCondition();
        if (execCondition != 0) {
            posResult.setResultCode(execCondition);
            return posResult;
        }

        KDCCommandResult execResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 20993)));

        byte[] respMessage = execResult.getRawResult();

        if (respMessage != null) {
            if (respMessage.length >= 12) {
                posResult.setResultCode(respMessage, 10);

                if (posResult.GetResultCode() == 0) {
                    // The locale byte is optional: a successful 12-byte response keeps result 0
                    // but sets no locales.
                    if (respMessage.length >= 13) {
                        posResult.setSupportedLocales(respMessage[12]);
                    }
                }
            } else {
                posResult.setResultCode(1);
            }
        } else {
            posResult.setResultCode(1);
        }

        return posResult;
    }

    /**
     * Writes a length byte and up to 13 message bytes; returns the next position.
     */
    private int setMessageParam(String str, int index, byte[] paramByte, int wrkOffset, KPOSConstants.KPOSLocale locale){
        byte[] buf = null;
        int len = 0;

        if (str != null) {
            if (locale == null) {
                // With no locale the platform default charset is used, so the same text can give
                // different bytes on different devices.
                buf = str.getBytes();
            } else {
                try {
                    // If the locale's encoding is not supported, the stack trace is printed and
                    // buf stays null, so a zero length byte is written and nothing is copied into
                    // the slot.
                    buf = str.getBytes(locale.getEncoding());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        if (buf != null) {
            // The cut is by bytes, not characters, so a multi-byte character at the 13-byte limit
            // can be split.
            len = Math.min(13, buf.length);
        }

        // Each message field takes a fixed 14 bytes, one length byte and a 13-byte slot, so the
        // returned position always moves by 14 whatever the text length. "AB" writes 2, 'A', 'B'
        // and leaves the other 11 slot bytes as they were.
        paramByte[wrkOffset++] = (byte) len;
        if (buf != null) {
            System.arraycopy(buf, 0, paramByte, wrkOffset, len);
        }

        wrkOffset += 13;
        return wrkOffset;
    }

    //endregion
}
