// Stand-in for the buyer app's activity base: an AppCompatActivity keeping its route parameters
// (the intent's extras and the query of its data URI) in mParams.
package com.jalnelix.android.wdb.business.common.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

public class DefaultActivity extends AppCompatActivity {

    protected Map<String, Object> mParams;

    protected void initParamAndFragment(Intent intent) {
        mParams = new HashMap<>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                mParams.put(key, extras.get(key));
            }
        }
        Uri data = intent.getData();
        if (data != null && data.isHierarchical()) {
            for (String name : data.getQueryParameterNames()) {
                mParams.put(name, data.getQueryParameter(name));
            }
        }
    }
}
