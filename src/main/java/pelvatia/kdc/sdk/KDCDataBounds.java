/*
 * Holds the four corner points of a region and the size of the image they were measured in, and
 * lets that data cross process boundaries as a Parcelable. writeToParcel packs all six values into
 * one Bundle under fixed string keys. The Parcel constructor, reached through CREATOR, reads that
 * Bundle back with the same keys, so a key renamed on one side must be renamed on the other.
 */
package pelvatia.kdc.sdk;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class KDCDataBounds implements Parcelable {

    private Point topLeft;
    private Point topRight;
    private Point bottomLeft;
    private Point bottomRight;
    private int imgWidth;
    private int imgHeight;

    /**
     * Keeps references to the given Points as they are, with no checks; a null corner is stored
     * and written to the Bundle as null.
     */
    public KDCDataBounds(Point _topLeft, Point _topRight, Point _bottomLeft, Point _bottomRight, int _imgWidth, int _imgHeight) {
        this.topLeft = _topLeft;
        this.topRight = _topRight;
        this.bottomRight = _bottomRight;
        this.bottomLeft = _bottomLeft;
        this.imgWidth = _imgWidth;
        this.imgHeight = _imgHeight;
    }

    KDCDataBounds(Parcel _in){

        readFromParcel(_in);
    }

    public Point GetTopLeft() { return this.topLeft; }
    public Point GetTopRight() { return this.topRight; }
    public Point GetBottomLeft() {return this.bottomLeft; }
    public Point GetBottomRight() {return this.bottomRight; }
    public int GetOriginalImageWidth() {return this.imgWidth; }
    public int GetOriginalImageHeight() {return this.imgHeight; }

    private void readFromParcel(Parcel _in){
        // Uses this class's loader so the Point parcelables inside the Bundle can be rebuilt; this
        // must be the one Bundle that writeToParcel writes.
        Bundle b = _in.readBundle(this.getClass().getClassLoader());

        topLeft = b.getParcelable("_topLeft");
        topRight = b.getParcelable("_topRight");
        bottomLeft = b.getParcelable("_bottomLeft");
        bottomRight = b.getParcelable("_bottomRight");
        // If a width or height key is absent from the Bundle, getInt returns 0.
        imgWidth = b.getInt("_imgWidth");
        imgHeight = b.getInt("_imgHeight");
    }

    public static final Parcelable.Creator<KDCDataBounds> CREATOR = new Creator<KDCDataBounds>() {

        @Override
        public KDCDataBounds createFromParcel(Parcel source) {
            return new KDCDataBounds(source);
        }

        @Override
        public KDCDataBounds[] newArray(int size) {
            return new KDCDataBounds[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because only Points and ints are written, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle b = new Bundle();
        b.putParcelable("_topLeft",this.topLeft);
        b.putParcelable("_topRight",this.topRight);
        b.putParcelable("_bottomLeft",this.bottomLeft);
        b.putParcelable("_bottomRight",this.bottomRight);
        b.putInt("_imgWidth",this.imgWidth);
        b.putInt("_imgHeight",this.imgHeight);
        dest.writeBundle(b);
    }
}
