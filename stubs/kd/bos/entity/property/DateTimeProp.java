// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {

    public DateTimeProp(String displayName) {
        super(displayName, false);
    }

    @Override
    public Object convert(Object value) {
        return value instanceof Number ? new Date(((Number) value).longValue()) : value;
    }
}
