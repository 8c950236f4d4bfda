// Stand-in for the maker's network client: a running request that can be cancelled.
package com.jalnelix.android.lib.client.core.cancellable;

public interface Cancellable {

    void cancel();
}
