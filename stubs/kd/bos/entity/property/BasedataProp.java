// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 基础资料字段：存被引用对象的主键，读出时是被引用的对象。
 */
public class BasedataProp extends FieldProp {

    private final String baseEntityId;

    public BasedataProp(String displayName, String baseEntityId) {
        super(displayName, false);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Object convert(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
