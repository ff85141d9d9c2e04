// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {

    private final Map<String, EntityType> entries = new LinkedHashMap<>();

    public MainEntityType(String name, String table) {
        super(name, table);
    }

    public Map<String, EntityType> getEntries() {
        return entries;
    }

    public IDataEntityProperty findProperty(String name) {
        return getFields().get(name);
    }

    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        all.putAll(entries);
        return all;
    }
}
