package app.diagnostics;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.server.FavaDiagnosticsEntity;

import app.parcel.ParcelHelper;

public final class FavaDiagnosticsEntityCreator implements Parcelable.Creator {
   public final Object createFromParcel(Parcel parcel) {
      int end = ParcelHelper.readObjectEnd(parcel);
      int firstValue = 0;
      String stringValue = null;
      int secondValue = 0;

      while(parcel.dataPosition() < end) {
         int header = ParcelHelper.readHeader(parcel);
         switch(ParcelHelper.getFieldId(header)) {
         case 1:
            firstValue = ParcelHelper.readInt(parcel, header);
            break;
         case 2:
            stringValue = ParcelHelper.readString(parcel, header);
            break;
         case 3:
            secondValue = ParcelHelper.readInt(parcel, header);
            break;
         default:
            ParcelHelper.skipUnknownField(parcel, header);
         }
      }

      ParcelHelper.finishObject(parcel, end);
      return new FavaDiagnosticsEntity(firstValue, stringValue, secondValue);
   }

   public final Object[] newArray(int size) {
      return new FavaDiagnosticsEntity[size];
   }
}
