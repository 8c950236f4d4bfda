// Stand-in for Tencent's QQ SDK: an error reported by a QQ share.
package com.tencent.tauth;

public class UiError {

    public String errorMessage;

    public UiError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
