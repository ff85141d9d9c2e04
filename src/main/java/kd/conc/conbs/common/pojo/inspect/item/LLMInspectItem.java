/*
 * An inspection item as sent to the LLM. It adds a name, a rule, a search rule, a business type, a
 * position and a per-item privacy map to the id and code of `InspectItem`. Every field is a plain
 * property, null until its setter is called.
 */
package kd.conc.conbs.common.pojo.inspect.item;

import java.util.Map;

/**
 * 大模型审查项
 */
public class LLMInspectItem extends InspectItem {

    private String name;

    private String rule;

    private String searchRule;

    private String bizType;

    private String position;

    /**
     * Null until set. It has the same `Map<String, String>` shape as the map
     * `LLMRequestProxy.send` takes, and that method accepts null.
     */
    private Map<String, String> privacyInfo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public String getSearchRule() {
        return searchRule;
    }

    public void setSearchRule(String searchRule) {
        this.searchRule = searchRule;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public Map<String, String> getPrivacyInfo() {
        return privacyInfo;
    }

    public void setPrivacyInfo(Map<String, String> privacyInfo) {
        this.privacyInfo = privacyInfo;
    }
}
