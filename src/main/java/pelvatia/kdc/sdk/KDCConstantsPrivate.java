/*
 * Keeps the package's fixed reader tables: a capability row for each known model, matched through
 * the serial number or set from a feature string, and the set of characters a menu password may
 * use. Both are nested in KDC, and neither class can be created.
 */
package pelvatia.kdc.sdk;

/**
 * Holds package-private reader constants; it cannot be instantiated.
 */
class KDCConstantsPrivate {

	private KDCConstantsPrivate() {}

	static class KDC {

		/**
		 * Models known by the serial number: KDCDeviceInfo picks the entry whose _modelNumber
		 * equals the third character of a 10-character serial. The model-number characters are
		 * this project's own choice, one per model; UNKNOWN and KDCEX have none, so a reader with
		 * another character is only found through the feature string (KDCEX). The ordinal
		 * travels in KDCDeviceInfo's Parcel, so new entries go at the end.
		 */
		enum ModelConfig {
			//          number, name,          2D,    MSR,   GPS,   NFC,   UHF,   CDMA,  WiFi,  keypad, vib, disp,  barcode, POS,  passport, finger, BT,  MSRIC
			UNKNOWN(     "", "",               false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false),
			/**
			 * KDC30 and KDC30i read barcodes but have no 2D flag.
			 */
			KDC30(       "0", "KDC30",         false, false, false, false, false, false, false, false, false, false, true,  false, false, false, false, false),
			KDC30i(      "1", "KDC30i",        false, false, false, false, false, false, false, false, false, false, true,  false, false, false, false, false),
			KDC300(      "2", "KDC300",        true,  false, false, false, false, false, false, false, false, false, true,  false, false, false, false, false),
			KDC420(      "3", "KDC420",        true,  false, false, false, false, false, false, false, false, false, true,  false, false, false, false, false),
			KDC425(      "4", "KDC425",        true,  false, false, false, false, false, false, false, false, false, true,  false, false, false, false, false),
			KDC350C(     "5", "KDC350C",       true,  false, false, false, false, false, false, false, false, false, true,  false, false, false, false, false),
			KDC350C2(    "6", "KDC350C2",      true,  false, false, false, false, false, false, false, false, false, true,  false, false, false, false, false),
			KDC350C2KT(  "7", "KDC350C2KT",    true,  false, false, false, false, false, false, false, false, false, true,  false, false, false, false, false),
			/**
			 * KDC350C2CDMA is the only row with CDMA, KDC350C2WiFi the only one with WiFi, and
			 * KDC450UHF the only one with UHF.
			 */
			KDC350C2CDMA("8", "KDC350C2CDMA",  true,  false, false, false, false, true,  false, false, false, false, true,  false, false, false, false, false),
			KDC350C2WiFi("9", "KDC350C2WiFi",  true,  false, false, false, false, false, true,  false, false, false, true,  false, false, false, false, false),
			KDC450(      "A", "KDC450",        true,  false, false, false, false, false, false, false, false, false, true,  false, false, false, false, false),
			KDC425R2(    "B", "KDC425R2",      true,  false, false, false, false, false, false, false, false, false, true,  false, false, false, false, false),
			KDC421(      "C", "KDC421",        true,  false, false, false, false, false, false, false, false, false, true,  false, false, false, false, false),
			KDC450UHF(   "D", "KDC450UHF",     true,  false, false, false, true,  false, false, false, false, false, true,  false, false, false, false, false),
			/**
			 * KDC4XXLD, KDC4XXC, SKXPRO and SKX5 also have no 2D flag.
			 */
			KDC4XXLD(    "E", "KDC4XXLD",      false, false, false, false, false, false, false, false, false, false, true,  false, false, false, false, false),
			KDC4XXC(     "F", "KDC4XXC",       false, false, false, false, false, false, false, false, false, false, true,  false, false, false, false, false),
			SKXPRO(      "G", "SKXPRO",        false, false, false, false, false, false, false, false, false, false, true,  false, false, false, false, false),
			SKX5(        "H", "SKX5",          false, false, false, false, false, false, false, false, false, false, true,  false, false, false, false, false),
			// The software decoder reports the serial "11z1000000" (KDCConnectionDecoderAgent) and
			// answers the 2D symbology query.
			KDCSWDECODER("z", "KDCSWDECODER",  true,  false, false, false, false, false, false, false, false, false, true,  false, false, false, false, false),
			// Set from a parsed feature string, never from a serial.
			KDCEX(       "", "",               false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);

			/**
			 * A single character, compared with the serial's third character. Each known model has
			 * its own character, so at most one row matches.
			 */
			final String _modelNumber;
			final String _modelName;
			/**
			 * One final flag per table column. No row sets MSR, GPS, NFC, keypad, vibration,
			 * display, POS, passport, fingerprint, Bluetooth or MSRIC, so a model matched by
			 * serial never gets those capabilities from this table.
			 */
			final boolean _is2D;
			final boolean _isMSR;
			final boolean _isGPS;
			final boolean _isNFC;
			final boolean _isUHF;
			final boolean _isCDMA;
			final boolean _isWiFi;
			final boolean _isKeypad;
			final boolean _isVib;
			final boolean _isDisp;
			final boolean _isBarcode;
			final boolean _isPOS;
			final boolean _isPassport;
			final boolean _isFingerPrint;
			final boolean _isBluetooth;
			final boolean _isMSRIC;

			/**
			 * The arguments are positional and follow the table header. Swapping two booleans
			 * silently moves a capability, because they share one type. For example, KDC450UHF's
			 * fifth boolean sets _isUHF.
			 */
			ModelConfig(String modelNumber, String modelName, boolean is2D, boolean isMSR, boolean isGPS, boolean isNFC,
					boolean isUHF, boolean isCDMA, boolean isWiFi, boolean isKeypad, boolean isVib, boolean isDisp,
					boolean isBarcode, boolean isPOS, boolean isPassport, boolean isFingerPrint, boolean isBluetooth,
					boolean isMSRIC) {
				_modelNumber = modelNumber;
				_modelName = modelName;
				_is2D = is2D;
				_isMSR = isMSR;
				_isGPS = isGPS;
				_isNFC = isNFC;
				_isUHF = isUHF;
				_isCDMA = isCDMA;
				_isWiFi = isWiFi;
				_isKeypad = isKeypad;
				_isVib = isVib;
				_isDisp = isDisp;
				_isBarcode = isBarcode;
				_isPOS = isPOS;
				_isPassport = isPassport;
				_isFingerPrint = isFingerPrint;
				_isBluetooth = isBluetooth;
				_isMSRIC = isMSRIC;
			}
		}

		/**
		 * Characters a menu password may hold: digits and upper-case letters (SetMenuPassword
		 * upper-cases the password before the check).
		 */
		enum PasswordValue {
			/**
			 * The 36 allowed characters: ten digits and the letters A to Z, upper-case only.
			 */
			NUM_0('0'), NUM_1('1'), NUM_2('2'), NUM_3('3'), NUM_4('4'), NUM_5('5'), NUM_6('6'), NUM_7('7'), NUM_8('8'), NUM_9('9'),
			A('A'), B('B'), C('C'), D('D'), E('E'), F('F'), G('G'), H('H'), I('I'), J('J'), K('K'), L('L'), M('M'),
			N('N'), O('O'), P('P'), Q('Q'), R('R'), S('S'), T('T'), U('U'), V('V'), W('W'), X('X'), Y('Y'), Z('Z');

			private final char value;

			PasswordValue(char v) {
				value = v;
			}

			/**
			 * Returns null for a character a password may not hold.
			 */
			static PasswordValue GetPasswordValue(char c) {
				// A linear scan over all 36 values. For example, '7' gives NUM_7, and 'a' gives
				// null because only upper-case letters are listed.
				for (PasswordValue passwordValue : PasswordValue.values()) {
					if (passwordValue.value == c) {
						return passwordValue;
					}
				}
				return null;
			}
		}
	}
}
