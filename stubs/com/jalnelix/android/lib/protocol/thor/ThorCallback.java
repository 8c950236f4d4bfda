// Stand-in for the maker's API client (Thor): receives the result, typed by T, or the failure.
package com.jalnelix.android.lib.protocol.thor;

public abstract class ThorCallback<T> {

    public void onSuccess(ThorStatus status, T result) {
        handleSuccess(status, result);
    }

    public void handleSuccess(ThorStatus status, T result) {
    }

    public abstract void onFailure(ThorException e);
}
