/*
 * Describes one smart extraction scheme. Its id is fixed at construction, and the bill number,
 * method, entity, name, number, description and item list are set later. `ExtractServiceImplTest`
 * reads the id as a `Number` and compares it with the record's `pickscheme`.
 */
package kd.conc.conbs.common.pojo.extract;

import java.util.List;

/**
 * 智能提取方案
 */
public class ExtractSchema {

    /**
     * Typed `Object` so any key type fits. Callers that need a number must cast it, as the test
     * does with `((Number) ...).longValue()`.
     */
    private final Object schemaId;

    private String billNo;

    private String method;

    private String entity;

    private String schemaName;

    private String schemaNumber;

    private String desc;

    /**
     * The setter stores the given list reference. The test expects its items in the same order as
     * the scheme's rows.
     */
    private List<ExtractItem> extractItems;

    public ExtractSchema(Object schemaId) {
        this.schemaId = schemaId;
    }

    public Object getSchemaId() {
        return schemaId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public List<ExtractItem> getExtractItems() {
        return extractItems;
    }

    public void setExtractItems(List<ExtractItem> extractItems) {
        this.extractItems = extractItems;
    }
}
