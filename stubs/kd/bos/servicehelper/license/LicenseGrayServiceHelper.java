// Stand-in for the host platform (kd.bos): not the real host, only what this module calls.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseConfigParseResult;

/**
 * 许可服务不在这里：灰度许可文件的解析总是拒绝。
 */
public class LicenseGrayServiceHelper {

    public static LicenseConfigParseResult parseLicenseGrayControlFile(String path) {
        return new LicenseConfigParseResult(Boolean.FALSE, "许可服务不可用，无法解析灰度许可文件：" + path);
    }
}
