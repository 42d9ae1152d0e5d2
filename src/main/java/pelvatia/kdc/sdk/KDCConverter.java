package pelvatia.kdc.sdk;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class KDCConverter {
	private static final int LINE_BUFFER_SIZE = 60;
	private static final byte CARRIAGE_RETURN = 13;
	private static final byte DATA_FLAG = 0;
	private static final byte DONE_FLAG = 1;

	// ======================================================================================================================================
	// Method: ToDateTime
	// Input: byte[] of 6 with YYMMDDHHmmss
	// Output: Date object
	// Summary: Converts an array of 6 bytes: YYMMDDHHmmss (all same byte length) to Date
	//			If the array is invalid, returns 2000-01-01 00:00:00
	static Date ToDateTime(byte[] bytes) {
		// Milliseconds are never set, so two calls with the same bytes can return different Dates.
		// A null array throws inside the try and gets the 2000-01-01 default.
		Calendar calendar = Calendar.getInstance();
		try {
			if (bytes.length >= 6) {
				calendar.set(Calendar.YEAR, 2000 + bytes[0]);
				// Month is 1-based on the wire and 0-based in Calendar. A lenient month 0 becomes
				// December of the previous year.
				calendar.set(Calendar.MONTH, bytes[1] - 1);
				calendar.set(Calendar.DAY_OF_MONTH, bytes[2]);
				calendar.set(Calendar.HOUR_OF_DAY, bytes[3]);
				calendar.set(Calendar.MINUTE, bytes[4]);
				calendar.set(Calendar.SECOND, bytes[5]);
				return calendar.getTime();
			}
		} catch (Exception err) {
		} // Ignore and return default DateTime

		calendar.set(Calendar.YEAR,2000);
		calendar.set(Calendar.MONTH,0);
		calendar.set(Calendar.DAY_OF_MONTH,1);
		calendar.set(Calendar.HOUR_OF_DAY,0);
		calendar.set(Calendar.MINUTE,0);
		calendar.set(Calendar.SECOND,0);
		return calendar.getTime();
	}

	// Method: ToDateBytes
	// Input: Date object
	// Output: byte[] of 6 with YYMMDDHHmmss
	// Summary: Converts a date to an array of 6 bytes: YYMMDDHHmmss (all same byte length)
	static byte[] ToDateBytes(Date date) {
		byte[] bytes = new byte[6];
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Only years 2000..2127 fit the signed byte. This is the inverse of ToDateTime(byte[]), up
		// to milliseconds.
		int iYear = calendar.get(Calendar.YEAR) - 2000;
		int iMonth = calendar.get(Calendar.MONTH) + 1;
		int iDay = calendar.get(Calendar.DAY_OF_MONTH);
		int iHours = calendar.get(Calendar.HOUR_OF_DAY);
		int iMinutes = calendar.get(Calendar.MINUTE);
		int iSeconds = calendar.get(Calendar.SECOND);

		bytes[0] = (byte) iYear;
		bytes[1] = (byte) iMonth;
		bytes[2] = (byte) iDay;
		bytes[3] = (byte) iHours;
		bytes[4] = (byte) iMinutes;
		bytes[5] = (byte) iSeconds;
		return bytes;
	}

	static Date ToDateTime(String yyMMddHHmmss) {
		Calendar calendar;

		// Indices 6..7 are skipped, so the input must be at least 14 chars in the form
		// yyMMdd??HHmmss. Shorter input throws here, outside any try. Each unparsable field falls
		// back on its own.
		String yy = yyMMddHHmmss.substring(0, 2);
		String MM = yyMMddHHmmss.substring(2, 4);
		String dd = yyMMddHHmmss.substring(4, 6);
		String HH = yyMMddHHmmss.substring(8, 10);
		String mm = yyMMddHHmmss.substring(10, 12);
		String ss = yyMMddHHmmss.substring(12, 14);

		calendar = Calendar.getInstance();
		try {
			calendar.set(Calendar.YEAR, 2000 + Integer.parseInt(yy));
		} catch (Exception e) {
			calendar.set(Calendar.YEAR, 2000);
		}
		try {
			calendar.set(Calendar.MONTH, Integer.parseInt(MM) - 1);
		} catch (Exception e) {
			calendar.set(Calendar.MONTH, 0);
		}
		try {
			calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dd));
		} catch (Exception e) {
			calendar.set(Calendar.DAY_OF_MONTH, 1);
		}
		try {
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(HH));
		} catch (Exception e) {
			calendar.set(Calendar.HOUR_OF_DAY, 0);
		}
		try {
			calendar.set(Calendar.MINUTE, Integer.parseInt(mm));
		} catch (Exception e) {
			calendar.set(Calendar.MINUTE, 0);
		}
		try {
			calendar.set(Calendar.SECOND, Integer.parseInt(ss));
		} catch (Exception e) {
			calendar.set(Calendar.SECOND, 0);
		}
		return calendar.getTime();
	}

	/**
	 * Output is 12 chars with no gap, so it is not a direct input for ToDateTime(String). On a
	 * format failure, returns "".
	 */
	static String ToDateString(Date pDate) {
		String formattedDateString = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
		try {
			formattedDateString = sdf.format(pDate);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return formattedDateString;
	}

	// ======================================================================================================================================
	// Method: ToHexString
	// Input: String, byte[], byte or int
	// Output: String containing hex representation of the input
	static String ToHexString(String string) {
		// Uses the platform default charset.
		return ToHexString(string.getBytes());
	}

	static String ToHexString(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		if (bytes != null) {
			for (byte oneByte : bytes) {
				sb.append(ToHexString(oneByte));
			}
		}
		return sb.toString();
	}

	static String ToHexString(byte oneByte) {
		return ToHexString(ByteToUnsignedInt(oneByte));
	}

	static String ToHexString(int value) {
		String hexString = Integer.toHexString(value);
		// Pads to even length: 0x5 gives "05" and 0x123 gives "0123". A negative int gives 8
		// chars.
		if (hexString.length() % 2 > 0) // If it's odd, means we need to add a 0
		{
			hexString = "0" + hexString;
		}
		return hexString;
	}

	// Method: ToBoolean
	// Input: byte[] of length 4 or more
	// Output: Boolean
	// Summary: Converts a byte array of bytes to a boolean, treating all bytes as part of the value and comparing by 1
	static boolean ToBoolean(byte[] bytes) {
		return ToInt32(bytes) == 1;
	}

	// Method: ToBoolean
	// Input: byte[] of length 4 or more
	// Output: Boolean
	// Summary: Converts a byte array of bytes to a boolean, treating all bytes as part of the value and comparing by specified value
	static boolean ToBoolean(byte[] bytes, char value) {
		// The char is compared by its numeric code.
		return ToInt32(bytes) == value;
	}

	// Method: ToBoolean
	// Input: byte[] of length 4 or more
	// Output: Boolean
	// Summary: Converts a byte array of bytes to a boolean, treating all bytes as part of the value and comparing by specified value bitwise
	static boolean ToBoolean(byte[] bytes, int value) {
		return (ToInt32(bytes) & value) != 0;
	}

	// Method: ToBoolean
	// Input: String
	// Output: Boolean
	// Summary: Returns true if the string equals "true", ignoring case
	static boolean ToBoolean(String trueOrFalse) {
		return "true".equalsIgnoreCase(trueOrFalse);
	}
	// ======================================================================================================================================
	// Method: ToInt
	// Input: byte[] of length 4 or more
	// Output: integer
	// Summary: Converts a byte array to integer, treating all bytes as part of the int
	static int ToInt(byte[] bytes) {
		return ToInt32(bytes);
	}

	// Method: ToBooleanEx
	// Input: byte[]
	// Output: boolean object
	// Summary: Converts a byte array of bytes to a boolean, treating all bytes as part of the value and comparing to 1
	//			If boolean is not valid, does not throw exception and returns null
	static Boolean ToBooleanEx(byte[] bytes) {
		if (bytes != null) {
			if (bytes.length > 0) {
				return ToInt32(bytes) == 1;
			}
		}
		return null;
	}
	// ======================================================================================================================================
	// Method: ToInt32
	// Input: byte[]
	// Output: int
	// Summary: Converts up to 4 bytes of byte[] to a signed int, will paddle preceiding bits with zero
	//			If too big (ex. transform 5 bytes), it will take first 4 bytes only
	//			If its empty or null, returns 0
	//			To reverse, use To4ByteArray
	//			Note: Uses big-endian notation
	// Method: ToInt32Ex
	// Input: byte[]
	// Output: int
	// Summary: Converts up to 4 bytes of byte[] to a signed int, will paddle preceiding bits with zero
	//			If too big (ex. transform 5 bytes), it will take first 4 bytes only
	//			If its empty or null, returns -1
	//			To reverse, use To4ByteArray
	//			Note: Uses big-endian notation

	static int ToInt32(byte[] bytes) {
		int retValue = 0;
		int length = 0;
		if (bytes != null)
			length = Math.min(bytes.length, 4);
		for (int i = 0; i < length; i++) {
			retValue <<= 8;
			// The mask stops sign extension. Without it, byte 0xFF would OR in 0xFFFFFFFF.
			// Example: {0x01, 0x02} gives 258. Four bytes with the top bit set give a negative
			// result.
			retValue |= bytes[i] & 0xff; // And makes sure we're not screwing up the sign, and allows us to reverse conversion using To4ByteArray
		}
		return retValue;
	}

	static int ToInt32Ex(byte[] bytes) {
		// -1 is also the result for {0xFF, 0xFF, 0xFF, 0xFF}, so it does not uniquely mark empty
		// input.
		if (bytes == null || bytes.length == 0)
			return -1;
		int retValue = 0;
		int length = Math.min(bytes.length, 4);
		for (int i = 0; i < length; i++) {
			retValue <<= 8;
			retValue |= bytes[i] & 0xff; // And makes sure we're not screwing up the sign, and allows us to reverse conversion using To4ByteArray
		}
		return retValue;
	}
	// ======================================================================================================================================
	// Method: ToShort
	// Input: byte[] of length 2
	// Output: short
	// Summary: Converts a byte array to a 2-byte short
	//			We take first byte and add it multiplied by 256 to second byte to get our value
	static short ToShort(byte[] bytes) {
		// bytes[0] sign-extends, but the short cast keeps only the low 16 bits. Needs at least 2
		// bytes.
		return (short) ((bytes[0] << 8) | (bytes[1] & 0xff));
	}

	// Method: ToShort
	// Input: byte, byte
	// Output: short
	// Summary: Converts two bytes to a 2-byte short
	//			We take first byte and add it multiplied by 256 to second byte to get our value
	static short ToShort(byte high, byte low) {
		return (short) ((high << 8) | (low & 0xff));
	}
	// ======================================================================================================================================
	// Method: To2ByteArray
	// Input: short
	// Output: byte array of length 2
	// Summary: Splits an 2-byte short into a byte array size 2
	static byte[] To2ByteArray(short value) {
		byte[] retValue = new byte[2];
		retValue[0] = (byte) ((value >> 8) & 0xff);
		retValue[1] = (byte) (value & 0xff);
		return retValue;
	}
	// ======================================================================================================================================
	// Method: To4ByteArray
	// Input: int
	// Output: byte array of length 4
	// Summary: Splits an 4-byte integer into a byte array size 4
	static byte[] To4ByteArray(int value) {
		byte[] retValue = new byte[4];
		retValue[0] = (byte) ((value >> 24) & 0xff);
		retValue[1] = (byte) ((value >> 16) & 0xff);
		retValue[2] = (byte) ((value >> 8) & 0xff);
		retValue[3] = (byte) (value & 0xff);
		return retValue;
	}

// ======================================================================================================================================
	// Method: xToHexByteArray
	// Input: string
	// Output: byte array of the same length as the string
	// Summary: Converts each char of the string to a byte (low 8 bits of the char)
	static byte[] xToHexByteArray(String value) {
		int NumberChars = value.length();
		byte[] bytes = new byte[NumberChars];
		for (int i = 0; i < NumberChars; i++) {
			// Only the low 8 bits of each char are kept.
			bytes[i] = (byte) value.charAt(i);
		}
		return bytes;
	}
	// ======================================================================================================================================
	// Method: ByteToUnsignedInt
	// Input: byte
	// Output: int
	// Summary: Converts 1 byte (which is signed normally) to positive int
	static int ByteToUnsignedInt(byte value) {
		return value & 0xff; // Just make sure we don't interpret as negative
	}
	// ======================================================================================================================================
	// Method: To Char
	// Input: byte[]
	// Output: char
	// Summary: Converts last byte in array to char
	static char ToChar(byte[] bytes) {
		if (bytes != null && bytes.length >= 1)
				return (char)(0xFF & (bytes[bytes.length - 1])); // Just convert last byte into char
		return (char)0;
	}
	// ======================================================================================================================================
	// Method: MakeByteFromBitNumber
	// Input: Number representing bit value to flip, wrapped modulo 8
	// Output: byte
	// Summary: Converts a bit number to a byte with only that bit set. Anything not in 0-6 after wrapping is outputted as 0x80
	//			i.e. 0 = 0000 0001, 1 = 0000 0010, 7 = 1000 0000
	static byte MakeByteFromBitNumber(int bitNumber) {
		byte byteVal = 0; // Assume all will be 0
		// Java % keeps the dividend's sign, so a negative bitNumber not divisible by 8 falls to
		// default (0x80). -8 gives 0x01.
		int number = (bitNumber % 8); // Wrap around after a given range to restart, here 8 is for 8 bits
		switch (number) {
			case 0:
				byteVal = (byte) 0x01;
				break;
			case 1:
				byteVal = (byte) 0x02;
				break;
			case 2:
				byteVal = (byte) 0x04;
				break;
			case 3:
				byteVal = (byte) 0x08;
				break;
			case 4:
				byteVal = (byte) 0x10;
				break;
			case 5:
				byteVal = (byte) 0x20;
				break;
			case 6:
				byteVal = (byte) 0x40;
				break;
			default:
				byteVal = (byte) 0x80;
				break;
		}
		return byteVal;
	}


	static String ShowBitsForByte(byte oneByte) {
		String bits = Integer.toBinaryString(oneByte & 0xFF);
		String padZeros = "";
		int numOfBitsTopad = 8 - bits.length();
		for (int i = 0; i < numOfBitsTopad; i++)
			padZeros += "0";
		return padZeros + bits;
	}


	static String ToHexStringCommaSeparated(byte[] byteArray) {
		String value = "";
		if (byteArray != null && byteArray.length >= 1)
		{
			int ctr = 0;
			for (byte one : byteArray) {
				// Not zero-padded: 0x0A gives "a".
				value += Integer.toHexString(one & 0xFF);
				if (++ctr < byteArray.length)
					value += ", ";
			}
		}
		return value;
	}

	static String ToIntStringCommaSeparated(byte[] byteArray) {
		String value = "";
		if (byteArray != null && byteArray.length >= 1)
		{
			int ctr = 0;
			for (byte one : byteArray) {
				value += one & 0xFF;
				if (++ctr < byteArray.length)
					value += ", ";
			}
		}
		return value;
	}

	static byte[] HexString2HexBytes(String hexStr) {
		byte ch1, ch2;

		// With odd length, the last char is ignored. Upper and lower case hex digits are both
		// accepted.
		if (hexStr == null) return new byte[0];

		byte[] hexBin = new byte[hexStr.length() / 2];
		byte byteValue = 0;
		for (int i = 0; i < hexStr.length() / 2; i++) {
			ch1 = (byte) hexStr.charAt(i * 2);
			ch2 = (byte) hexStr.charAt(i * 2 + 1);
			if (ch1 >= '0' && ch1 <= '9') {
				byteValue = (byte) ((ch1 - 0x30) * 16);
			} else if (ch1 >= 'a' && ch1 <= 'f') {
				byteValue = (byte) ((ch1 - 0x61 + 10) * 16);
			} else if (ch1 >= 'A' && ch1 <= 'F') {
				byteValue = (byte) ((ch1 - 0x41 + 10) * 16);
			}
			if (ch2 >= '0' && ch2 <= '9') {
				byteValue += ch2 - 0x30;
			} else if (ch2 >= 'a' && ch2 <= 'f') {
				byteValue += ch2 - 0x61 + 10;
			} else if (ch2 >= 'A' && ch2 <= 'F') {
				byteValue += ch2 - 0x41 + 10;
			}
			hexBin[i] = byteValue;
		}
		return hexBin;
	}

// ======================================================================================================================================
// Method: FourBytesToDateTime
// Input, byte[] of size 4 which should only contain Date/TIME
// Output: Date
// Summary: Bit layout: year-2000 (6 bits), month (4 bits), day (5 bits), AM/PM (1 bit),
//          hours (4 bits), minutes (6 bits), seconds (6 bits)
//          If the array is invalid, returns 1900-01-01 00:00:00
	static Date FourBytesToDateTime(byte[] value) {
		// Example: {0x61, 0x5F, 0x37, 0xAD} gives year 24, month 5, day 15, PM, hour 3 and minute
		// 30. That is 2024-05-15 15:30:45. A null array throws inside the try and yields the 1900
		// default.
		try {
			if (value.length == 4) {

				int year;
				int month;
				int day;
				int hours;
				int minutes;
				int seconds;

				// Bytes are sign-extended to int before the shift, so each field is masked after
				// shifting.
				year = (value[0] >>> 2) & 0x3F;
				year += 2000;
				month = ((value[0] & 0x3) * 4) + ((value[1] >>> 6) & 0x3);
				month--;
				day = (value[1] & 0x3F) >>> 1;
				int am_pm = value[1] & 0x01;
				// The 0x0F mask removes sign bits left by the shift when value[2] is negative.
				byte bHours = (byte)(value[2] >>> 4);
				bHours &= 0x0F;
				hours = bHours;
				if (am_pm == 1)
					hours += 12;
				minutes = ((value[2] & 0x0F) * 4) + ((value[3] >>> 6) & 0x3);
				seconds = (value[3] & 0x3F);

				// Calendar is lenient by default, so out-of-range fields roll over (day 0 becomes
				// the previous month's last day). Milliseconds keep the current time's value.
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, day);
				calendar.set(Calendar.HOUR_OF_DAY, hours);
				calendar.set(Calendar.MINUTE, minutes);
				calendar.set(Calendar.SECOND, seconds);
				return calendar.getTime();
			}
		} catch (Exception err) {
		} // Ignore and return default DateTime

		Calendar calendarMinValue = Calendar.getInstance();
		calendarMinValue.set(Calendar.YEAR,1900);
		calendarMinValue.set(Calendar.MONTH,0);
		calendarMinValue.set(Calendar.DAY_OF_MONTH,1);
		calendarMinValue.set(Calendar.HOUR_OF_DAY,0);
		calendarMinValue.set(Calendar.MINUTE,0);
		calendarMinValue.set(Calendar.SECOND,0);
		return calendarMinValue.getTime();
	}

// ======================================================================================================================================
// Method: Reverse
// Input, byte array to be reversed
// Output: None, it reverses the bytes in-place
// Summary: Reverses byte array
	static void Reverse(byte[] array) {
		// Swaps ends toward the middle in place. An odd-length array leaves its middle byte where
		// it is.
		if (array == null) return;
		int i = 0;
		byte tmp;
		for (int j = array.length - 1; j > i; j--, i++) {
			tmp = array[j];
			array[j] = array[i];
			array[i] = tmp;
		}
	}


	static byte[] HexArray2ASCIIHexArray(byte[] array, int start, int length) {
		final char[] symbols = "0123456789ABCDEF".toCharArray();

		byte[] result = null;
		int current = 0;

		if (array != null)
		{
			// Emits uppercase ASCII pairs, high nibble first: 0x3A gives '3', 'A'. start + length
			// must lie within array.
			result = new byte[length * 2];
			for (int i = 0; i < length; i++)
			{
				current = (array[i + start] & 0xFF);
				result[(i * 2) + 1] = (byte) symbols[current & 0x0F];
				result[i * 2] = (byte) symbols[current >> 4];
			}
		}
		return result;
	}


	static byte[] HexArray2ASCIIHexArray(byte[] array) {
		if (array == null) return null;
		return HexArray2ASCIIHexArray(array, 0, array.length);
	}


	static byte[] ASCIIHexString2HexArray(String s) {
		if (s == null) {
			return null;
		}
		byte[] result = new byte[s.length() / 2];
		for (int i = 0; i < result.length; i++) {
			int index = i * 2;
			// Non-hex text throws NumberFormatException. With odd length, the last char is
			// ignored.
			result[i] = (byte) Integer.parseInt(s.substring(index, index + 2), 16);
		}
		return result;
	}


	static byte[] ASCIIHexArray2HexArray(byte[] array) {
		if (array == null) return null;
		// Uses the platform default charset to rebuild the text.
		return ASCIIHexString2HexArray((new String(array)));

	}


	/**
	 * Parses Intel HEX text into raw data bytes. Each record is copied into line until a carriage
	 * return follows, then CR and LF are both skipped. A record is ":" + byte count (2 chars) +
	 * address (4) + type (2) + data + checksum. For ":0300300002337A1E", count 03 and type 00 add
	 * 0x02, 0x33, 0x7A. The address and checksum are not used. Precondition: src must hold a type
	 * 01 record, and no record may exceed LINE_BUFFER_SIZE chars, or indexing runs past an array
	 * end.
	 */
	static ArrayList<Byte> ConvertHexToBinary(byte[] src) {
		byte[] line = new byte[LINE_BUFFER_SIZE];
		ArrayList<Byte> dest_list = new ArrayList<Byte>();

		int src_i = 0;
		int line_i = 0;
		int i;
		while (true) {
			line[line_i++] = src[src_i++];
			// Checks the byte after the one just copied, so the CR itself never enters line.
			if (src[src_i] == CARRIAGE_RETURN) {
				src_i += 2; // Skip CR,LF
				// Intel HEX record: byte count at [1..2], record type at [7..8], data from [9]
				byte flag = (byte) (getHexValue(line[7]) * 16 + getHexValue(line[8]));
				if (flag == DONE_FLAG)
					return dest_list;
				if (flag == DATA_FLAG) {
					int length = getHexValue(line[1]) * 16 + getHexValue(line[2]);

					for (i = 0; i < length * 2; i += 2)
						dest_list.add((byte) (getHexValue(line[9+i]) * 16 + getHexValue(line[10+i])));
				}
				// Only reached at a record end. Other record types are dropped without output.
				line_i = 0;
			}
		}
	}


	/**
	 * Converts one uppercase hex digit. For 'A' (0x41), 0x41 - 0x30 = 17, and 17 - 7 = 10.
	 * Lowercase digits are not mapped to 10..15.
	 */
	private static byte getHexValue(byte hex) {
		byte value = (byte) (hex - (byte) '0');
		if (value <= 9)
			return value;
		return (byte) (value - 7);
	}
}
