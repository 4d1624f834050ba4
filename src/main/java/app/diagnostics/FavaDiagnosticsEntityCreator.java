/*
 * Rebuilds a FavaDiagnosticsEntity from a safe-parcel encoded Parcel and allocates typed arrays of
 * it for the Parcelable machinery. createFromParcel reads the object header to learn where the
 * object ends, then reads tagged fields until that point, keeping ids 1 to 3 and skipping the
 * rest.
 */
package app.diagnostics;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.server.FavaDiagnosticsEntity;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class FavaDiagnosticsEntityCreator implements Parcelable.Creator {
   public final Object createFromParcel(Parcel parcel) {
      // end is the parcel position just past this object; fields that never appear keep their 0 or
      // null defaults.
      int end = SafeParcelReader.validateObjectHeader(parcel);
      int firstValue = 0;
      String stringValue = null;
      int secondValue = 0;

      while(parcel.dataPosition() < end) {
         int header = SafeParcelReader.readHeader(parcel);
         switch(SafeParcelReader.getFieldId(header)) {
         case 1:
            firstValue = SafeParcelReader.readInt(parcel, header);
            break;
         case 2:
            stringValue = SafeParcelReader.createString(parcel, header);
            break;
         case 3:
            secondValue = SafeParcelReader.readInt(parcel, header);
            break;
         default:
            // The header carries the field's length, so an unknown id is stepped over and later
            // fields still parse.
            SafeParcelReader.skipUnknownField(parcel, header);
         }
      }

      // Throws if the reads did not finish exactly at end.
      SafeParcelReader.ensureAtEnd(parcel, end);
      return new FavaDiagnosticsEntity(firstValue, stringValue, secondValue);
   }

   public final Object[] newArray(int size) {
      return new FavaDiagnosticsEntity[size];
   }
}
