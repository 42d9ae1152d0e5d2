/*
 * Drives the reader's software-decoder entry points under Robolectric while activation cannot
 * succeed. Each test starts from a fresh KDCReader given the application context, with the secure
 * ANDROID_ID setting preset so that device ids can be compared exactly. The tests check activation
 * result codes, what gets written to shared preferences, that the decoder device can be neither
 * listed nor connected, and that decoder calls return false or null without a decoder connection.
 */
package pelvatia.kdc.sdk;

import android.content.Context;
import android.provider.Settings;

import com.honeywell.barcode.HSMDecodeResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** The software decoder as an app reaches it, while its licence refuses (the stand-in never activates). */
@RunWith(RobolectricTestRunner.class)
public class SoftwareDecoderTest {
	private static final String ANDROID_ID = "9774d56d682e549c";

	private Context context;
	private KDCReader reader;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Robolectric's secure settings hold this value, so both the activation result and
		// GetSoftwareDecoderDeviceId report it.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		reader = new KDCReader();
		reader.SetContext(context);
	}

	@Test
	public void activationIsRefused() {
		// The activation service's host does not resolve, so the online path ends in a network problem.
		KDCSWDecoderActivationResult result = reader.ActivateSoftwareDecoder(context, "CODE-1");
		assertEquals(62773, result.GetResultCode());
		assertEquals("Network problem.", result.GetResultMessage());
		assertEquals(ANDROID_ID, result.GetDeviceId());
		// The code is kept under PELVATIA_CODE in the activation preferences even though
		// activation failed.
		assertEquals("CODE-1", context.getSharedPreferences("sw_decoder_activation_pref", Context.MODE_PRIVATE).getString("PELVATIA_CODE", null));

		// A null context gives a different result code and an empty device id rather than an
		// exception.
		result = reader.ActivateSoftwareDecoder(null, "CODE-1");
		assertEquals(62720, result.GetResultCode());
		assertEquals("", result.GetDeviceId());
	}

	@Test
	public void notActivated() {
		assertFalse(reader.IsSoftwareDecoderActivated(context));
	}

	@Test
	public void deviceIdIsAndroidId() {
		assertEquals(ANDROID_ID, reader.GetSoftwareDecoderDeviceId(context));
		// A null context yields null here, not an empty string as in the activation result.
		assertNull(reader.GetSoftwareDecoderDeviceId(null));
	}

	@Test
	public void activationPeriodIsStored() {
		reader.SetSoftwareDecoderActivationPeriod(context, 30);
		// The -1 default proves the value was actually written and not just missing.
		assertEquals(30, context.getSharedPreferences("sw_decoder_activation_pref", Context.MODE_PRIVATE).getInt("PERIOD", -1));
		// A negative period is stored as 0.
		reader.SetSoftwareDecoderActivationPeriod(context, -5);
		assertEquals(0, context.getSharedPreferences("sw_decoder_activation_pref", Context.MODE_PRIVATE).getInt("PERIOD", -1));
	}

	@Test
	public void connectingTheSoftwareDecoderIsRefused() {
		// The typed listing still yields a software-decoder entry, while the untyped listing
		// tested below is empty.
		KDCDevice<SoftwareDevice> device = reader.GetAvailableDeviceListEx("SoftwareDecoder", SoftwareDevice.class).get(0);
		List<Integer> errors = new ArrayList<>();
		reader.SetKDCErrorListener((dev, code) -> errors.add(code));
		assertFalse(reader.ConnectEx(device));
		// The failed connect reports exactly one error code through the listener.
		assertEquals(List.of(62770), errors);
		assertFalse(reader.IsConnected());
		assertFalse(reader.InitSoftwareDecoderCameraConnection());
	}

	@Test
	public void noSoftwareDecoderListedWhileNotActivated() {
		assertTrue(reader.GetAvailableDeviceListEx("SoftwareDecoder").isEmpty());
	}

	@Test
	public void decoderCallsFailWithoutDecoderConnection() {
		assertFalse(reader.SetSoftwareDecoderSetting(new KDCSWDecoderSetting()));
		assertNull(reader.GetSoftwareDecoderSetting());
		assertFalse(reader.SetSoftwareDecoderFullMatching("123"));
		assertFalse(reader.SetSoftwareDecoderPartialMatching("123", 0));
		assertFalse(reader.EnableSoftwareDecoderSendAll(true));
		// A bare HSMDecodeResult parses to null when no decoder is connected.
		assertNull(reader.ParseHSMDecodeResult(new HSMDecodeResult()));
		assertNull(reader.GetSoftwareDecoderLastProcessedImage());
		assertNull(reader.GetSoftwareDecoderLastDecodedImage());
		assertNull(reader.GetSoftwareDecoderLastBarcodeImage(null));
		assertFalse(reader.InitSoftwareDecoderCameraConnection());
		assertFalse(reader.ReleaseSoftwareDecoderCameraConnection());
	}
}
