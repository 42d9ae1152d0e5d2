/*
 * Callbacks reporting download progress, sent versus total bytes, completion or an error code.
 */
package pelvatia.kdc.sdk;

public interface KDCDownloadListener {
	
	void onPrepare();

	void onStart();

	void onStatus(int sentSize, int streamSize);

	void onFinish();
	
	void onError(int code);
}
