/*
 * Rebuilds a FavaDiagnosticsEntity from a Parcel written as tagged fields. ParcelReader.readHeader
 * gives the end position, and the loop reads one field header at a time. The low 16 bits of each
 * header pick the field: 1 and 3 are ints and 2 is a string, and any other tag is skipped. A field
 * that is absent keeps its default of 0 or null.
 */
package diagnostics;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.server.FavaDiagnosticsEntity;

import parcel.ParcelReader;

public final class FavaDiagnosticsEntityCreator implements Parcelable.Creator
{

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        int end = ParcelReader.readHeader(parcel);
        String s = null;
        int i = 0;
        int k = 0;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            switch (0xffff & header) {
            case 1:
                i = ParcelReader.readInt(parcel, header);
                break;

            case 2:
                s = ParcelReader.readString(parcel, header);
                break;

            case 3:
                k = ParcelReader.readInt(parcel, header);
                break;

            default:
                ParcelReader.skipUnknown(parcel, header);
                break;
            }
        }
        // Checks that reading stopped exactly at the end position from the header before the
        // object is built.
        ParcelReader.finishRead(parcel, end);
        return new FavaDiagnosticsEntity(i, s, k);
    }

    @Override
    public final Object[] newArray(int i)
    {
        return new FavaDiagnosticsEntity[i];
    }
}
