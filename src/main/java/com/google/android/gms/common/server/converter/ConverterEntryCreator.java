/*
 * Rebuilds a zac from a SafeParcel-encoded Parcel. The object header gives the end offset, and the
 * loop reads field headers until that offset. Field 1 is kept as the version code, field 2 as a
 * string and field 3 as an int, and any other id is skipped. A field that never appears keeps its
 * default of null or 0.
 */
package com.google.android.gms.common.server.converter;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ConverterEntryCreator implements Parcelable.Creator<zac> {
    @Override
    public final zac createFromParcel(Parcel parcel) {
        String str = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int versionCode = 0;
        int value = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                versionCode = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId == 2) {
                str = SafeParcelReader.createString(parcel, header);
            } else if (fieldId != 3) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                value = SafeParcelReader.readInt(parcel, header);
            }
        }
        // Fails if reading did not stop exactly at the end offset, so a truncated or overrun
        // object throws here instead of producing a zac.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zac(versionCode, str, value);
    }

    @Override
    public final zac[] newArray(int size) {
        return new zac[size];
    }
}
