// Stand-in for the buyer app's fragment base: a plain AndroidX fragment.
package com.jalnelix.android.wdb.business.common.base;

import androidx.fragment.app.Fragment;

public class DefaultFragment extends Fragment {
}
