/*
 * Collects one reply's bytes as they arrive from the link and checks the CRC of a complete frame
 * in either the KPOS or the download layout.
 */
package pelvatia.kdc.sdk;

/**
 * Fixed-capacity receive buffer. Bytes that do not fit are dropped; the agents clear the buffer
 * when a reply ends or times out.
 */
class KDCBuffer {
	private final byte[] buffer;
	private int size = 0;

	KDCBuffer(int capacity) {
		buffer = new byte[capacity];
	}

	void clear() {
		size = 0;
	}

	void put(byte value) {
		// A byte past capacity is dropped silently and size stays at capacity.
		if (size < buffer.length) buffer[size++] = value;
	}

	/**
	 * Copies length bytes of src from srcOffset to dstOffset, and the buffer then ends after
	 * them. The agents pass size() as dstOffset to append.
	 */
	void put(byte[] src, int srcOffset, int dstOffset, int length) {
		// The copy is clamped to the room left. For example, with capacity 8, dstOffset 6 and
		// length 5, two bytes are copied and size becomes 8.
		length = Math.min(length, buffer.length - dstOffset);
		System.arraycopy(src, srcOffset, buffer, dstOffset, length);
		size = dstOffset + length;
	}

	int size() {
		return size;
	}

	byte get(int index) {
		return buffer[index];
	}

	byte[] get(int offset, int length) {
		byte[] bytes = new byte[length];
		System.arraycopy(buffer, offset, bytes, 0, length);
		return bytes;
	}

	/**
	 * KPOS frame: the CRC covers everything before the last 2 bytes, which hold it high byte
	 * first.
	 */
	boolean isCRC16Valid() {
		return KDCUtils.CalculateCRC16(buffer, size - 2) == lastShort();
	}

	/**
	 * Download reply: STX, 2 length bytes, payload, CRC. As in the request, the CRC covers only
	 * the payload (command byte onwards), not STX or the length.
	 */
	boolean isCRC16ForDownloadValid() {
		// The payload runs from index 3 to two bytes before the end. For example, size 10 gives a
		// 5-byte payload.
		return KDCUtils.CalculateCRC16ForDownload(get(3, size - 5), size - 5) == lastShort();
	}

	private short lastShort() {
		// The last two bytes hold the CRC, high byte first.
		return KDCConverter.ToShort(buffer[size - 2], buffer[size - 1]);
	}
}
