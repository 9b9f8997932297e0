/*
 * Carries download progress, as a total and a current count, across process boundaries by
 * parcelling the two ints in a fixed order.
 */
package mivoro.onsight;

import android.os.Parcel;
import android.os.Parcelable;

public final class ImageDownloadUpdate implements Parcelable {


    public static final Creator<ImageDownloadUpdate> CREATOR = new Creator<ImageDownloadUpdate>() {

        @Override
        public ImageDownloadUpdate[] newArray(int size) {
            return new ImageDownloadUpdate[size];
        }

        @Override
        public ImageDownloadUpdate createFromParcel(Parcel source) {
            return new ImageDownloadUpdate(source);
        }

    };

    private int length;
    private int current;
    public boolean diskSpaceAvailable = true;

    public ImageDownloadUpdate(){}

    /**
     * length is the total number of items, and current is the 1-based item being processed.
     */
    public ImageDownloadUpdate(int length, int current) {
        this.length = length;
        this.current = current;
    }

    /**
     * Reads length and then current, matching writeToParcel; diskSpaceAvailable is not parcelled
     * and resets to true.
     */
    private ImageDownloadUpdate(Parcel parcel) {
        length = parcel.readInt();
        current = parcel.readInt();
    }

    public int Length(){
        return length;
    }

    public int Current(){
        return current;
    }

    /**
     * Rounds the float ratio: current 3 and length 8 give 37.5, which rounds to 38.
     */
    public int Percent() {
        return Math.round((current * 100.0f) / length);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(length);
        dest.writeInt(current);
    }

    public void readFromParcel(Parcel parcel) {
        length = parcel.readInt();
        current = parcel.readInt();
    }
}
