/*
 * Turns a device card-data response into a fixed 127-byte record and keeps the VAN code taken from
 * its first 4 bytes. ParseData reads the input sequentially: device ID, two copied and two skipped
 * bytes, device time and encrypted data, placed after the SECU and K500 constants. Both fields
 * cross process boundaries in a Bundle under fixed keys, which readFromParcel must match.
 */
package pelvatia.kdc.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

class KPOSCardDataEncSpec2 implements Parcelable {
	private static final byte[] SECU = {0x53, 0x45, 0x43, 0x55};
	private static final byte[] K500 = {0x4b, 0x35, 0x30, 0x30};
	private String _vanCode = null;
	private byte[] _cardData = null;

	KPOSCardDataEncSpec2() {
		_vanCode = null;
		_cardData = null;
	}

	KPOSCardDataEncSpec2(Parcel in) {
		readFromParcel(in);
	}

	boolean ParseData(byte[] buffer) {
		boolean bRet = false;
		byte[] vanCodeBytes = new byte[4];

		try {
			if (buffer == null)
				return false;

			int bufferIndex = 0;
			int cardDataIndex = 0;

			// The record is pre-filled with spaces: 100 of its 127 bytes are written, so the last
			// 27 stay 0x20.
			_cardData = new byte[127];
			Arrays.fill(_cardData, (byte) 0x20);

			// VAN code (4 bytes)
			System.arraycopy(buffer, bufferIndex, vanCodeBytes, 0, 4);
			bufferIndex += 4;
			// Decoded with the platform default charset.
			_vanCode = new String(vanCodeBytes);

			// "SECU" (4 bytes)
			System.arraycopy(SECU, 0, _cardData, cardDataIndex, 4);
			cardDataIndex += 4;

			// "K500" (4 bytes)
			System.arraycopy(K500, 0, _cardData, cardDataIndex, 4);
			cardDataIndex += 4;

			// Device ID (4 bytes)
			System.arraycopy(buffer, bufferIndex, _cardData, cardDataIndex, 4);
			bufferIndex += 4;
			cardDataIndex += 4;

			// 2 bytes copied, then 2 bytes skipped in both buffers
			System.arraycopy(buffer, bufferIndex, _cardData, cardDataIndex, 2);
			bufferIndex += 2;
			cardDataIndex += 2;
			// Input bytes 10 and 11 are never read, and record bytes 14 and 15 keep their space
			// fill.
			bufferIndex += 2;
			cardDataIndex += 2;

			// Device Time (20 bytes)
			System.arraycopy(buffer, bufferIndex, _cardData, cardDataIndex, 20);
			bufferIndex += 20;
			cardDataIndex += 20;

			// Encrypted Card Data (64 bytes)
			System.arraycopy(buffer, bufferIndex, _cardData, cardDataIndex, 64);
			bufferIndex += 64;
			cardDataIndex += 64;

			bRet = true;			
			
			buffer = null;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return bRet;
	}

	String GetVANCode() {
		return _vanCode;
	}
	
	byte[] GetCardDataBytes() {
		return _cardData;
	}

	/**
	 * The array is zeroed in place and stays referenced, so GetCardDataBytes then returns zeros
	 * rather than null.
	 */
	void RemoveData() {
		if (_cardData != null) {
			Arrays.fill(_cardData, (byte) 0x00);
		}		
	}	

	/************** parcellable (inheritance from parcelable class) ***********/
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public Object createFromParcel(Parcel in) {
			return new KPOSCardDataEncSpec2(in);
		}

		@Override
		public Object[] newArray(int size) {
			return new KPOSCardDataEncSpec2[size];
		}
	};

	/**
	 * The same two keys must be read back by readFromParcel.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Bundle bundle = new Bundle();
		bundle.putString("_vanCode", _vanCode);
		bundle.putByteArray("_cardData", _cardData);

		dest.writeBundle(bundle);
	}

	private void readFromParcel(Parcel in) {
		Bundle bundle = in.readBundle(this.getClass().getClassLoader());

		_vanCode = bundle.getString("_vanCode");
		_cardData = bundle.getByteArray("_cardData");
	}
}
