/*
 * Carries string-keyed values between tasks that share one context, and creates its HashMap on
 * first access.
 */
package io.renvaza.os;

import java.util.HashMap;
import java.util.Map;

public class TaskContext {
    private Map<String, Object> mMap = null;

    private void checkMap() {
        if (mMap == null) {
            mMap = new HashMap<>();
        }
    }

    public void putObject(String key, Object value) {
        checkMap();
        mMap.put(key, value);
    }

    public Object getObject(String key) {
        checkMap();
        return mMap.get(key);
    }

    public void putLong(String key, long value) {
        checkMap();
        mMap.put(key, value);
    }

    public long getLong(String key) {
        checkMap();
        Object value = mMap.get(key);

        if (value == null) {
            return 0;
        }

        // A missing key, or a value that is not a Long, reads as 0; for example, a stored Integer
        // 5 reads as 0.
        try {
            return (Long) value;
        } catch (ClassCastException ignored) {
            return 0;
        }
    }
}
