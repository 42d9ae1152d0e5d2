/*
 * Holds raw EMV TLV bytes together with a separately supplied length, and passes both between
 * Android components as a Parcelable. writeToParcel stores the two fields in a Bundle under the
 * keys "_tlvs" and "_length". The Parcel constructor, reached through CREATOR, reads the same keys
 * back, so renaming a key on one side only breaks the round trip.
 */
package pelvatia.kdc.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * EMV TLV data as received in a KPOS event, or as sent with ReplyEMVTransaction_POS.
 */
public class KPOSEMVTagList implements Parcelable {

    private byte[] _tlvs;
    /**
     * Not checked against _tlvs.length. The constructor accepts any value, including a negative
     * one or one past the end of the array.
     */
    private short _length;

    /**
     * @param tlvs   the TLV bytes
     * @param length the number of TLV bytes to use from tlvs
     */
    public KPOSEMVTagList(byte[] tlvs, short length) {
        _tlvs = tlvs;
        _length = length;
    }

    /**
     * Gets the total length of the TLVs.
     *
     * @return TLV length in bytes
     */
    public short GetLength() {
        return _length;
    }

    /**
     * Gets the TLV bytes.
     *
     * @return TLV bytes
     */
    public byte[] GetTLVs() {
        // Returns the stored array itself, not a copy, so changes made by a caller show through.
        return _tlvs;
    }

    protected KPOSEMVTagList(Parcel in) {
        Bundle bndl = in.readBundle(getClass().getClassLoader());
        _tlvs = bndl.getByteArray("_tlvs");
        _length = bndl.getShort("_length");
    }

    public static final Parcelable.Creator<KPOSEMVTagList> CREATOR = new Parcelable.Creator<KPOSEMVTagList>() {
        @Override
        public KPOSEMVTagList createFromParcel(Parcel parcel) {
            return new KPOSEMVTagList(parcel);
        }

        @Override
        public KPOSEMVTagList[] newArray(int size) {
            return new KPOSEMVTagList[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Bundle bndl = new Bundle();
        bndl.putByteArray("_tlvs", _tlvs);
        bndl.putShort("_length", _length);
        parcel.writeBundle(bndl);
    }
}
