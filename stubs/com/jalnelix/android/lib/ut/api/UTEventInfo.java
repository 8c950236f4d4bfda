// Stand-in for the maker's analytics library (WDUT): an event, built like a trace.
package com.jalnelix.android.lib.ut.api;

import com.jalnelix.android.lib.ut.bean.TraceInfo;

public class UTEventInfo {
    private final TraceInfo trace;

    UTEventInfo(TraceInfo trace) {
        this.trace = trace;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return trace.toString();
    }

    public static class Builder {
        private final TraceInfo.TraceBuilder trace = new TraceInfo.TraceBuilder();

        public Builder setEventId(int eventId) {
            trace.setEventId(eventId);
            return this;
        }

        public Builder setArg1(String arg1) {
            trace.setArg1(arg1);
            return this;
        }

        public Builder setArg2(String arg2) {
            trace.setArg2(arg2);
            return this;
        }

        public Builder setArg3(String arg3) {
            trace.setArg3(arg3);
            return this;
        }

        public Builder setPage(String page) {
            trace.setPage(page);
            return this;
        }

        public Builder setArgs(Object args) {
            trace.setArgs(args);
            return this;
        }

        public UTEventInfo build() {
            return new UTEventInfo(trace.build());
        }
    }
}
