/*
 * A plain holder with public fields and no checks, so both fields stay null until set.
 */
package com.qualator.lib.webview.cookie;

/**
 * One cookie string and the domain it is set for.
 */
public class CookiePair {
    public String domain;
    public String cookie;
}
