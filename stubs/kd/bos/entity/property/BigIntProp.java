// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class BigIntProp extends IntegerProp {

    public BigIntProp(String displayName) {
        super(displayName);
    }

    @Override
    public Object convert(Object value) {
        String s = text(value);
        return s == null ? null : new BigDecimal(s).longValue();
    }
}
