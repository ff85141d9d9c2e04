// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用缓存：按键存字符串，整个进程共用。
 */
public class AppCache {

    private static final Map<String, AppCache> REGIONS = new ConcurrentHashMap<>();

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static AppCache getRegion(String region) {
        return REGIONS.computeIfAbsent(region, r -> new AppCache());
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
