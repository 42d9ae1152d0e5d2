/*
 * Contract for pushing a byte stream to a device through a connection agent, reporting to a
 * download listener.
 */
package pelvatia.kdc.sdk;

interface KDCDownloader {

	void setConnectionAgent(KDCConnectionAgent connectionAgent);

	void setDownloadListener(KDCDownloadListener firmwareListener);
	
	void downloadToDevice(byte[] stream);
	
	void dispose();	
}
