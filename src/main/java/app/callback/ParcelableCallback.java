/*
 * Passes a result callback across process boundaries as a binder inside a Parcel. The writing side
 * creates a CallbackStub on the first write and writes it. The reading side rebuilds an
 * IResultReceiver proxy from that binder. Results sent through the proxy arrive in
 * CallbackStub.send, which forwards them to onResult, either directly or posted to handler.
 */
package app.callback;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.IResultReceiver;

@SuppressLint("BanParcelableUsage")
public class ParcelableCallback implements Parcelable {

    public static final Creator<ParcelableCallback> CREATOR = new Creator<ParcelableCallback>() {
        @Override
        public ParcelableCallback createFromParcel(final Parcel in) {
            return new ParcelableCallback(in);
        }

        @Override
        public ParcelableCallback[] newArray(final int size) {
            return new ParcelableCallback[size];
        }
    };
    /**
     * Final and set to null, so send always takes the direct branch, and onResult runs on the
     * binder thread that delivered the call.
     */
    public final Handler handler = null;
    public IResultReceiver callback;

    /**
     * Reading side: wraps the binder read from the parcel, so calling send here reaches the stub
     * in the process that wrote it.
     */
    public ParcelableCallback(final Parcel in) {
        callback = IResultReceiver.Stub.asInterface(in.readStrongBinder());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The lock stops two concurrent writes from creating two stubs, so every parcel written by
        // this instance carries the same binder.
        synchronized (this) {
            // Lazily create the binder that receives the results
            if (callback == null) {
                callback = new CallbackStub();
            }

            dest.writeStrongBinder(callback.asBinder());
        }
    }

    public void onResult(final int resultCode, final Bundle resultData) {
    }

    public class CallbackStub extends IResultReceiver.Stub {
        @Override
        public void send(final int resultCode, final Bundle resultData) {
            if (handler != null) {
                handler.post(new ResultRunnable(resultCode, resultData));
            } else {
                ParcelableCallback.this.onResult(resultCode, resultData);
            }
        }
    }

    /**
     * Carries one result so that onResult can be deferred to the handler's thread.
     */
    public class ResultRunnable implements Runnable {

        public final int resultCode;

        public final Bundle resultData;

        public ResultRunnable(final int resultCode, final Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void run() {
            onResult(resultCode, resultData);
        }
    }
}
