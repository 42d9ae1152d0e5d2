/*
 * Carries the result of one barcode scan, adding a bounds object and a match flag to the base
 * data, and moves it across Android parcels by storing the extra fields in a Bundle alongside the
 * base fields.
 */
package pelvatia.kdc.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**KDC Data for Barcode.<br>Holds data received from Barcode Scanning.<br>Can be parcelled.*/
public class KDCSWData extends KDCData
{


    /**
     * Android uses CREATOR to rebuild instances; createFromParcel routes through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<KDCSWData> CREATOR = new Parcelable.Creator<KDCSWData>()
    {
        public KDCSWData createFromParcel(Parcel in)
        {
            return new KDCSWData(in);
        }

        public KDCSWData[] newArray(int size)
        {
            return new KDCSWData[size];
        }
    };
    KDCDataBounds bounds;
    boolean isBarcodeMatching = true;
    /**Gets this data's Bounds*/
    public KDCDataBounds GetBounds(){return bounds;}
    /**Checks if the scanned barcode matches what was set*/
    public boolean IsBarcodeMatching()
    {
        return isBarcodeMatching;
    }

    KDCSWData()
    {

    }

    KDCSWData(Parcel in)
    {
        super(in);
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in)
    {
        Bundle bundle = in.readBundle(getClass().getClassLoader());
        // These keys must match the ones written in writeToParcel; a missing "_isBarcodeMatching"
        // key reads back as false, not the field's default of true.
        bounds = bundle.getParcelable("_bounds");
        isBarcodeMatching = bundle.getBoolean("_isBarcodeMatching");
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        Bundle bundle = super.toBundle();
        bundle.putParcelable("_bounds",bounds);
        bundle.putBoolean("_isBarcodeMatching",isBarcodeMatching);
        dest.writeBundle(bundle);
    }

}
