/*
 * Serializable holder for one boolean result, marked for export.
 */
package com.jalnelix.android.wdb.webview;

import com.qualator.framework.annotation.Export;

import java.io.Serializable;

@Export
public class BoolResult implements Serializable
{
    public boolean result;
}
