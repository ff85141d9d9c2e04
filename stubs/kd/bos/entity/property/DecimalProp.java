// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {

    public DecimalProp(String displayName) {
        super(displayName, false);
    }

    @Override
    public Object convert(Object value) {
        String s = text(value);
        return s == null ? null : value instanceof BigDecimal ? value : new BigDecimal(s);
    }
}
