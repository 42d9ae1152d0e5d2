/*
 * Runs one reader session from start to end: it registers the listeners, connects, prints what the
 * reader is, triggers one scan, waits for reads and then lets the reader go. Two latches link the
 * reader's callback threads to the calling thread. One opens when the connected state arrives, and
 * the other counts down once for each barcode, MSR or NFC read, whichever kind it is.
 */
package pelvatia.kdc.example;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import pelvatia.kdc.sdk.KDCConstants;
import pelvatia.kdc.sdk.KDCReader;

/**
 * An app's use of the library: connect to the bonded reader, show what it is, trigger a scan and
 * print the barcode, MSR and NFC reads that arrive, then let the reader go.
 */
public final class ReaderExample {
	private ReaderExample() {
	}

	/** Prints reads until this many have arrived or ten seconds have passed; returns how many arrived. */
	public static long run(int reads) throws InterruptedException {
		// Opened only by the CONNECTED state, so a connect that fails or never answers leaves the
		// five-second wait below to time out.
		CountDownLatch connected = new CountDownLatch(1);
		CountDownLatch arrived = new CountDownLatch(reads);

		KDCReader reader = new KDCReader();
		// The listeners are set before Connect, so a CONNECTED callback that comes quickly is not
		// missed.
		reader.SetKDCConnectionListener((device, state) -> {
			// Connected and set up; data is delivered from then on.
			if (state == KDCConstants.CONNECTION_STATE_CONNECTED) connected.countDown();
		});
		reader.SetBarcodeDataReceivedListener(data -> {
			System.out.println("Barcode (" + data.GetBarcodeSymbology() + "): " + data.GetBarcodeData());
			arrived.countDown();
		});
		reader.SetMSRDataReceivedListener(data -> {
			System.out.println("MSR: " + data.GetMSRData());
			arrived.countDown();
		});
		reader.SetNFCDataReceivedListener(data -> {
			System.out.println("NFC (" + data.GetNFCTagType() + "): UID " + data.GetNFCUID());
			arrived.countDown();
		});

		// Connect() tries each bonded reader (named KDC… or SKX…) until one answers.
		if (!reader.Connect() || !connected.await(5, TimeUnit.SECONDS)) {
			System.out.println("No reader connected");
			// The reader is disposed on this path too, so a failed attempt leaves nothing open.
			reader.Dispose();
			return 0;
		}
		System.out.println("Connected to " + reader.GetBluetoothDevice().getName());
		System.out.println("Model: " + reader.GetKDCModelName());
		System.out.println("Serial number: " + reader.GetKDCSerialNumber());
		System.out.println("Firmware: " + reader.GetKDCFirmwareVersion());

		reader.SoftwareTrigger();
		// The result of the timed wait is ignored, and the count that remains tells how many reads
		// arrived.
		arrived.await(10, TimeUnit.SECONDS);

		// Disconnect comes before Dispose, so the link is closed while the reader is still usable.
		reader.Disconnect();
		reader.Dispose();
		System.out.println("Disconnected");
		// For example, run(4) with three reads before the timeout leaves a count of 1 and returns
		// 3.
		return reads - arrived.getCount();
	}
}
