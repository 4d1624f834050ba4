package app.support;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;

// Feature Creator class; implements Parcelable.Creator interface
public final class FeatureCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Defaults stay in place for any field missing from the parcel: identifier -1, version 0,
        // name null.
        long featureIdentifier = -1L;
        String featureName = null;
        int featureVersion = 0;
        int parcelSize = w1.a_2.I(parcel);
        // Reads tagged fields up to the end position; field 1 is the name, 2 the version and 3 the
        // identifier.
        while (parcel.dataPosition() < parcelSize) {
            int parcelHeader = w1.a_2.A(parcel);
            switch (w1.a_2.u(parcelHeader)) {
                case 1:
                    featureName = w1.a_2.o(parcel, parcelHeader);
                    break;
                case 2:
                    featureVersion = w1.a_2.C(parcel, parcelHeader);
                    break;
                case 3:
                    featureIdentifier = w1.a_2.F(parcel, parcelHeader);
                    break;
                default:
                    // Unknown field ids are skipped, so newer writers stay readable.
                    w1.a_2.H(parcel, parcelHeader);
                    break;
            }
        }

        // Checks that reading stopped exactly at the parcel end.
        w1.a_2.t(parcel, parcelSize);
        return new Feature(featureName, featureVersion, featureIdentifier);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Feature[size];
    }
}
