/*
 * Pairs a telegram with an index so both can be written to a Parcel. writeToParcel writes the
 * telegram and then the index, and the private Parcel constructor, reached through CREATOR, reads
 * them back in that same order.
 */
package de.privemex.mobile;

import android.os.Parcel;
import android.os.Parcelable;

import de.privemex.mobile.models.PriveMexTelegram;

public class PriveMexPopupTelegram implements android.os.Parcelable {

    private PriveMexTelegram telegram;
    private int index;

    public int getIndex() {
        return index;
    }

    public PriveMexTelegram getTelegram() {
        return telegram;
    }


    public PriveMexPopupTelegram(PriveMexTelegram telegram, int index) {
        super();
        this.telegram = telegram;
        this.index = index;
    }


    /**
     * Must read in the order writeToParcel writes; the telegram class's own class loader is passed
     * so the nested Parcelable can be recreated.
     */
    private PriveMexPopupTelegram(Parcel parcel) {
        telegram = parcel.readParcelable(PriveMexTelegram.class.getClassLoader());
        index = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(telegram, flags);
        dest.writeInt(index);
    }

    /**
     * Parcelable requires this creator to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<PriveMexPopupTelegram> CREATOR = new Parcelable.Creator<PriveMexPopupTelegram>() {
        @Override
        public PriveMexPopupTelegram createFromParcel(Parcel in) {
            return new PriveMexPopupTelegram(in);
        }

        @Override
        public PriveMexPopupTelegram[] newArray(int size) {
            return new PriveMexPopupTelegram[size];
        }
    };
}
