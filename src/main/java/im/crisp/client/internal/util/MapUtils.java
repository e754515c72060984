/*
 * Helpers that clear, test and merge Gson JsonObjects in place.
 */
package im.crisp.client.internal.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class MapUtils {
    public static void clearKeys(com.google.gson.JsonObject map) {
        Set<String> keySet = map.keySet();

        // The keys are copied out first because the key set is a live view, and removing through
        // it while iterating would throw ConcurrentModificationException.
        Set<String> allKeys = new HashSet<>(map.size());

        for (String key : keySet) {
            // A null key fails fast with NullPointerException before anything is removed.
            Objects.requireNonNull(key);
            allKeys.add(key);
        }

        keySet = Collections.unmodifiableSet(allKeys);

        for (String key : keySet) {
            map.remove(key);
        }
    }

    public static boolean isEmpty(com.google.gson.JsonObject map) {
        return map.size() == 0;
    }

    /**
     * Keys already in destination take toCopy's value.
     */
    public static void copyAll(com.google.gson.JsonObject toCopy, com.google.gson.JsonObject destination) {
        Set<Map.Entry<String, com.google.gson.JsonElement>> entries = toCopy.entrySet();

        for (Map.Entry<String, com.google.gson.JsonElement> entry : entries) {
            // Each entry is added through destination.add, one key at a time.
            destination.add(entry.getKey(), entry.getValue());
        }
    }
}
