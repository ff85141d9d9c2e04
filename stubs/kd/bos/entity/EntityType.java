// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 实体（表头或分录）：名字、表名和这一层的字段。
 */
public class EntityType {

    private final String name;
    private final String table;
    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();

    public EntityType(String name, String table) {
        this.name = name;
        this.table = table;
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public Map<String, IDataEntityProperty> getFields() {
        return fields;
    }
}
