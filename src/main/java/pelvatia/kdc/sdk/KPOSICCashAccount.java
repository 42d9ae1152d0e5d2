/*
 * Pairs an account index with that account's raw information bytes and carries both across Android
 * components as a Parcelable, through a Bundle keyed with the field names.
 */
package pelvatia.kdc.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One account of an IC cash card.
 */
public class KPOSICCashAccount implements Parcelable {

    private short _accountIndex;
    private byte[] _accountInfo;

    /**
     * Package-private, so only code in the SDK package creates accounts. Apps receive them
     * ready-made or by unparceling.
     */
    KPOSICCashAccount(short accountIndex, byte[] accountInfo) {
        _accountIndex = accountIndex;
        _accountInfo = accountInfo;
    }

    /** @return account index */
    public short GetAccountIndex() {
        return _accountIndex;
    }

    /** @return account information; null if the reader sent none */
    public byte[] GetAccountInfo() {
        return _accountInfo;
    }

    /**
     * A Bundle without these keys gives 0 for the index and null for the info.
     */
    protected KPOSICCashAccount(Parcel in) {
        Bundle bndl = in.readBundle(getClass().getClassLoader());
        _accountIndex = bndl.getShort("_accountIndex");
        _accountInfo = bndl.getByteArray("_accountInfo");
    }

    public static final Parcelable.Creator<KPOSICCashAccount> CREATOR = new Parcelable.Creator<KPOSICCashAccount>() {
        @Override
        public KPOSICCashAccount createFromParcel(Parcel parcel) {
            return new KPOSICCashAccount(parcel);
        }

        @Override
        public KPOSICCashAccount[] newArray(int size) {
            return new KPOSICCashAccount[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Bundle bndl = new Bundle();
        bndl.putShort("_accountIndex", _accountIndex);
        bndl.putByteArray("_accountInfo", _accountInfo);
        parcel.writeBundle(bndl);
    }
}
