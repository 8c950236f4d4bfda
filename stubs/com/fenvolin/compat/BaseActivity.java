// Stand-in for the maker's activity base: a plain AppCompatActivity.
package com.fenvolin.compat;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
