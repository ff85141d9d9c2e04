// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class IntegerProp extends DecimalProp {

    public IntegerProp(String displayName) {
        super(displayName);
    }

    @Override
    public Object convert(Object value) {
        BigDecimal d = (BigDecimal) super.convert(value);
        return d == null ? null : d.intValue();
    }
}
