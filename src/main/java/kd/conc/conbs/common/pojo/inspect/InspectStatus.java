/*
 * Two result states; `Result` stores their strings, and the tests compare a result's status with
 * `"success"` or `"error"`.
 */
package kd.conc.conbs.common.pojo.inspect;

/**
 * 审查结果状态
 */
public enum InspectStatus {

    SUCCESS("success"),

    ERROR("error");

    private final String status;

    InspectStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
