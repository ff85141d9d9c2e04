/*
 * Checks values extracted from contract text against the fields of a bill and reports, for each
 * extracted element, whether they match. compare() loads the enabled mapping from element numbers
 * to bill field keys through getKeyPoint_BizFieldMapping. For each type A element that has a
 * mapped field, it reads the bill's header value, converts the extracted text into that field's
 * type with TextConvertHelper and passes both to compareData. compareData chooses a comparison by
 * property class and uses getDayStart to reduce dates to the day. Records are gathered under
 * "data" in a result map that also holds "status" and, on error, "msg".
 */
package kd.conc.conbs.mservice.valid;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.DynamicObjectHelper;
import kd.conc.conbs.business.helper.TextConvertHelper;

public class DataValidServiceImpl {

    // 日志对象
    private static Log log = LogFactory.getLog(DataValidServiceImpl.class);

    /**
     * Each element of extractData is read by the keys number, name, type and value. The returned
     * map always has status, has data when at least one record was produced, and has msg when
     * status is error; extractData must be non-null because its size is read first.
     */
    public Map<String, Object> compare(DynamicObject bill, List<Map<String, Object>> extractData) {

        Map<String, Object> result = new HashMap<>(); //最终结果
        result.put("status", "success"); // success， error

        // An empty extraction list returns only status success, without checking the bill or
        // loading any mapping.
        if (extractData.size() > 0) {
            if (bill != null) {
                // The bill's type is cast to MainEntityType; its name selects the mapping record,
                // and its findProperty resolves root field keys below.
                MainEntityType entityType = (MainEntityType) bill.getDynamicObjectType();
                // 获取关键信息对应字段的集合
                Map<String, Map<String, String>> varFieldMapping = getKeyPoint_BizFieldMapping(entityType.getName());
                // getKeyPoint_BizFieldMapping returns an empty map, not null, when no enabled
                // mapping exists, so that case ends here with status error.
                if (varFieldMapping != null && !varFieldMapping.isEmpty()) {
                    // 最终比较结果
                    List<Map<String, Object>> compareResults = new ArrayList<>();
                    // 开始比较
                    for (Map<String, Object> extractItem : extractData) {
                        String varNumber = (String)extractItem.get("number");
                        String varName = (String)extractItem.get("name");
                        // 比较字段的对应关系
                        Map<String, String> bizFieldInfo = varFieldMapping.containsKey(varNumber) ? new HashMap<>(varFieldMapping.get(varNumber)) : null;
                        if (bizFieldInfo != null) {
                            String type = (String)extractItem.get("type");
                            // Only type A elements are compared; any other type yields no record.
                            if ("A".equalsIgnoreCase(type)) { // A-原文
                                // The value is cast unchecked to a list of strings; an empty list
                                // matches neither branch below and yields no record.
                                List<String> value = (List<String>)extractItem.get("value");
                                if (value != null) {
                                    Map<String, Object> varCompareInfo = new HashMap<>();
                                    // 如果只取到一个原文，比较，否则直接返回大模型取到的值
                                    if (value.size() == 1) {
                                        String varValue = value.get(0);
                                        // A mapping entry built from a row with no business field
                                        // number has no field key, so such elements are skipped.
                                        String bizFieldKey = bizFieldInfo.get("field");
                                        if (bizFieldKey != null) {
                                            // Only the segment before the first dot names a bill
                                            // header field. The full dotted key stays in
                                            // bizFieldKey for text conversion, while this copy of
                                            // the mapping entry is pointed at the root field so
                                            // getValue4Head reads it.
                                            String[] split = bizFieldKey.split("\\.");
                                            // For example, a key of partner.name gives the root
                                            // partner, while partner.name is still what the text
                                            // converters receive.
                                            String rootFieldKey = split[0];
                                            // The bill value read next with the false flag is the
                                            // one compared; the later read with true is the one
                                            // shown as fieldValue and in the message.
                                            bizFieldInfo.put("field", rootFieldKey);
                                            // 单据值
                                            Object valueFromObj = DynamicObjectHelper.getValue4Head(bill, bizFieldInfo,
                                                false); // 单据字段的值

                                            // 文本值，大模型提取的值
                                            Object varValueFromText = null;
                                            // If the root key is not a property of the entity,
                                            // nothing is added for this element, even though the
                                            // bill value was already read.
                                            IDataEntityProperty rootProperty = entityType.findProperty(rootFieldKey);
                                            if (rootProperty != null) {
                                                // For a multi-class base data field, the bill's type
                                                // field chooses which base data to search. When that
                                                // type is empty, the general converter is used, as
                                                // for other property kinds.
                                                if (rootProperty instanceof ItemClassProp) {
                                                    // 根据多类别基础资料的类型字段，查找对应的基础资料
                                                    String typePropName = ((ItemClassProp)rootProperty).getTypePropName();
                                                    String typeValue = bill.getString(typePropName);
                                                    if (StringUtils.isNotEmpty(typeValue)) {
                                                        List<Object> varValueFromTexts = TextConvertHelper.convertTextToItemClassBaseData(entityType,
                                                            typeValue, bizFieldKey, varValue);
                                                        // Only the first converted candidate is compared. A
                                                        // null or empty list leaves the text value null,
                                                        // which compareData treats as a mismatch unless the
                                                        // bill value is also null.
                                                        if (varValueFromTexts != null && varValueFromTexts.size() > 0) {
                                                            varValueFromText = varValueFromTexts.get(0);
                                                        }
                                                    } else {
                                                        // 根据原文，查找根据名称，查找对应的值
                                                        varValueFromText = TextConvertHelper.convert(entityType,
                                                            bizFieldKey, varValue);
                                                    }

                                                } else {
                                                    // 根据原文，查找根据名称，查找对应的值
                                                    varValueFromText = TextConvertHelper.convert(entityType,
                                                        bizFieldKey, varValue);
                                                }
                                                // 开始比较
                                                boolean equals =
                                                    compareData(valueFromObj, varValueFromText, rootProperty);
                                                // A record from this branch carries equals,
                                                // varNumber, varName, varValue, fieldNumber,
                                                // fieldName and fieldValue; msg is added only on a
                                                // mismatch.
                                                varCompareInfo.put("equals", equals);
                                                varCompareInfo.put("varNumber", varNumber);
                                                varCompareInfo.put("varName", varName);
                                                varCompareInfo.put("varValue", varValue);
                                                varCompareInfo.put("fieldNumber", rootFieldKey);
                                                // The field name is the display name in the current
                                                // locale and is reused in the mismatch message.
                                                String fieldName = rootProperty.getDisplayName().getLocaleValue();
                                                varCompareInfo.put("fieldName", fieldName);

                                                // 获取单据字段的值
                                                Object fieldValue =
                                                    DynamicObjectHelper.getValue4Head(bill, bizFieldInfo, true);
                                                varCompareInfo.put("fieldValue", fieldValue);
                                                if (!equals) {
                                                    // The localized template is filled with the field
                                                    // name, bill value, element name and extracted text,
                                                    // in that order.
                                                    varCompareInfo.put("msg", String.format(ResManager.loadKDString(
                                                        "字段“%1$s”的值“%2$s“与文本要素“%3$s”的值”%4$s“不一致。",
                                                        "DataValidServiceImpl_7", "conc-conbs-mservice"), fieldName,
                                                        fieldValue, varName, varValue));
                                                }
                                                compareResults.add(varCompareInfo);
                                            }

                                        }

                                    } else if (value.size() > 1) {
                                        // 如果存在多个对应值，暂时不进行比较，比较结果为不一致，提供给大模型的值全部显示，查询字段，取出一个字段赋值给一级字段
                                        String bizFieldKey = bizFieldInfo.get("field");
                                        if (bizFieldKey != null) {
                                            String[] split = bizFieldKey.split("\\.");

                                            // As in the single-value branch, the copied entry is
                                            // pointed at the root segment so the bill value read
                                            // below comes from the header field.
                                            bizFieldInfo.put("field", split[0]);
                                            IDataEntityProperty rootProperty = entityType.findProperty(split[0]);
                                            if (rootProperty != null) {
                                                // No text conversion happens here. The record is a
                                                // mismatch by rule, and varValue holds all extracted
                                                // values serialized as one JSON string.
                                                varCompareInfo.put("equals", false);
                                                varCompareInfo.put("varNumber", varNumber);
                                                varCompareInfo.put("varName", varName);
                                                varCompareInfo.put("varValue", SerializationUtils.toJsonString(value));
                                                varCompareInfo.put("fieldNumber", split[0]);
                                                String fieldName = rootProperty.getDisplayName().getLocaleValue();
                                                varCompareInfo.put("fieldName", fieldName);

                                                // 获取单据字段的值
                                                Object fieldValue =
                                                    DynamicObjectHelper.getValue4Head(bill, bizFieldInfo, true);
                                                varCompareInfo.put("fieldValue", fieldValue);
                                                varCompareInfo.put("msg", String.format(ResManager.loadKDString(
                                                    "检测到合同要素“%1$s”存在多个值 %2$s。", "DataValidServiceImpl_4",
                                                    "conc-conbs-mservice"), varName, SerializationUtils.toJsonString(value)));
                                                compareResults.add(varCompareInfo);
                                            }

                                        }

                                    }
                                }

                            }

                        }

                    }

                    // The data key is added only when at least one record was produced, so a
                    // success result may carry no data at all.
                    if (compareResults != null && compareResults.size() > 0) {
                        result.put("data", compareResults);
                    }

                } else {
                    result.put("status", "error");
                    result.put("msg", ResManager.loadKDString("未发现可用的业务字段映射。", "DataValidServiceImpl_5", "conc-conbs-mservice"));
                }
            } else {
                result.put("status", "error");
                result.put("msg", ResManager.loadKDString("单据不存在或已被删除。", "DataValidServiceImpl_6", "conc-conbs-mservice"));
            }
        }

        return result;
    }

    /**
     * @apiNote 比较单据值和文本值，如果单据值为空，按匹配处理
     * @param
     * billValue：单据字段的值
     * textValue：大模型提取的合同文本中的值
     * property：单据字段信息，用于确定比较方法
     * @return 如果返回true，则比较匹配，false，比较不匹配
     */
    private boolean compareData(Object billValue, Object textValue, IDataEntityProperty property) {
        // 单据值不为空，合同文本值为空，认为不匹配
        if (billValue != null && textValue == null) {
            // The null checks run in this order, so a bill value with no text value is a mismatch,
            // while a missing bill value matches whatever was extracted, null included.
            log.info("billValue != null && textValue == null");
            return false;
        }
        // 单据值为空，按匹配处理
        if (billValue == null) {
            log.info("billValue == null");
            return true;
        }
        // 都不为空，则比较
        if (property != null) {
            // Base data values match when their primary keys are equal; both values must be
            // DynamicObject instances.
            if (property instanceof BasedataProp) {
                DynamicObject billObjValue = (DynamicObject)billValue;
                Object billObjPkId = billObjValue.getPkValue();
                DynamicObject textObjValue = (DynamicObject)textValue;
                Object textObjPkId = textObjValue.getPkValue();

                log.info("billObjValue:" + SerializationUtils.toJsonString(billObjValue));
                log.info("textObjValue:" + SerializationUtils.toJsonString(textObjValue));
                // equals compares the key objects themselves, so keys of different classes, such
                // as Long and String, never match.
                log.info("billObjPkId.equals(textObjPkId):" + billObjPkId.equals(textObjPkId) + ";billObjPkId:"
                    + String.valueOf(billObjPkId) + ";textObjPkId:" + String.valueOf(textObjPkId));

                return billObjPkId.equals(textObjPkId);
            } else if (property instanceof MuliLangTextProp) {
                // Multilanguage text matches on the current locale value with case ignored, so abc
                // and ABC are equal.
                OrmLocaleValue billObjValue = (OrmLocaleValue)billValue;
                LocaleString textObjValue = (LocaleString)textValue;
                return billObjValue.getLocaleValue().equalsIgnoreCase(textObjValue.getLocaleValue());
            } else if (property instanceof DecimalProp) {
                // The checks run from the most specific class outward. BigIntProp values must be
                // Long, other IntegerProp values must be Integer, and other DecimalProp values
                // must be BigDecimal; a value of another type fails the cast.
                if (property instanceof IntegerProp) {
                    if (property instanceof BigIntProp) {
                        Long billObjValue = (Long)billValue;
                        Long textObjValue = (Long)textValue;
                        return billObjValue.compareTo(textObjValue) == 0;
                    } else {
                        Integer billObjValue = (Integer)billValue;
                        Integer textObjValue = (Integer)textValue;
                        return billObjValue.compareTo(textObjValue) == 0;
                    }

                } else {
                    // BigDecimal compareTo ignores scale, so 100.0 and 100.00 match here, although
                    // BigDecimal equals would reject them.
                    BigDecimal billObjValue = (BigDecimal)billValue;
                    BigDecimal textObjValue = (BigDecimal)textValue;
                    return billObjValue.compareTo(textObjValue) == 0;
                }
            } else if (property instanceof DateTimeProp) {
                // Both dates are cut to midnight before comparing, so two times on the same
                // calendar day in the JVM default time zone match.
                Date billDate = getDayStart((Date)billValue);
                Date textDate = getDayStart((Date)textValue);
                Long billObjValue = billDate.getTime();
                Long textObjValue = textDate.getTime();
                return billObjValue.compareTo(textObjValue) == 0;
            } else {
                // Any other property kind compares trimmed string forms, case-sensitively: " A01 "
                // and "A01" match, but "a01" does not.
                String tempBillValue = String.valueOf(billValue).trim();
                String tempTextValue = String.valueOf(textValue).trim();
                return tempBillValue.equals(tempTextValue);
            }

        }
        // 如果字段信息都不知道，按匹配处理
        return true;
    }

    /**
     * Truncates a date to the start of its day. It formats the date as yyyy-MM-dd, then parses
     * that text with 00:00:00 appended, both in the JVM default time zone. New SimpleDateFormat
     * instances are made on each call, since that class keeps mutable parse state, and a
     * ParseException is rethrown as KDException with the system error code.
     */
    private Date getDayStart(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = sdf.format(date);

        // 在日期字符串后面加上 00:00:00
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateStr + " 00:00:00");
        } catch (ParseException e) {
            // 捕获异常并抛出 KDException
            throw new KDException(e, BosErrorCode.systemError);
        }

    }

    /**
     * 获取实体下启用的字段映射关系
     *
     * @param entity 实体编码
     * @return 映射关系
     */
    private Map<String, Map<String, String>> getKeyPoint_BizFieldMapping(String entity) {
        // Returns an empty map rather than null when nothing is found, which compare treats as
        // having no mapping.
        Map<String, Map<String, String>> keyPoint_BizFieldMap = new HashMap<>();

        QFilter entityFilter = new QFilter("entity.number", "=", entity);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // One mscon_bizmapping record is loaded whose entity number equals the given entity name
        // and whose enable flag is 1.
        DynamicObject bizMapping = BusinessDataServiceHelper.loadSingle("mscon_bizmapping",
            new QFilter[]{entityFilter, enableFilter});
        if (bizMapping != null) {
            DynamicObjectCollection entrys = bizMapping.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                DynamicObject vardata = entry.getDynamicObject("vardata");
                String bizFieldNumber = entry.getString("bizfieldnumber");
                String settings = entry.getString("settings_tag");
                // Rows without element data are skipped, and a later row with the same element
                // number replaces an earlier one.
                if (vardata != null) {
                    Map<String, String> bizField = new HashMap<>();
                    String varNumber = vardata.getString("number");
                    // A row with no business field number still gets an entry, but an empty one,
                    // and settings are stored only alongside a field.
                    if (StringUtils.isNotEmpty(bizFieldNumber)) {
                        bizField.put("field", bizFieldNumber);

                        if (StringUtils.isNotEmpty(settings)) {
                            bizField.put("settings", settings);
                        }
                    }
                    keyPoint_BizFieldMap.put(varNumber, bizField);
                }

            }

        }

        return keyPoint_BizFieldMap;
    }
}
