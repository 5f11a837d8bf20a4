/*
 * Checks that a callback survives a Parcel round trip: a copy made through CREATOR must still
 * deliver its result code and Bundle to the onResult of the object that was written.
 */
package app.callback;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A callback handed on in a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class ParcelableCallbackTest {

    @Test
    public void copyReadBackFromParcelSendsResultsToOriginal() throws Exception {
        // One-element arrays let the anonymous subclass record the values, since it can only
        // capture effectively final locals.
        final Bundle[] received = new Bundle[1];
        final int[] code = new int[1];
        ParcelableCallback original = new ParcelableCallback(Parcel.obtain()) {
            @Override
            public void onResult(int resultCode, Bundle resultData) {
                code[0] = resultCode;
                received[0] = resultData;
            }
        };
        original.callback = null;

        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        // Rewinds to the start so CREATOR reads what writeToParcel wrote.
        parcel.setDataPosition(0);
        ParcelableCallback copy = ParcelableCallback.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        Bundle data = new Bundle();
        data.putString("file", "a.jpg");
        copy.callback.send(7, data);

        assertEquals(7, code[0]);
        assertEquals("a.jpg", received[0].getString("file"));
    }
}
