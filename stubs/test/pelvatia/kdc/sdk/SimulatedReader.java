package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import static org.robolectric.Shadows.shadowOf;

/**
 * Device stand-in: a simulated KDC reader on the far side of the transport that Robolectric
 * exposes. It knows the framing of the reader's protocol and nothing per command: its caller says
 * what to answer to which command and which data packets to send.
 *
 * What the host writes is taken as commands: NUL bytes (the wake-up preamble) are skipped, each
 * 'W' is answered with ACK, a KPOS request (02 51 ...) is answered with the reply set by
 * {@link #onPos}, any other 02 frame goes to {@link #onFrame}, and the rest of a write is one
 * command, answered with its payload and ACK, or NAK when nothing is set for it.
 */
public class SimulatedReader {
	public static final byte ACK = 0x40;
	public static final byte NAK = 0x21;

	/** Carries bytes from the reader to the host. */
	interface Link {
		void deliver(byte[] bytes) throws IOException;

		default void close() throws IOException {
		}
	}

	private static final Map<String, SimulatedReader> byAddress = new ConcurrentHashMap<>();

	private final Map<String, byte[]> replies = new ConcurrentHashMap<>();
	private final Map<Integer, byte[]> posReplies = new ConcurrentHashMap<>();
	private final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	// One long-lived thread writes to the host: a pipe fails once the thread that last wrote to it ends.
	private final ExecutorService writer = Executors.newSingleThreadExecutor();
	private volatile Function<byte[], byte[]> frameResponder;
	private volatile Link link;
	private volatile boolean silent;

	/** Plays the reader at this Bluetooth address whenever the host opens a socket to it. */
	public static SimulatedReader atAddress(String address) {
		SimulatedReader reader = new SimulatedReader();
		byAddress.put(address, reader);
		return reader;
	}

	/** Plays this reader also at another address: the name of a USB device opened by the host. */
	public SimulatedReader alsoAt(String address) {
		byAddress.put(address, this);
		return this;
	}

	static SimulatedReader forAddress(String address) {
		return byAddress.get(address);
	}

	public static void clear() {
		for (SimulatedReader reader : byAddress.values()) {
			reader.writer.shutdownNow();
		}
		byAddress.clear();
	}

	/** Answers the command with the payload and ACK; a null payload gives a lone ACK. */
	public SimulatedReader on(String command, byte[] payload) {
		replies.put(command, payload == null ? new byte[]{ACK} : concat(payload, new byte[]{ACK}));
		return this;
	}

	public SimulatedReader on(String command, String text) {
		return on(command, text == null ? null : text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Answers the command with NAK. */
	public SimulatedReader refuse(String command) {
		replies.put(command, new byte[]{NAK});
		return this;
	}

	/** Answers the KPOS request with this command code by a reply frame with the result code and data. */
	public SimulatedReader onPos(int command, int result, byte[] data) {
		posReplies.put(command, posFrame('S', command, result, data));
		return this;
	}

	/** Answers other 02 frames (firmware download) with what the responder returns (null: nothing). */
	public SimulatedReader onFrame(Function<byte[], byte[]> responder) {
		frameResponder = responder;
		return this;
	}

	/** While silent the reader answers nothing, not even the wake-up. */
	public SimulatedReader setSilent(boolean silent) {
		this.silent = silent;
		return this;
	}

	/** The commands the host wrote, as text, wake-ups left out. */
	public List<String> commands() {
		List<String> list = new ArrayList<>();
		synchronized (received) {
			for (byte[] command : received) {
				list.add(new String(command, StandardCharsets.ISO_8859_1));
			}
		}
		return list;
	}

	/** The commands the host wrote, as bytes, wake-ups left out. */
	public List<byte[]> received() {
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}

	/** Sends bytes to the host, as a data packet or an event arrives on its own. */
	public void send(byte[] bytes) {
		writer.execute(() -> {
			try {
				Link current = link;
				if (current != null) current.deliver(bytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
	}

	/** Takes what the host wrote in one go. */
	synchronized void onWrite(byte[] bytes) {
		pending.write(bytes, 0, bytes.length);
		byte[] buf = pending.toByteArray();
		int i = 0;
		while (i < buf.length) {
			if (buf[i] == 0) {
				i++;
			} else if (buf[i] == 'W' && (i + 1 == buf.length || buf[i + 1] == 'W' || buf[i + 1] == 0x02)) {
				if (!silent) send(new byte[]{ACK});
				i++;
			} else if (buf[i] == 0x02) {
				int size = frameSize(buf, i);
				if (size < 0 || i + size > buf.length) break;
				answerFrame(Arrays.copyOfRange(buf, i, i + size));
				i += size;
			} else {
				answerCommand(Arrays.copyOfRange(buf, i, buf.length));
				i = buf.length;
			}
		}
		pending.reset();
		pending.write(buf, i, buf.length - i);
	}

	private static int frameSize(byte[] buf, int at) {
		if (buf.length < at + 4) return -1;
		if (buf[at + 1] == 0x51) {
			return ((buf[at + 2] & 0xff) << 8) | (buf[at + 3] & 0xff);
		}
		// Download frame: 02, length of command and params (2), command, params, CRC (2).
		return 1 + 2 + (((buf[at + 1] & 0xff) << 8) | (buf[at + 2] & 0xff)) + 2;
	}

	private void answerFrame(byte[] frame) {
		received.add(frame);
		if (silent) return;
		byte[] reply;
		if (frame[1] == 0x51) {
			reply = posReplies.get(((frame[8] & 0xff) << 8) | (frame[9] & 0xff));
		} else {
			Function<byte[], byte[]> responder = frameResponder;
			reply = responder == null ? null : responder.apply(frame);
		}
		if (reply != null) send(reply);
	}

	private void answerCommand(byte[] command) {
		received.add(command);
		if (silent) return;
		byte[] reply = replies.get(new String(command, StandardCharsets.ISO_8859_1));
		send(reply == null ? new byte[]{NAK} : reply);
	}

	/** Sends what the reader says to the host through this link; a transport's side calls {@link #onWrite}. */
	void setLink(Link link) {
		this.link = link;
	}

	/** Plays the reader on the far side of a Robolectric Bluetooth socket. */
	void attach(BluetoothSocket socket) {
		ShadowBluetoothSocket shadow = shadowOf(socket);
		OutputStream toHost = shadow.getInputStreamFeeder();
		setLink(new Link() {
			@Override
			public void deliver(byte[] bytes) throws IOException {
				toHost.write(bytes);
				toHost.flush();
			}

			@Override
			public void close() throws IOException {
				toHost.close();
			}
		});
		InputStream fromHost = shadow.getOutputStreamSink();
		Thread thread = new Thread(() -> {
			byte[] buf = new byte[1024];
			try {
				int n;
				// A pipe takes each write of the host whole, so a read holds whole writes.
				while ((n = fromHost.read(buf)) > 0) {
					onWrite(Arrays.copyOf(buf, n));
				}
			} catch (IOException e) {
				// The host closed the socket.
			}
		}, "SimulatedReader");
		thread.setDaemon(true);
		thread.start();
	}

	/** Ends the link as a reader does when it is switched off: the host's read sees the end. */
	public void hangUp() {
		writer.execute(() -> {
			Link current = link;
			link = null;
			try {
				if (current != null) current.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
	}

	// ---- Framing (PROTOCOL.md §3 and §5) ----

	/**
	 * A data packet: indicator (03, AA), length, data length (one byte on 1D readers, two on 2D
	 * readers and for NFC), type, payload, timestamp, checksum and ACK.
	 */
	public static byte[] dataPacket(int indicator, boolean twoByteLength, int type, byte[] payload, Date time) {
		int lengthSize = twoByteLength ? 2 : 1;
		int dataLength = (twoByteLength ? 2 : 0) + 1 + payload.length + 4;
		int length = 4 + lengthSize + 1 + payload.length + 4;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(indicator);
		out.write(length >> 16);
		out.write(length >> 8);
		out.write(length);
		if (twoByteLength) out.write(dataLength >> 8);
		out.write(dataLength);
		out.write(type);
		out.write(payload, 0, payload.length);
		out.write(timestamp(time), 0, 4);
		out.write(0);
		out.write(ACK);
		return out.toByteArray();
	}

	/** A UHF inventory list (07): data type, then each tag as [length+3][RSSI][frequency 2][tag]. */
	public static byte[] uhfListPacket(int dataType, int rssi, int frequency, byte[]... tags) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(dataType);
		for (byte[] tag : tags) {
			body.write(tag.length + 3);
			body.write(rssi);
			body.write(frequency >> 8);
			body.write(frequency);
			body.write(tag, 0, tag.length);
		}
		int length = 4 + body.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x07);
		out.write(length >> 16);
		out.write(length >> 8);
		out.write(length);
		out.write(body.toByteArray(), 0, body.size());
		out.write(0);
		out.write(ACK);
		return out.toByteArray();
	}

	/** A KPOS frame from the reader: 'S' for a reply, 'E' for an event, with KDCUtils' CRC-16. */
	public static byte[] posFrame(char kind, int command, int code, byte[] data) {
		int dataLength = data == null ? 0 : data.length;
		int length = 14 + dataLength;
		byte[] frame = new byte[length];
		frame[0] = 0x02;
		frame[1] = (byte) kind;
		frame[2] = (byte) (length >> 8);
		frame[3] = (byte) length;
		frame[8] = (byte) (command >> 8);
		frame[9] = (byte) command;
		frame[10] = (byte) (code >> 8);
		frame[11] = (byte) code;
		if (data != null) System.arraycopy(data, 0, frame, 12, dataLength);
		short crc = KDCUtils.CalculateCRC16(frame, length - 2);
		frame[length - 2] = (byte) (crc >> 8);
		frame[length - 1] = (byte) crc;
		return frame;
	}

	/** The reader's 4-byte time: year-2000 (6 bits), month (4), day (5), PM (1), hour (4), minute (6), second (6). */
	public static byte[] timestamp(Date time) {
		Calendar c = Calendar.getInstance();
		c.setTime(time);
		int year = c.get(Calendar.YEAR) - 2000;
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int pm = hour >= 12 ? 1 : 0;
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		return new byte[]{
				(byte) ((year << 2) | (month >> 2)),
				(byte) (((month & 3) << 6) | (day << 1) | pm),
				(byte) (((hour % 12) << 4) | (minute >> 2)),
				(byte) (((minute & 3) << 6) | second)};
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}
}
