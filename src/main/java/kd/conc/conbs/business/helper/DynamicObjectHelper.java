/*
 * Reads one header field of a bill, whose key is given by the "field" entry of the mapping, and
 * can turn it into display text. A single static method does all the work and keeps no state.
 */
package kd.conc.conbs.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class DynamicObjectHelper {

    /**
     * 单据表头字段 bizFieldInfo.get("field") 的值；display 为 true 时取显示值：
     * 基础资料取名称，多语言取当前语言文本，日期 yyyy-MM-dd，小数去掉末尾的 0。
     */
    public static Object getValue4Head(DynamicObject bill, Map<String, String> bizFieldInfo, boolean display) {
        Object value = bill.get(bizFieldInfo.get("field"));
        // With display off, or with a null value, the stored value comes back as it is, so callers
        // still get its original type.
        if (!display || value == null) {
            return value;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        } else if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        } else if (value instanceof Date) {
            // A new formatter is built on each call, and the time of day is dropped from the
            // result.
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        } else if (value instanceof BigDecimal) {
            // For example, 12.500 becomes "12.5" and 1E+2 becomes "100", so the text never uses
            // exponent notation.
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        // Every other type, such as strings and booleans, passes through unchanged.
        return value;
    }
}
