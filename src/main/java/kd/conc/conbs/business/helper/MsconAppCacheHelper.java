/*
 * Wraps one application cache region: values are stored as JSON text and parsed back into a
 * requested class on read. Writer and reader must agree on both key and type, as with ExtractParam
 * cached under a task ID and content cached under "content_" plus a task ID.
 */
package kd.conc.conbs.business.helper;

import kd.bos.cache.AppCache;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 合同应用缓存：值以 JSON 文本存放，取出时解析为所要的类型
 */
public class MsconAppCacheHelper {

    private static final AppCache CACHE = AppCache.getRegion("conc-conbs");

    public static void put(String key, Object value) {
        CACHE.put(key, SerializationUtils.toJsonString(value));
    }

    public static <T> T get(String key, Class<T> clazz) {
        String json = CACHE.get(key);
        // A missing key gives null; otherwise the stored JSON is parsed into clazz.
        return json == null ? null : SerializationUtils.fromJsonString(json, clazz);
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }
}
