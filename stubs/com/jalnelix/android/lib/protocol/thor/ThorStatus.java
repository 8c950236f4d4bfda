// Stand-in for the maker's API client (Thor): the status part of a reply.
package com.jalnelix.android.lib.protocol.thor;

public class ThorStatus {

    private final int code;
    private final String message;
    private final String description;

    public ThorStatus(int code, String message, String description) {
        this.code = code;
        this.message = message;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDescription() {
        return description;
    }
}
