/*
 * Holds the input for creating an inspection task: the text or attachment url, source bill id and
 * entity, inspection position, contract type, red-line clauses as string maps, and the contract
 * subjects. Every field except `subjects` has a setter. `subjects` is created here and has no
 * setter, so callers fill it through `getSubjects().add(...)`.
 */
package kd.conc.conbs.common.pojo.inspect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 创建审查任务的参数
 */
public class BulidSchemaParam {

    private String content;

    private String url;

    /**
     * Primitive, so an unset id reads as 0 rather than null.
     */
    private long billId;

    private String entity;

    private String inspectPosition;

    private String contractType;

    /**
     * Null until set, unlike `subjects`, which is never null.
     */
    private List<Map<String, String>> redClauseMapList;

    private final List<Subject> subjects = new ArrayList<>(4);

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getInspectPosition() {
        return inspectPosition;
    }

    public void setInspectPosition(String inspectPosition) {
        this.inspectPosition = inspectPosition;
    }

    public String getContractType() {
        return contractType;
    }

    public void setContractType(String contractType) {
        this.contractType = contractType;
    }

    public List<Map<String, String>> getRedClauseMapList() {
        return redClauseMapList;
    }

    public void setRedClauseMapList(List<Map<String, String>> redClauseMapList) {
        this.redClauseMapList = redClauseMapList;
    }

    /**
     * Returns the live list, so any change a caller makes alters this object.
     */
    public List<Subject> getSubjects() {
        return subjects;
    }
}
