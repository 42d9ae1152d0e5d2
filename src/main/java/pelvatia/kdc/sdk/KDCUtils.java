/*
 * Static helpers for the SDK: a bitwise 16-bit CRC over a prefix of a byte array, a modulo-256 sum
 * check across the fields of a data packet, and a round trip of objects through Java
 * serialization. None of them keep state. The serialization pair prints the stack trace and
 * returns null on failure instead of throwing.
 */
package pelvatia.kdc.sdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class KDCUtils {

	private KDCUtils() {}

	/**
	 * CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF) over the first length bytes.
	 * Used for KPOS frames in both directions.
	 */
	static short CalculateCRC16(byte[] data, int length) {
		int crc = 0xFFFF;
		for (int i = 0; i < length; i++) {
			// Each byte is XORed into the top of the 16-bit register. Bits shifted above bit 15
			// are never tested and are dropped by the short cast, so an int register is enough.
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		// With length 0 the loop does nothing, and 0xFFFF comes back as (short) -1. A length past
		// data.length throws ArrayIndexOutOfBoundsException.
		return (short) crc;
	}

	/**
	 * Download frames use the same CRC; the caller passes only the command byte and parameters.
	 */
	static short CalculateCRC16ForDownload(byte[] data, int length) {
		return CalculateCRC16(data, length);
	}

	/**
	 * KDCMSRPacket's fields, in packet order after the 0x03 indicator: header (3-byte packet
	 * length), len, symbology, data, checksum (the 4 timestamp bytes) and trailer (the checksum
	 * byte). The trailer must equal the sum of the bytes of the other five fields modulo 256.
	 */
	static boolean mod256(byte[] header, byte[] len, byte[] symbology, byte[] data, byte[] checksum, byte[] trailer) {
		int sum = 0;
		for (byte[] part : new byte[][] {header, len, symbology, data, checksum}) {
			for (byte b : part) {
				sum += b & 0xFF;
			}
		}
		// Example: field bytes 0x01, 0x02 and 0xFF sum to 0x102, so the trailer must be 0x02. An
		// empty trailer throws ArrayIndexOutOfBoundsException.
		return (sum & 0xFF) == (trailer[0] & 0xFF);
	}

	/**
	 * Returns null if the object cannot be serialized.
	 */
	static byte[] serialize(Object object) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(object);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// This is read only after try-with-resources has closed the stream, which flushes its
		// buffered bytes into bos.
		return bos.toByteArray();
	}

	/**
	 * Returns null for null or unreadable data; throws ClassCastException if the data holds
	 * another type.
	 */
	static <T> T deserialize(byte[] data, Class<T> type) {
		if (data == null) return null;
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))) {
			return type.cast(ois.readObject());
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
