/*
 * Callbacks for a record transfer: a start, one progress call per record, then completion or a
 * failure with the count so far.
 */
package pelvatia.kdc.sdk;

public interface KDCProgressListener {
	void onStarted();

	/**
	 * index is zero-based: the record just received out of total.
	 */
	void onProgress(int total, int index);

	void onCompleted();

	/**
	 * count is the number of records received before the stop.
	 */
	void onFailed(int count);
}
