// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * 平铺查询："a,b.c as x,entry.f"，行按别名或所写路径取值；提到分录时每个分录行一行。
 */
public class QueryServiceHelper {

    public static boolean exists(String entityName, Object pk) {
        EntityMetadataCache.getDataEntityType(entityName);
        return MemoryStore.find(entityName, pk) != null;
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        List<String> aliases = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            paths.add(parts[0].trim());
            aliases.add(parts.length > 1 ? parts[1].trim() : parts[0].trim());
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Object[] pair : MemoryStore.select(entityName, filters, paths)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> values = (Map<String, Object>) pair[1];
            DynamicObject row = rows.addNew();
            for (int i = 0; i < paths.size(); i++) {
                row.set(aliases.get(i), values.get(paths.get(i)));
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
