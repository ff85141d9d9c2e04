// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.MemoryStore;

/**
 * 数据包：按字段名存值；带点的名字沿基础资料引用往下读。查询结果行没有实体类型，值按别名存放。
 */
public class DynamicObject implements JSONAware {

    private final EntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(EntityType type) {
        this.type = type;
        if (type instanceof MainEntityType) {
            for (Map.Entry<String, EntityType> entry : ((MainEntityType) type).getEntries().entrySet()) {
                values.put(entry.getKey(), new DynamicObjectCollection(entry.getValue()));
            }
        }
    }

    public EntityType getDynamicObjectType() {
        return type;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            Object value = values.get(name);
            IDataEntityProperty prop = property(name);
            if (value == null || value instanceof DynamicObject || !(prop instanceof BasedataProp)) {
                return value;
            }
            String target = prop instanceof ItemClassProp ? getString(((ItemClassProp) prop).getTypePropName())
                    : ((BasedataProp) prop).getBaseEntityId();
            // Each read looks the referenced object up in MemoryStore again and returns a fresh
            // copy, so edits made to it are lost; the host's data package holds the referenced
            // object itself.
            return target == null || target.isEmpty() ? null : MemoryStore.find(target, value);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        return null;
    }

    public void set(String name, Object value) {
        IDataEntityProperty prop = property(name);
        values.put(name, prop instanceof FieldProp ? ((FieldProp) prop).convert(value) : value);
    }

    /** 存放的原值：基础资料是主键。 */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public IDataEntityProperty property(String name) {
        return type == null ? null : type.getFields().get(name);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** 深拷贝，存储和读取都用拷贝。 */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getType());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.copy());
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            copy.values.put(entry.getKey(), value);
        }
        return copy;
    }

    @Override
    public String toJSONString() {
        return JSON.toJSONString(values);
    }
}
