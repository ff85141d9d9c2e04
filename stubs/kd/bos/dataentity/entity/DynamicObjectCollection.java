// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final EntityType type;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(EntityType type) {
        this.type = type;
    }

    public EntityType getType() {
        return type;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
