/*
 * Records timestamps for one wake-up test: start() marks the beginning, and each add call appends
 * the current time to the try list or the ack list. The getters return the live lists, so callers
 * see later additions and can modify them. Nothing here is synchronized.
 */
package pelvatia.kdc.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of KDCReader.doWakeupTest: when the test started, when each wake-up ('W') was written
 * and when each acknowledgement arrived, all in System.currentTimeMillis() time.
 */
public class WakeResult {

	private long startTimestamp;
	private final List<Long> tryTimestamps = new ArrayList<>();
	private final List<Long> ackTimestamps = new ArrayList<>();

	void start() {
		startTimestamp = System.currentTimeMillis();
	}

	void addTryTimestamp() {
		tryTimestamps.add(System.currentTimeMillis());
	}

	void addAckTimestamp() {
		ackTimestamps.add(System.currentTimeMillis());
	}

	/**
	 * @return 0 if the test did not run
	 */
	public long GetStartTimestamp() {
		return startTimestamp;
	}

	public List<Long> GetTryTimestamps() {
		return tryTimestamps;
	}

	/**
	 * @return empty if the reader never woke up
	 */
	public List<Long> GetAckTimestamps() {
		return ackTimestamps;
	}
}
