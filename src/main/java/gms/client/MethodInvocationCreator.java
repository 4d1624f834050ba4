/*
 * Rebuilds a MethodInvocation from a Parcel. It reads an object header that gives the end
 * position, then reads field headers until that position, picking each value by field id. Ids 1 to
 * 9 go, in order, to the nine constructor arguments. Any other id is skipped, and absent fields
 * keep their defaults.
 */
package gms.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.MethodInvocation;

import w1.ParcelReader;

public final class MethodInvocationCreator implements Parcelable.Creator {
    /**
     * {@inheritDoc}
     */
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Marks where this object's data ends, so the loop stops there even if more data follows
        // in the parcel.
        int end = ParcelReader.validateObjectHeader(parcel);
        int i = 0;
        int two = 0;
        int three = 0;
        long five = 0;
        long six = 0;
        String seven = null;
        String eight = null;
        int nine = 0;
        // Field 9 defaults to -1 rather than 0 when it is absent. All other ints and longs default
        // to 0, and the strings to null.
        int ten = -1;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    i = ParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    two = ParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    three = ParcelReader.readInt(parcel, header);
                    break;
                case 4:
                    // The local names do not match the ids: field 4 lands in five, field 5 in six,
                    // and so on, but the constructor order still matches the ids.
                    five = ParcelReader.readLong(parcel, header);
                    break;
                case 5:
                    six = ParcelReader.readLong(parcel, header);
                    break;
                case 6:
                    seven = ParcelReader.createString(parcel, header);
                    break;
                case 7:
                    eight = ParcelReader.createString(parcel, header);
                    break;
                case 8:
                    nine = ParcelReader.readInt(parcel, header);
                    break;
                case 9:
                    ten = ParcelReader.readInt(parcel, header);
                    break;
                default:
                    // Unknown ids are skipped, so data from a sender with extra fields still
                    // decodes.
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Checks that reading stopped exactly at the end position taken from the header.
        ParcelReader.ensureAtEnd(parcel, end);
        return new MethodInvocation(i, two, three, five, six, seven, eight, nine, ten);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Object[] newArray(int i) {
        return new MethodInvocation[i];
    }
}
