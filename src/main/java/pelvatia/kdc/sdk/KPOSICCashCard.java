/*
 * Bundles five raw byte fields of an IC cash card and moves them between Android components as a
 * Parcelable. writeToParcel puts each field in a Bundle under its field name, and the Parcel
 * constructor reads the same five keys back. Any field added must be written and read in both
 * places.
 */
package pelvatia.kdc.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * IC cash card data read by the KPOS reader.
 */
public class KPOSICCashCard implements Parcelable {

    private byte[] _issuerCode;
    private byte[] _track3Data;
    private byte[] _cardSerialNumber;
    private byte[] _bypassPIN;
    private byte[] _encryptedData;

    /**
     * Array lengths are not checked, so the byte counts in the getter comments hold only if the
     * caller passes arrays of those sizes. Null arguments stay null.
     */
    KPOSICCashCard(byte[] issuerCode, byte[] track3Data, byte[] cardSerialNumber, byte[] bypassPIN, byte[] encryptedData) {
        _issuerCode = issuerCode;
        _track3Data = track3Data;
        _cardSerialNumber = cardSerialNumber;
        _bypassPIN = bypassPIN;
        _encryptedData = encryptedData;
    }

    /** @return issuer code (3 bytes) */
    public byte[] GetIssuerCode() {
        // Every getter returns the stored array itself, not a copy.
        return _issuerCode;
    }

    /** @return track 3 data (30 bytes) */
    public byte[] GetTrack3Data() {
        return _track3Data;
    }

    /** @return card serial number (16 bytes) */
    public byte[] GetCardSerialNumber() {
        return _cardSerialNumber;
    }

    /** @return bypass PIN (2 bytes) */
    public byte[] GetBypassPIN() {
        return _bypassPIN;
    }

    /** @return encrypted data (132 bytes) */
    public byte[] GetEncryptedData() {
        return _encryptedData;
    }

    /**
     * A key missing from the Bundle leaves its field null.
     */
    protected KPOSICCashCard(Parcel in) {
        Bundle bndl = in.readBundle(getClass().getClassLoader());
        _issuerCode = bndl.getByteArray("_issuerCode");
        _track3Data = bndl.getByteArray("_track3Data");
        _cardSerialNumber = bndl.getByteArray("_cardSerialNumber");
        _bypassPIN = bndl.getByteArray("_bypassPIN");
        _encryptedData = bndl.getByteArray("_encryptedData");
    }

    public static final Parcelable.Creator<KPOSICCashCard> CREATOR = new Parcelable.Creator<KPOSICCashCard>() {
        @Override
        public KPOSICCashCard createFromParcel(Parcel parcel) {
            return new KPOSICCashCard(parcel);
        }

        @Override
        public KPOSICCashCard[] newArray(int size) {
            return new KPOSICCashCard[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Bundle bndl = new Bundle();
        bndl.putByteArray("_issuerCode", _issuerCode);
        bndl.putByteArray("_track3Data", _track3Data);
        bndl.putByteArray("_cardSerialNumber", _cardSerialNumber);
        bndl.putByteArray("_bypassPIN", _bypassPIN);
        bndl.putByteArray("_encryptedData", _encryptedData);
        parcel.writeBundle(bndl);
    }
}
