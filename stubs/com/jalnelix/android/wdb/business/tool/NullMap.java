// Stand-in for the buyer app's tools: an event-parameter map that stores a null value as "".
package com.jalnelix.android.wdb.business.tool;

import java.util.HashMap;

public class NullMap extends HashMap<String, Object> {

    public NullMap(int initialCapacity) {
        super(initialCapacity);
    }

    @Override
    public Object put(String key, Object value) {
        return super.put(key, value == null ? "" : value);
    }
}
