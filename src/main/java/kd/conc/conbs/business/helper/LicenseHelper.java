/*
 * Checks the "ICAG" license group through the platform license service and wraps the outcome in a
 * two-key map.
 */
package kd.conc.conbs.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 智能合同云服务许可校验
 */
public class LicenseHelper {

    private static final String ICAG_LICENSE_GROUP = "ICAG";

    /**
     * @return {status: 是否有许可, msg: 无许可时的提示}
     */
    public static Map<String, Object> checkICAGLicense() {
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(ICAG_LICENSE_GROUP);
        Map<String, Object> result = new HashMap<>(2);
        // Boolean.TRUE.equals treats a null hasLicense as false, so status is never null.
        result.put("status", Boolean.TRUE.equals(checkResult.getHasLicense()));
        // The message is copied as given, whether or not the license check passed.
        result.put("msg", checkResult.getMsg());
        return result;
    }
}
