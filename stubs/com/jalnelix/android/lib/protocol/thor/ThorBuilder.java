// Stand-in for the maker's API client (Thor): an API call described at run time.
package com.jalnelix.android.lib.protocol.thor;

public class ThorBuilder {

    String scope;
    String name;
    String version;
    Object request;

    public static ThorBuilder newThorBuilder() {
        return new ThorBuilder();
    }

    public ThorBuilder setScope(String scope) {
        this.scope = scope;
        return this;
    }

    public ThorBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public ThorBuilder setVersion(String version) {
        this.version = version;
        return this;
    }

    public ThorBuilder setRequest(Object request) {
        this.request = request;
        return this;
    }

    public ThorBuilder setCallbackOnUI(boolean onUI) {
        return this;
    }
}
