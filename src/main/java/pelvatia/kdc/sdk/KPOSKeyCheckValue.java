/*
 * Holds one key slot's number, VAN code and key check value, and carries them across Android
 * components as a Parcelable. It does this through a Bundle keyed with the field names, and the
 * Parcel constructor reads back exactly the keys that writeToParcel writes.
 */
package pelvatia.kdc.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Key check value of one key slot, as returned by GetKICCKCVs_POS.
 */
public class KPOSKeyCheckValue implements Parcelable {

    private short _slotNo;
    private byte[] _vanCode;
    private byte[] _kcv;

    /**
     * No length checks here: the 4-byte and 3-byte sizes in the getter comments depend on the
     * caller.
     */
    KPOSKeyCheckValue(short slotNo, byte[] vanCode, byte[] kcv) {
        _slotNo = slotNo;
        _vanCode = vanCode;
        _kcv = kcv;
    }

    /** @return key slot number */
    public short GetSlotNo() {
        return _slotNo;
    }

    /** @return VAN code (4 bytes) */
    public byte[] GetVANCode() {
        return _vanCode;
    }

    /** @return key check value (3 bytes) */
    public byte[] GetKCV() {
        return _kcv;
    }

    protected KPOSKeyCheckValue(Parcel in) {
        Bundle bndl = in.readBundle(getClass().getClassLoader());
        // Missing keys give slot 0 and null arrays.
        _slotNo = bndl.getShort("_slotNo");
        _vanCode = bndl.getByteArray("_vanCode");
        _kcv = bndl.getByteArray("_kcv");
    }

    public static final Parcelable.Creator<KPOSKeyCheckValue> CREATOR = new Parcelable.Creator<KPOSKeyCheckValue>() {
        @Override
        public KPOSKeyCheckValue createFromParcel(Parcel parcel) {
            return new KPOSKeyCheckValue(parcel);
        }

        @Override
        public KPOSKeyCheckValue[] newArray(int size) {
            return new KPOSKeyCheckValue[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Bundle bndl = new Bundle();
        bndl.putShort("_slotNo", _slotNo);
        bndl.putByteArray("_vanCode", _vanCode);
        bndl.putByteArray("_kcv", _kcv);
        parcel.writeBundle(bndl);
    }
}
