// Stand-in for the buyer app's base screen: an AppCompatActivity.
package com.jalnelix.android.wdb.business.common.base;

import androidx.appcompat.app.AppCompatActivity;

public class DefaultActivity extends AppCompatActivity {
}
