// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

/**
 * 许可服务不在这里：许可检查总是拒绝。
 */
public class LicenseServiceHelper {

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(Boolean.FALSE, "未购买“" + groupNumber + "”许可，请联系管理员。");
    }
}
