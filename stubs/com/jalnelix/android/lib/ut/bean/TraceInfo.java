// Stand-in for the maker's analytics library (WDUT): a trace event and its builder.
package com.jalnelix.android.lib.ut.bean;

public class TraceInfo {
    final int eventId;
    final String page;
    final String arg1;
    final String arg2;
    final String arg3;
    final Object args;

    TraceInfo(TraceBuilder b) {
        eventId = b.eventId;
        page = b.page;
        arg1 = b.arg1;
        arg2 = b.arg2;
        arg3 = b.arg3;
        args = b.args;
    }

    @Override
    public String toString() {
        return "event " + eventId + " page=" + page + " arg1=" + arg1 + " arg2=" + arg2 + " arg3=" + arg3 + " args=" + args;
    }

    public static class TraceBuilder {
        int eventId;
        String page;
        String arg1;
        String arg2;
        String arg3;
        Object args;

        public TraceBuilder setEventId(int eventId) {
            this.eventId = eventId;
            return this;
        }

        public TraceBuilder setPage(String page) {
            this.page = page;
            return this;
        }

        public TraceBuilder setArg1(String arg1) {
            this.arg1 = arg1;
            return this;
        }

        public TraceBuilder setArg2(String arg2) {
            this.arg2 = arg2;
            return this;
        }

        public TraceBuilder setArg3(String arg3) {
            this.arg3 = arg3;
            return this;
        }

        public TraceBuilder setArgs(Object args) {
            this.args = args;
            return this;
        }

        public TraceInfo build() {
            return new TraceInfo(this);
        }
    }
}
