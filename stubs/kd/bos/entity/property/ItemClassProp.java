// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.entity.property;

/**
 * 多类别基础资料：被引用的实体名放在表头字段 typePropName 中。
 */
public class ItemClassProp extends BasedataProp {

    private final String typePropName;

    public ItemClassProp(String displayName, String typePropName) {
        super(displayName, null);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }
}
