// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 字段属性；本类本身是文本和布尔字段，子类是其他类型。convert 把赋的值转成字段的值类型。
 */
public class FieldProp implements IDataEntityProperty {

    private final LocaleString displayName;
    private final boolean bool;

    public FieldProp(String displayName, boolean bool) {
        this.displayName = new LocaleString(displayName);
        this.bool = bool;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public Object convert(Object value) {
        if (value == null || !bool) {
            return value == null ? null : String.valueOf(value);
        }
        String s = String.valueOf(value);
        return value instanceof Boolean ? value : Boolean.valueOf("1".equals(s) || "true".equalsIgnoreCase(s));
    }

    protected static String text(Object value) {
        return value == null || String.valueOf(value).trim().isEmpty() ? null : String.valueOf(value).trim();
    }
}
