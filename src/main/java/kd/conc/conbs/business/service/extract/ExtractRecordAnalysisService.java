/*
 * Turns a saved extraction record into the structure the page fills back: header variables as
 * number/name/value entries, and table variables as rows grouped per sub-entity. Entry rows with
 * pid 0 are variable rows; rows with a pid are value rows of that parent, kept in entry order.
 * Table variables are grouped by the sub-entity that holds their business field, using the enabled
 * business mappings of the bill entity. Their value lists are then laid side by side into rows.
 */
package kd.conc.conbs.business.service.extract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 提取记录解析：把填充结果整理为页面回填的数据
 */
public class ExtractRecordAnalysisService {

    /**
     * Used both to filter business mappings and to read the bill entity's metadata.
     */
    private final String entityname;

    public ExtractRecordAnalysisService(long billid, String entityname) {
        this.entityname = entityname;
    }

    /**
     * @return {"head":[{number, name, value}], "entrys":[{"fields":[{number, name}], "values":[{number: value}]}]}，
     * 空值为 ""
     */
    public Map<String, Object> returnExtractData(DynamicObject extractRecord) {
        DynamicObjectCollection extinfoentry = extractRecord.getDynamicObjectCollection("extinfoentry");
        //父行ID -> 子行的填充结果，按行序
        Map<Long, List<String>> sonValues = new HashMap<>(8);
        for (DynamicObject row : extinfoentry) {
            if (row.getLong("pid") != 0L) {
                sonValues.computeIfAbsent(row.getLong("pid"), k -> new ArrayList<>()).add(fillValue(row));
            }
        }
        List<Map<String, Object>> head = new ArrayList<>();
        //表格变量编码 -> 父行
        Map<String, DynamicObject> tableVars = new HashMap<>(8);
        for (DynamicObject row : extinfoentry) {
            DynamicObject varData = row.getDynamicObject("vardata");
            // Child rows, and parent rows with no linked variable, are skipped here.
            if (row.getLong("pid") != 0L || varData == null) {
                continue;
            }
            // Type "A" is a header variable; every other type is treated as a table variable. If
            // two parent rows share a variable number, the later one wins in tableVars.
            if ("A".equals(varData.getString("type"))) {
                Map<String, Object> headValue = varField(varData);
                headValue.put("value", fillValue(row));
                head.add(headValue);
            } else {
                tableVars.put(varData.getString("number"), row);
            }
        }
        List<Map<String, Object>> entrys = new ArrayList<>();
        // A table variable with no mapped sub-entity field is in no group and does not appear in
        // entrys.
        for (List<String> varNumbers : groupBySubEntity(tableVars).values()) {
            List<Map<String, Object>> fields = new ArrayList<>();
            List<List<String>> columns = new ArrayList<>();
            int rowSize = 0;
            for (String varNumber : varNumbers) {
                DynamicObject parentRow = tableVars.get(varNumber);
                fields.add(varField(parentRow.getDynamicObject("vardata")));
                // A parent with no child rows gets an empty column.
                columns.add(sonValues.getOrDefault(parentRow.getLong("id"), new ArrayList<>(0)));
                // The row count is the longest column; shorter columns are padded with "" below.
                // For example, columns of 3 and 1 values give 3 rows, and the second column is ""
                // in rows 2 and 3.
                rowSize = Math.max(rowSize, columns.get(columns.size() - 1).size());
            }
            List<Map<String, Object>> values = new ArrayList<>(rowSize);
            for (int i = 0; i < rowSize; i++) {
                Map<String, Object> rowValue = new LinkedHashMap<>();
                for (int j = 0; j < varNumbers.size(); j++) {
                    List<String> column = columns.get(j);
                    // Keys follow the group's varNumbers order, which LinkedHashMap keeps.
                    rowValue.put(varNumbers.get(j), i < column.size() ? column.get(i) : "");
                }
                values.add(rowValue);
            }
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("fields", fields);
            entry.put("values", values);
            entrys.add(entry);
        }
        Map<String, Object> extractData = new LinkedHashMap<>();
        extractData.put("head", head);
        extractData.put("entrys", entrys);
        return extractData;
    }

    /**
     * 按业务映射，把表格变量归到其业务字段所在的子实体，按子实体的字段顺序
     */
    private Map<String, List<String>> groupBySubEntity(Map<String, DynamicObject> tableVars) {
        Map<String, List<String>> groups = new LinkedHashMap<>();
        // Returning early avoids an "in" query with no values.
        if (tableVars.isEmpty()) {
            return groups;
        }
        QFilter filter = new QFilter("entryentity.vardata.number", "in", tableVars.keySet());
        filter.and(new QFilter("entity", "=", entityname));
        filter.and(new QFilter("enable", "=", Boolean.TRUE));
        // Queries the enabled mappings of this entity that reference the table variables. Each
        // result row pairs a variable number with its business field.
        DynamicObjectCollection bizMappings = QueryServiceHelper.query("mscon_bizmapping",
                "entryentity.vardata.number,entryentity.bizfieldnumber", new QFilter[]{filter});
        //业务字段 -> 变量编码
        Map<String, String> varData4BizMap = new HashMap<>(8);
        for (DynamicObject bizMapping : bizMappings) {
            // Only the field part before the first dot is kept, so "supplier.number" becomes
            // "supplier". If two variables map to the same field, the later one wins.
            varData4BizMap.put(bizMapping.getString("entryentity.bizfieldnumber").split("\\.")[0],
                    bizMapping.getString("entryentity.vardata.number"));
        }
        // Entries are walked in metadata order and fields in each entry's order, which fixes both
        // the group order and the column order.
        for (Map.Entry<String, EntityType> entry : EntityMetadataCache.getDataEntityType(entityname).getEntries().entrySet()) {
            for (String fieldKey : entry.getValue().getFields().keySet()) {
                if (varData4BizMap.containsKey(fieldKey)) {
                    groups.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(varData4BizMap.get(fieldKey));
                }
            }
        }
        return groups;
    }

    private static Map<String, Object> varField(DynamicObject varData) {
        Map<String, Object> field = new LinkedHashMap<>();
        field.put("number", varData.getString("number"));
        field.put("name", varData.getString("name"));
        return field;
    }

    /**
     * A null result becomes "", so the output never holds null values.
     */
    private static String fillValue(DynamicObject row) {
        String value = row.getString("bfbillresult_tag");
        return value == null ? "" : value;
    }
}
