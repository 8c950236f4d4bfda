// Stand-in for the maker's event bus (messager): the thread a subscriber runs on (POST: the
// posting thread).
package com.jalnelix.android.messager_annotation;

public enum ThreadMode {
    POST
}
