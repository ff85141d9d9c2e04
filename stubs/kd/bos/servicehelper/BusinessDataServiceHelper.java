// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        EntityMetadataCache.getDataEntityType(entityName);
        return MemoryStore.find(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        DynamicObject[] objs = load(entityName, null, filters, null, 1);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        // selectProperties is ignored and no cache is used here, unlike the platform, which serves
        // this call from its cache.
        return loadSingle(pk, entityName);
    }

    /** orderBy 形如 "field desc"；top 小于 1 时不限。 */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        Map<Object, DynamicObject> heads = new LinkedHashMap<>();
        for (Object[] pair : MemoryStore.select(entityName, filters, Collections.emptyList())) {
            DynamicObject head = (DynamicObject) pair[0];
            heads.putIfAbsent(MemoryStore.norm(head.getPkValue()), head);
        }
        List<DynamicObject> objs = new ArrayList<>(heads.values());
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            // Only the first word names the sort field here, unlike the platform, whose orderBy
            // takes several comma-separated fields.
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> comparator = Comparator.comparing(o -> (Comparable) o.get(order[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            objs.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        if (top > 0 && objs.size() > top) {
            objs = objs.subList(0, top);
        }
        return objs.toArray(new DynamicObject[0]);
    }
}
