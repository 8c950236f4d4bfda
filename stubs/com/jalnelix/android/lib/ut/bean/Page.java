// Stand-in for the maker's analytics library (WDUT): a tracked page.
package com.jalnelix.android.lib.ut.bean;

import java.util.HashMap;

public class Page {
    public String name;
    public String instanceValue;
    public HashMap<String, Object> properties = new HashMap<>();
}
