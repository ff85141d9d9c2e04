/*
 * Parameters for one LLM inspection. The task id is fixed at construction, and the content,
 * business type, position and privacy map are set afterwards.
 */
package kd.conc.conbs.common.pojo.inspect.param;

import java.util.Map;

/**
 * 大模型审查参数：审查任务ID及待审查的文本
 */
public class LLMInspectParam {

    private final String taskId;

    private String content;

    private String bizType;

    private String position;

    /**
     * Null until set, and so are `content`, `bizType` and `position`.
     */
    private Map<String, String> privacyInfo;

    public LLMInspectParam(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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
