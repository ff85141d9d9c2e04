/*
 * Bundles one extraction run: the scheme, the record's bill number, the attachment url, the source
 * bill id and entity, the items to extract and a confidence threshold. Only `taskId` is final. The
 * test rebuilds an instance from the cache through `AsyncGptExtractCallBackService.convert` and
 * checks each of these values against what `createExtractTask` was given.
 */
package kd.conc.conbs.common.pojo.extract;

import java.util.List;

/**
 * 提取任务参数，taskId 为提取记录的单据编号
 */
public class ExtractParam {

    private ExtractSchema schema;

    private final String taskId;

    private String url;

    /**
     * Held as a String; the test compares it with `String.valueOf` of the bill's long primary key.
     */
    private String billId;

    private String entity;

    /**
     * Kept separately from `schema.getExtractItems()`; nothing in this class keeps the two lists
     * in step.
     */
    private List<ExtractItem> extractElements;

    /**
     * A wrapper type, so it is null until set. The test expects it to equal the confidence from
     * the parameter settings.
     */
    private Integer confidence;

    public ExtractParam(ExtractSchema schema, String taskId) {
        this.schema = schema;
        this.taskId = taskId;
    }

    public ExtractSchema getSchema() {
        return schema;
    }

    public void setSchema(ExtractSchema schema) {
        this.schema = schema;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public List<ExtractItem> getExtractElements() {
        return extractElements;
    }

    public void setExtractElements(List<ExtractItem> extractElements) {
        this.extractElements = extractElements;
    }

    public Integer getConfidence() {
        return confidence;
    }

    public void setConfidence(Integer confidence) {
        this.confidence = confidence;
    }
}
