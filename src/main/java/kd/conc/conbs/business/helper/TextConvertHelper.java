/*
 * Converts extracted text into a value that fits a bill header field, choosing the conversion by
 * the field's property type in the entity metadata. For base data fields, convert calls
 * convertTextToItemClassBaseData to look up matching records in the target entity. A null result
 * means the text could not be converted. Unhandled property types get the text back unchanged.
 */
package kd.conc.conbs.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TextConvertHelper {

    // 年、月、日三段数字，如 2026-03-01、2026/3/1、2026年3月1日
    private static final Pattern DATE = Pattern.compile("(\\d{4})\\D+(\\d{1,2})\\D+(\\d{1,2})");

    /**
     * 把文本转成表头字段 fieldKey（可带点，如 "partya.number"）的值类型，转不了时返回 null。
     */
    public static Object convert(MainEntityType entityType, String fieldKey, String text) {
        // Only the part before the first dot selects the property, so "partya.number" looks up
        // "partya". If the lookup yields null, no branch matches and the raw text is returned.
        IDataEntityProperty property = entityType.findProperty(fieldKey.split("\\.")[0]);
        if (property instanceof BasedataProp) {
            String targetEntity = ((BasedataProp) property).getBaseEntityId();
            List<Object> baseDatas = targetEntity == null ? null
                : convertTextToItemClassBaseData(entityType, targetEntity, fieldKey, text);
            // When several records match, the first one loaded is used.
            return baseDatas == null || baseDatas.isEmpty() ? null : baseDatas.get(0);
        } else if (property instanceof MuliLangTextProp) {
            // Multilingual fields always succeed, wrapping the untrimmed text.
            return new LocaleString(text);
        } else if (property instanceof DecimalProp) {
            try {
                // Text such as "1,000" or "abc" throws NumberFormatException and gives null.
                BigDecimal number = new BigDecimal(text.trim());
                // The exact conversions reject fractions and out-of-range values. For an integer
                // field, "12.5" gives null while "12.0" gives 12.
                if (property instanceof BigIntProp) {
                    return number.longValueExact();
                } else if (property instanceof IntegerProp) {
                    return number.intValueExact();
                }
                return number;
            } catch (NumberFormatException | ArithmeticException e) {
                return null;
            }
        } else if (property instanceof DateTimeProp) {
            Matcher matcher = DATE.matcher(text);
            if (!matcher.find()) {
                return null;
            }
            Calendar calendar = Calendar.getInstance();
            // clear() zeroes the time fields, so the result is midnight with nothing left over
            // from the current time.
            calendar.clear();
            // Calendar months are zero-based, hence the minus one. Calendar is lenient by default,
            // so 2026/13/1 rolls over to January of 2027 instead of failing.
            calendar.set(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) - 1,
                Integer.parseInt(matcher.group(3)));
            return calendar.getTime();
        }
        return text;
    }

    /**
     * 实体 targetEntity 中与文本相符的基础资料：fieldKey 带点时按点后的字段，否则按名称。
     */
    public static List<Object> convertTextToItemClassBaseData(MainEntityType entityType, String targetEntity, String fieldKey, String text) {
        // For example, "partya.number" matches on "number" and "partya" matches on "name".
        // Everything after the first dot is used, so "a.b.c" matches on "b.c".
        int dot = fieldKey.indexOf('.');
        String matchField = dot < 0 ? "name" : fieldKey.substring(dot + 1);
        // Only the id field is loaded, and the array is copied into a list that can be changed.
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(targetEntity, "id",
            new QFilter[]{new QFilter(matchField, "=", text.trim())}, null, 0)));
    }
}
