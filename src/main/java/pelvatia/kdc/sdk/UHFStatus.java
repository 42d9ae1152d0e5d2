package pelvatia.kdc.sdk;

import android.util.SparseIntArray;

/**
 * UHF Status Class
 */

public class UHFStatus {
    /**
     * UHF Common success code
     */
    public static final int UHF_SUCCESS = 0x0000;

    /**
     * UHF Common error code
     */
    public static final int UHF_COMMON_ERROR = 0x0100;

    /**
     * UHF_SPECIFIC_ERROR : UHF_NOT_SUPPORTED command.
     */
    public static final int UHF_NOT_SUPPORTED = 0x0001;

    /**
     * UHF_SPECIFIC_ERROR : Insufficient privileges.
     */
    public static final int UHF_INSUFFICIENT_PRIVILEGES = 0x0002;

    /**
     * UHF_SPECIFIC_ERROR : Memory overrun.
     */
    public static final int UHF_MEMORY_OVERRUN = 0x0003;

    /**
     * UHF_SPECIFIC_ERROR : Memory locked.
     */
    public static final int UHF_MEMORY_LOCKED = 0x0004;

    /**
     * UHF_SPECIFIC_ERROR : Crypto suite error.
     */
    public static final int UHF_CRYPTO_SUITE_ERROR = 0x0005;

    /**
     * UHF_SPECIFIC_ERROR : Command not encapsulated.
     */
    public static final int UHF_COMMAND_NOT_ENCAPSULATED = 0x0006;

    /**
     * UHF_SPECIFIC_ERROR : Response buffer overflow.
     */
    public static final int UHF_RESPONSE_BUFFER_OVERFLOW = 0x0007;

    /**
     * UHF_SPECIFIC_ERROR : Security timeout.
     */
    public static final int UHF_SECURITY_TIMEOUT = 0x0008;

    /**
     * UHF_SPECIFIC_ERROR : Insufficient power to perform memory write operation.
     */
    public static final int UHF_INSUFFICIENT_POWER = 0x000B;

    /**
     * UHF_SPECIFIC_ERROR : Non-specific error.
     */
    public static final int UHF_NON_SPECIFIC_ERROR = 0x000F;

    /**
     * UHF_SPECIFIC_ERROR : Sensor-scheduling-configuration error.
     */
    public static final int UHF_SENSOR_SCHEDULING_CONFIG = 0x0011;

    /**
     * UHF_SPECIFIC_ERROR : Tag is busy
     */
    public static final int UHF_TAG_BUSY = 0x0012;

    /**
     * UHF_SPECIFIC_ERROR : Measurement Type not supported
     */
    public static final int UHF_MEASUREMENT_TYPE_NOT_SUPPORTED = 0x0013;


    /**
     * UHF_UHF_TAG_COMMAND_ERROR : No Tag Detected.
     */
    public static final int UHF_NO_TAG_DETECTED = 0x0080;

    /**
     * UHF_UHF_TAG_COMMAND_ERROR : Handle acquisition failed.
     */
    public static final int UHF_HANDLE_ACQUISITION_FAILED = 0x0081;

    /**
     * UHF_UHF_TAG_COMMAND_ERROR : Access password is 0x00000000 or access password is not correct.
     */
    public static final int UHF_ACCESS_PASSWORD_FAILED = 0x0082;

    /**
     * UHF_UHF_TAG_COMMAND_ERROR : CRC error
     */
    public static final int UHF_CRC_ERROR = 0x0090;

    /**
     * UHF_UHF_TAG_COMMAND_ERROR : Rx timeout error
     */
    public static final int UHF_RX_TIMEOUT = 0x0091;

    /**
     * UHF_FLASH_COMMAND_ERROR : Registry update failed.
     */
    public static final int UHF_REGISTRY_UPDATE_FAILED = 0x00A0;

    /**
     * UHF_FLASH_COMMAND_ERROR : Registry erase failed.
     */
    public static final int UHF_REGISTRY_ERASE_FAILED = 0x00A1;

    /**
     * UHF_FLASH_COMMAND_ERROR : Registry write failed.
     */
    public static final int UHF_REGISTRY_WRITE_FAILED = 0x00A2;

    /**
     * UHF_FLASH_COMMAND_ERROR : Registry data does not exist.
     */
    public static final int UHF_REGISTRY_NOT_EXIST = 0x00A3;

    /**
     * UHF_FLASH_COMMAND_ERROR : UART Failed.
     */
    public static final int UHF_UART_FAILED = 0x00B0;

    /**
     * UHF_FLASH_COMMAND_ERROR : SPI Failed.
     */
    public static final int UHF_SPI_FAILED = 0x00B1;

    /**
     * UHF_FLASH_COMMAND_ERROR : I2C Failed.
     */
    public static final int UHF_I2C_FAILED = 0x00B2;

    /**
     * UHF_FLASH_COMMAND_ERROR : GPIO Failed.
     */
    public static final int UHF_GPIO_FAILED = 0x00B3;

    /**
     * UHF_SYSTEM_ERROR : Not supported command.
     */
    public static final int UHF_NOT_SUPPORTED_COMMAND = 0x00E0;

    /**
     * UHF_SYSTEM_ERROR : Undefined command.
     */
    public static final int UHF_UNDEFINED_COMMAND = 0x00E1;

    /**
     * UHF_SYSTEM_ERROR : Invalid/ Undefined parameter.
     */
    public static final int UHF_INVALID_PARAMETER = 0x00E2;

    /**
     * UHF_SYSTEM_ERROR : Too high parameter value.
     */
    public static final int UHF_TOO_HIGH_PARAMETER = 0x00E3;

    /**
     * UHF_SYSTEM_ERROR : Too low parameter value.
     */
    public static final int UHF_TOO_LOW_PARAMETER = 0x00E4;

    /**
     * UHF_SYSTEM_ERROR : Auto-read operation failed. (ex. unable to control reader antenna)
     */
    public static final int UHF_AUTO_READ_OPERATION_FAILED = 0x00E5;

    /**
     * UHF_SYSTEM_ERROR : The reader is not in auto-read mode so the last response cannot be retrieved.
     */
    public static final int UHF_NOT_AUTO_READ_MODE = 0x00E6;

    /**
     * UHF_SYSTEM_ERROR : No response to be retrieved.
     */
    public static final int UHF_GET_LAST_RESPONSE_FAILED = 0x00E7;

    /**
     * UHF_SYSTEM_ERROR : Control test failed.
     */
    public static final int UHF_CONTROL_TEST_FAILED = 0x00E8;

    /**
     * UHF_SYSTEM_ERROR : Reset reader operation failed.
     */
    public static final int UHF_RESET_READER_FAILED = 0x00E9;

    /**
     * UHF_SYSTEM_ERROR : RFID block control operation failed.
     */
    public static final int UHF_RFID_BLOCK_CONTROL_FAILED = 0x00EA;

    /**
     * UHF_SYSTEM_ERROR : Auto-read in Operation.
     */
    public static final int UHF_AUTO_READ_IN_OPERATION = 0x00EB;

    /**
     * UHF_UNDEFINED_OTHER_ERROR : Undefined other error.
     */
    public static final int UHF_UNDEFINED_OTHER_ERROR = 0x00F0;

    /**
     * UHF_UNDEFINED_OTHER_ERROR : Read/Write verification failed.
     */
    public static final int UHF_VERIFY_WRITE_OPERATION_FAILED = 0x00F1;

    /**
     * UHF_UHF_ERROR : Abnormal antenna
     */
    public static final int UHF_ABNORMAL_ANTENNA = 0x00FC;

    /**
     * UHF_UHF_ERROR : "not tag selected" error
     */
    public static final int UHF_NOT_TAG_SELECTED = 0x00FE;

    /**
     * UHF_NONE_ERROR : None/ Unknown error.
     */
    public static final int UHF_NONE_ERROR = 0x00FF;

    /**
     * RODINBELL : Command error
     */
    public static final int UHF_COMMAND_ERROR = 0x5011;

    /**
     * RODINBELL : MCU Reset error
     */
    public static final int UHF_MCU_RESET_ERROR = 0x5020;

    /**
     * RODINBELL : "CW on" error
     */
    public static final int UHF_CW_ON_ERROR = 0x5021;

    /**
     * RODINBELL : Antenna missing
     */
    public static final int UHF_ANTENNA_MISSING = 0x5022;

    /**
     * RODINBELL : Write Flash error
     */
    public static final int UHF_WRITE_FLASH_ERROR = 0x5023;

    /**
     * RODINBELL : Read Flash error
     */
    public static final int UHF_READ_FLASH_ERROR = 0x5024;

    /**
     * RODINBELL : Set output power error
     */
    public static final int UHF_SET_OUTPUT_POWER_ERROR = 0x5025;

    /**
     * RODINBELL : Tag inventory error
     */
    public static final int UHF_TAG_INVENTORY_ERROR = 0x5031;

    /**
     * RODINBELL : Tag read error
     */
    public static final int UHF_TAG_READ_ERROR = 0x5032;

    /**
     * RODINBELL : Tag write error
     */
    public static final int UHF_TAG_WRITE_ERROR = 0x5033;

    /**
     * RODINBELL : Tag lock error
     */
    public static final int UHF_TAG_LOCK_ERROR = 0x5034;

    /**
     * RODINBELL : Tag kill error
     */
    public static final int UHF_TAG_KILL_ERROR = 0x5035;

    /**
     * RODINBELL : No tag error
     */
    public static final int UHF_NO_TAG_ERROR = 0x5036;

    /**
     * RODINBELL : Inventory access error
     */
    public static final int UHF_INVENTORY_ACCESS_ERROR = 0x5037;

    /**
     * RODINBELL : Without executing inventory command, try to retrieve tag
     * EPC records from internal buffer when there is nothing in the buffer.
     */
    public static final int UHF_BUFFER_IS_EMPTY = 0x5038;

    /**
     * RODINBELL : Access password error
     */
    public static final int UHF_ACCESS_PASSWORD_ERROR = 0x5040;

    /**
     * RODINBELL : Parameter error
     */
    public static final int UHF_PARAMETER_ERROR = 0x5041;

    /**
     * RODINBELL : Word count too long
     */
    public static final int UHF_WORD_COUNT_TOO_LONG = 0x5042;

    /**
     * RODINBELL : MemBank out of range
     */
    public static final int UHF_MEMBANK_OUT_OF_RANGE = 0x5043;

    /**
     * RODINBELL : Lock region out of range
     */
    public static final int UHF_LOCK_REGION_OUT_OF_RANGE = 0x5044;

    /**
     * RODINBELL : Lock action out of range
     */
    public static final int UHF_LOCK_ACTION_OUT_OF_RANGE = 0x5045;

    /**
     * RODINBELL : Address error
     */
    public static final int UHF_ADDRESS_ERROR = 0x5046;

    /**
     * RODINBELL : Antenna Id out of range
     */
    public static final int UHF_ANTENNA_ID_OUT_OF_RANGE = 0x5047;

    /**
     * RODINBELL : Output power out of range
     */
    public static final int UHF_OUTPUT_POWER_OUT_OF_RANGE = 0x5048;

    /**
     * RODINBELL : Frequency region out of range
     */
    public static final int UHF_FREQUENCY_REGION_OUT_OF_RANGE = 0x5049;

    /**
     * RODINBELL : Baudrate out of range
     */
    public static final int UHF_BAUDRATE_OUT_OF_RANGE = 0x504A;

    /**
     * RODINBELL : Beeper mode out of range
     */
    public static final int UHF_BEEPER_MODE_OUT_OF_RANGE = 0x504B;

    /**
     * RODINBELL : EPC match length too long
     */
    public static final int UHF_EPC_MATCH_LENGTH_TOO_LONG = 0x504C;

    /**
     * RODINBELL : EPC match length error
     */
    public static final int UHF_EPC_MATCH_LENGTH_ERROR = 0x504D;

    /**
     * RODINBELL : EPC match mode error
     */
    public static final int UHF_EPC_MATCH_MODE_ERROR = 0x504E;

    /**
     * RODINBELL : Frequency range error
     */
    public static final int UHF_FREQUENCY_RANGE_ERROR = 0x504F;

    /**
     * RODINBELL : Get random number RN16 error
     */
    public static final int UHF_GET_RN16_ERROR = 0x5050;

    /**
     * RODINBELL : Dense reader mode setting error
     */
    public static final int UHF_DRM_MODE_ERROR = 0x5051;

    /**
     * RODINBELL : PLL locking error
     */
    public static final int UHF_PLL_LOCK_ERROR = 0x5052;

    /**
     * RODINBELL : RF chip no response error
     */
    public static final int UHF_RF_CHIP_NO_RESPONSE = 0x5053;

    /**
     * RODINBELL : Achieve output power error
     */
    public static final int UHF_ACHIEVE_OUPUT_POWER_ERROR = 0x5054;

    /**
    * RODINBELL : Firmware update authentication error
    */
    public static final int UHF_FIRMWARE_AUTHENTICATION_ERROR = 0x5055;

    /**
     * RODINBELL : Without regulation in FCC standard region, to set output
     * power greater than 27dBm and starting operation error occur.
     */
    public static final int UHF_SPECTRUM_REGULATION_ERROR = 0x5056;

    /**
     * RODINBELL : Output power too low
     */
    public static final int UHF_OUTPUT_POWER_TOO_LOW = 0x5057;



    /**
     * The high byte of a raw code selects how GetErrorCode treats it. 0x50 goes through
     * mappingTable, and any other value is reduced to its low byte.
     */
    private static final int UHF_MANUFACTURER_MASK = 0xFF00;
    private static final int UHF_PHYCHIPS_MASK = 0x0000;
    private static final int UHF_RODINBELL_MASK = 0x5000;

    /**
     * The low byte is the common code callers see. For example, raw 0x0082 yields 0x82,
     * UHF_ACCESS_PASSWORD_FAILED.
     */
    private static final int UHF_ERROR_CODE_MASK = 0x00FF;

    /**
     * Both of these must map to UHF_SUCCESS. 0x5000 would reduce to 0 anyway, but 0x5010 would
     * otherwise fall back to 0x10, which is not success.
     */
    private static final int UHF_RODINBELL_SUCCESS = 0x5000;
    private static final int UHF_RODINBELL_COMMAND_SUCCESS = 0x5010;

    private static final int UHF_RODINBELL_NONE_ERROR = 0x50FF;

    /**
     * This sentinel for SparseIntArray.get works only because every mapped value lies in
     * 0x00..0xFF. No entry may ever map to -1.
     */
    private static final int KEY_NOT_FOUND = -1;

    /**
     * The table is static and shared by all instances. It is written only in the static block
     * below and read afterwards only by GetErrorCode.
     */
    private static final SparseIntArray mappingTable = new SparseIntArray();
    private int errorCode;
    private KDCConstants.UHFDataFormat format;

    static {
        // Keys are full raw codes, including the 0x50 high byte, and values are low-byte common
        // codes. A Rodinbell code without an entry falls back to its low byte, so 0x5012 would
        // read as 0x12.
        mappingTable.put(UHF_RODINBELL_SUCCESS, UHF_SUCCESS);
        mappingTable.put(UHF_RODINBELL_COMMAND_SUCCESS, UHF_SUCCESS);

        mappingTable.put(UHF_COMMAND_ERROR, UHF_NOT_SUPPORTED_COMMAND);
        mappingTable.put(UHF_MCU_RESET_ERROR, UHF_RESET_READER_FAILED);
        mappingTable.put(UHF_CW_ON_ERROR, UHF_RESET_READER_FAILED);
        mappingTable.put(UHF_ANTENNA_MISSING, UHF_ABNORMAL_ANTENNA);
        mappingTable.put(UHF_WRITE_FLASH_ERROR, UHF_REGISTRY_UPDATE_FAILED);
        mappingTable.put(UHF_READ_FLASH_ERROR, UHF_REGISTRY_UPDATE_FAILED);
        mappingTable.put(UHF_SET_OUTPUT_POWER_ERROR, UHF_RESET_READER_FAILED);
        mappingTable.put(UHF_TAG_INVENTORY_ERROR, UHF_HANDLE_ACQUISITION_FAILED);
        mappingTable.put(UHF_TAG_READ_ERROR, UHF_HANDLE_ACQUISITION_FAILED);
        mappingTable.put(UHF_TAG_WRITE_ERROR, UHF_HANDLE_ACQUISITION_FAILED);
        mappingTable.put(UHF_TAG_LOCK_ERROR, UHF_MEMORY_LOCKED);
        mappingTable.put(UHF_TAG_KILL_ERROR, UHF_HANDLE_ACQUISITION_FAILED);
        mappingTable.put(UHF_NO_TAG_ERROR, UHF_NO_TAG_DETECTED);
        mappingTable.put(UHF_INVENTORY_ACCESS_ERROR, UHF_HANDLE_ACQUISITION_FAILED);
        mappingTable.put(UHF_BUFFER_IS_EMPTY, UHF_HANDLE_ACQUISITION_FAILED);
        mappingTable.put(UHF_ACCESS_PASSWORD_ERROR, UHF_ACCESS_PASSWORD_FAILED);
        // The fifteen codes from UHF_PARAMETER_ERROR to UHF_FREQUENCY_RANGE_ERROR all collapse
        // into UHF_INVALID_PARAMETER. Only GetRawErrorCode still tells them apart.
        mappingTable.put(UHF_PARAMETER_ERROR, UHF_INVALID_PARAMETER);
        mappingTable.put(UHF_WORD_COUNT_TOO_LONG, UHF_INVALID_PARAMETER);
        mappingTable.put(UHF_MEMBANK_OUT_OF_RANGE, UHF_INVALID_PARAMETER);
        mappingTable.put(UHF_LOCK_REGION_OUT_OF_RANGE, UHF_INVALID_PARAMETER);
        mappingTable.put(UHF_LOCK_ACTION_OUT_OF_RANGE, UHF_INVALID_PARAMETER);
        mappingTable.put(UHF_ADDRESS_ERROR, UHF_INVALID_PARAMETER);
        mappingTable.put(UHF_ANTENNA_ID_OUT_OF_RANGE, UHF_INVALID_PARAMETER);
        mappingTable.put(UHF_OUTPUT_POWER_OUT_OF_RANGE, UHF_INVALID_PARAMETER);
        mappingTable.put(UHF_FREQUENCY_REGION_OUT_OF_RANGE, UHF_INVALID_PARAMETER);
        mappingTable.put(UHF_BAUDRATE_OUT_OF_RANGE, UHF_INVALID_PARAMETER);
        mappingTable.put(UHF_BEEPER_MODE_OUT_OF_RANGE, UHF_INVALID_PARAMETER);
        mappingTable.put(UHF_EPC_MATCH_LENGTH_TOO_LONG, UHF_INVALID_PARAMETER);
        mappingTable.put(UHF_EPC_MATCH_LENGTH_ERROR, UHF_INVALID_PARAMETER);
        mappingTable.put(UHF_EPC_MATCH_MODE_ERROR, UHF_INVALID_PARAMETER);
        mappingTable.put(UHF_FREQUENCY_RANGE_ERROR, UHF_INVALID_PARAMETER);
        mappingTable.put(UHF_GET_RN16_ERROR, UHF_RESET_READER_FAILED);
        mappingTable.put(UHF_DRM_MODE_ERROR, UHF_RESET_READER_FAILED);
        mappingTable.put(UHF_PLL_LOCK_ERROR, UHF_RESET_READER_FAILED);
        mappingTable.put(UHF_RF_CHIP_NO_RESPONSE, UHF_RESET_READER_FAILED);
        mappingTable.put(UHF_ACHIEVE_OUPUT_POWER_ERROR, UHF_RESET_READER_FAILED);
        mappingTable.put(UHF_FIRMWARE_AUTHENTICATION_ERROR, UHF_RESET_READER_FAILED);
        mappingTable.put(UHF_SPECTRUM_REGULATION_ERROR, UHF_RESET_READER_FAILED);
        mappingTable.put(UHF_OUTPUT_POWER_TOO_LOW, UHF_INSUFFICIENT_POWER);

        // This gives the same result as the low-byte fallback (0xFF), but is kept as an explicit
        // entry.
        mappingTable.put(UHF_RODINBELL_NONE_ERROR, UHF_NONE_ERROR);
    }

    /**
     * errorCode starts as UHF_COMMON_ERROR, so a status that is never set reads as a failure
     * rather than success. format starts as BINARY, so GetUHFDataFormat never returns null.
     */
    public UHFStatus() {
        errorCode = UHF_COMMON_ERROR;
        format = KDCConstants.UHFDataFormat.BINARY;
    }

    /**
     * The raw code is stored exactly as received. All translation happens on read, in
     * GetErrorCode.
     */
    void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Get error code.
     *
     * @return UHF error code.
     */
    public int GetErrorCode() {
        // This check must stay before the masking. 0x0100 & 0x00FF is 0, which is UHF_SUCCESS, so
        // the default status would otherwise report success. Other codes with a non-0x50 high
        // byte, such as 0x0101, still reduce to their low byte.
        if (errorCode == UHF_COMMON_ERROR) {
            return UHF_COMMON_ERROR;
        }
        int manufacturer = errorCode & UHF_MANUFACTURER_MASK;
        if (manufacturer == UHF_RODINBELL_MASK) {
            // Mapped codes are translated, so 0x5036 becomes UHF_NO_TAG_DETECTED (0x80). Unlisted
            // Rodinbell codes fall back to their low byte.
            int eCode = mappingTable.get(errorCode, KEY_NOT_FOUND);
            return (eCode != KEY_NOT_FOUND) ? eCode : errorCode & UHF_ERROR_CODE_MASK;
        } else {
            // Codes of every other family keep only their low byte, and no table lookup is done.
            return errorCode & UHF_ERROR_CODE_MASK;
        }
    }

    /**
     * Get raw error code.
     *
     * @return UHF error code.
     */
    public int GetRawErrorCode() {
        // This returns the code unchanged, e.g. 0x5036 where GetErrorCode gives 0x80. It is the
        // only way to tell apart Rodinbell codes the mapping merged.
        return errorCode;
    }

    public void SetUHFDataFormat(KDCConstants.UHFDataFormat format) {
        // A null argument is ignored and the previous format is kept, so format is never null.
        if (format != null) {
            this.format = format;
        }
    }

    public KDCConstants.UHFDataFormat GetUHFDataFormat() {
        return format;
    }
}
