package im.crisp.client.internal.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class MapUtils {
    public static void clearKeys(f9.n_2 map) {
        Set<String> keySet = map.a.keySet();

        // The keys are copied into a separate set first, so removing them does not change the set
        // being iterated.
        Set<String> allKeys = new HashSet<>(map.a.d);

        for (String key : keySet) {
            // A null key fails here before anything is removed.
            Objects.requireNonNull(key);
            allKeys.add(key);
        }

        keySet = Collections.unmodifiableSet(allKeys);

        for (String key : keySet) {
            map.a.remove(key);
        }
    }

    public static boolean isEmpty(f9.n_2 map) {
        return map.a.d == 0;
    }

    public static void copyAll(f9.n_2 toCopy, f9.n_2 destination) {
        Set<Map.Entry<String, f9.k_2>> entries = toCopy.a.entrySet();

        for (Map.Entry<String, f9.k_2> entry : entries) {
            // Each entry is added through destination.g, one key at a time.
            destination.g(entry.getKey(), entry.getValue());
        }
    }
}
