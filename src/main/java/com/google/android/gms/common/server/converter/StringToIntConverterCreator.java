/*
 * Rebuilds a StringToIntConverter from a SafeParcel-encoded Parcel. It walks field headers up to
 * the end offset from the object header: field 1 is the version code, field 2 is a typed list of
 * zac entries, and other ids are skipped. Reading must finish exactly at that offset.
 */
package com.google.android.gms.common.server.converter;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class StringToIntConverterCreator implements Parcelable.Creator<StringToIntConverter> {
    @Override
    public final StringToIntConverter createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int versionCode = 0;
        ArrayList<zac> arrayList = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    SafeParcelReader.skipUnknownField(parcel, header);
                } else {
                    // Each list element is decoded with zac.CREATOR. If field 2 never appears,
                    // arrayList stays null and the constructor receives null, not an empty list.
                    arrayList = SafeParcelReader.createTypedList(parcel, header, zac.CREATOR);
                }
            } else {
                versionCode = SafeParcelReader.readInt(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new StringToIntConverter(versionCode, arrayList);
    }

    @Override
    public final StringToIntConverter[] newArray(int size) {
        return new StringToIntConverter[size];
    }
}
