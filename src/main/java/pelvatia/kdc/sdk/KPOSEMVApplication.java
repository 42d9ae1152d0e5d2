package pelvatia.kdc.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The EMV application in a EMV card.
 * <p/>
 * A EMV application in a EMV card has information like application name, priority, and index.
 * When multiple applications, which have same application ID, is readable, a EMV terminal should select one of candidate application for EMV transaction.
 * In this case EMV terminal uses application priority to determine the EMV application for EMV transaction.
 *
 */
public class KPOSEMVApplication implements Parcelable {

    //region declarations
    short _index;
    short _priority;
    byte[] _name;
    //endregion

    //region constructor
    public KPOSEMVApplication() {
    }

    /**
     * Stores the caller's array reference as is; later changes to that array show through GetName.
     */
    public KPOSEMVApplication(short index, short priority, byte[] name) {
        _index = index;
        _priority = priority;
        _name = name;
    }
    //endregion

    //region setters
    /**
     * Sets the application order index.
     *
     * @param index index
     */
    void SetIndex(short index) {
        this._index = index;
    }

    /**
     * Sets the application priority.
     *
     * @param priority priority
     */
    void SetPriority(short priority) {
        this._priority = priority;
    }

    /**
     * Sets the name of the application.
     *
     * @param name name
     */
    void SetName(byte[] name) {
        this._name = name;
    }
    //endregion

    //region getters
    /**
     * Gets the application order index.
     *
     * @return application index
     */
    public short GetIndex() {
        return this._index;
    }

    /**
     * Gets the application priority.
     *
     * @return application priority
     */
    public short GetPriority() {
        return this._priority;
    }

    /**
     * Gets the name of the application.
     *
     * @return application name
     */
    public String GetName() {
        // Decodes with the platform default charset. Throws NullPointerException if no name has
        // been set or unparceled.
        return new String(_name);
    }
    //endregion

    //region Parcelable related implementation
    protected KPOSEMVApplication(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Required by Parcelable for Android to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Creator() {
        @Override
        public KPOSEMVApplication createFromParcel(Parcel parcel) {
            return new KPOSEMVApplication(parcel);
        }

        @Override
        public KPOSEMVApplication[] newArray(int size) {
            return new KPOSEMVApplication[size];
        }
    };

    private void readFromParcel(Parcel in) {
        // The bundle is read with this class's loader.
        Bundle bndl = in.readBundle(getClass().getClassLoader());
        // The keys must match those used in writeToParcel. A missing short reads as 0 and a
        // missing array reads as null.
        this._index = bndl.getShort("_index");
        this._priority = bndl.getShort("_priority");
        this._name = bndl.getByteArray("_name");
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // All fields go into one Bundle; the flags argument is not used.
        Bundle bndl = new Bundle();
        bndl.putShort("_index", this._index);
        bndl.putShort("_priority", this._priority);
        bndl.putByteArray("_name", this._name);
        parcel.writeBundle(bndl);
    }
    //endregion
}
