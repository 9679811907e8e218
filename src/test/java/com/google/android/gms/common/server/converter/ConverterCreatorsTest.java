/*
 * Round-trips the converter parcelables through Android Parcels and reads them back with their
 * creators, checking that the string-to-integer mappings survive directly and inside a wrapper,
 * and that the entry creator steps over field ids it does not know.
 */
package com.google.android.gms.common.server.converter;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.server.response.FastJsonResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConverterCreatorsTest {
    /**
     * Writes the value, then rewinds the parcel to position zero so the creator reads from the
     * start; without the rewind it would read past the written data.
     */
    private static Parcel written(android.os.Parcelable value) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel;
    }

    /**
     * Checks both directions of the mapping: zac turns "one" into 1 and "two" into 2, and zad
     * turns 2 back into "two".
     */
    private static void assertMappings(FastJsonResponse.FieldConverter<String, Integer> converter) {
        assertEquals(1, converter.zac("one"));
        assertEquals(2, converter.zac("two"));
        assertEquals("two", converter.zad(2));
    }

    @Test
    public void stringToIntConverterComesBackWithItsMappings() {
        StringToIntConverter converter = new StringToIntConverter().add("one", 1).add("two", 2);
        assertMappings(new StringToIntConverterCreator().createFromParcel(written(converter)));
    }

    @Test
    public void wrapperComesBackWithItsConverter() {
        zaa wrapper = zaa.zaa(new StringToIntConverter().add("one", 1).add("two", 2));
        assertMappings((StringToIntConverter) new ConverterWrapperCreator().createFromParcel(written(wrapper)).zab());
    }

    @Test
    public void entryComesBackAndUnknownFieldsAreSkipped() {
        zac entry = new ConverterEntryCreator().createFromParcel(written(new zac("one", 1)));
        assertEquals("one", entry.zab);
        assertEquals(1, entry.zac);

        // Builds a safe-parcel object by hand with field 7, which the creator does not know,
        // placed between fields 1 and 2; reading must step over it and still pick up fields 2 and
        // 3, giving "two" and 2.
        Parcel parcel = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, 1);
        SafeParcelWriter.writeString(parcel, 7, "unknown", false);
        SafeParcelWriter.writeString(parcel, 2, "two", false);
        SafeParcelWriter.writeInt(parcel, 3, 2);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        parcel.setDataPosition(0);
        entry = new ConverterEntryCreator().createFromParcel(parcel);
        assertEquals("two", entry.zab);
        assertEquals(2, entry.zac);
    }
}
