/*
 * Rebuilds a Feature from a Parcel in the SafeParcel layout for the Parcelable machinery.
 * createFromParcel walks the tagged fields up to the end offset given by the object header, taking
 * field 1 as a string, 2 as an int and 3 as a long, and skips any other id. Absent fields keep
 * their defaults of null, 0 and -1.
 */
package app.support;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

// Feature Creator class; implements Parcelable.Creator interface
public final class FeatureCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        long featureIdentifier = -1L;
        String featureName = null;
        int featureVersion = 0;
        int parcelSize = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < parcelSize) {
            int parcelHeader = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(parcelHeader)) {
                case 1:
                    featureName = SafeParcelReader.createString(parcel, parcelHeader);
                    break;
                case 2:
                    featureVersion = SafeParcelReader.readInt(parcel, parcelHeader);
                    break;
                case 3:
                    featureIdentifier = SafeParcelReader.readLong(parcel, parcelHeader);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, parcelHeader);
                    break;
            }
        }

        // Checks that reading stopped exactly at the object's end before the Feature is built.
        SafeParcelReader.ensureAtEnd(parcel, parcelSize);
        return new Feature(featureName, featureVersion, featureIdentifier);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Feature[size];
    }
}
