/*
 * Describes one variable to extract. Number, name and type are fixed at construction, while the
 * group and the two rules are filled in later through setters. `ExtractServiceImplTest` checks
 * items built from a scheme by reading number, type, name and extract rule back from them.
 */
package kd.conc.conbs.common.pojo.extract;

/**
 * 提取项：变量编码、名称、类型（A 表头值，B 表格列）及提取、输出规则
 */
public class ExtractItem {

    private final String number;

    private final String name;

    private final String type;

    /**
     * Null until `setGroupId` is called, and `groupNumber` below likewise.
     */
    private String groupId;

    private String groupNumber;

    /**
     * In the tests this holds the scheme row's extract rule, e.g. `"rule xj_name"`.
     */
    private String extractRule;

    private String outPutRule;

    public ExtractItem(String number, String name, String type) {
        this.number = number;
        this.name = name;
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public String getExtractRule() {
        return extractRule;
    }

    public void setExtractRule(String extractRule) {
        this.extractRule = extractRule;
    }

    public String getOutPutRule() {
        return outPutRule;
    }

    public void setOutPutRule(String outPutRule) {
        this.outPutRule = outPutRule;
    }
}
