/*
 * Runs as an upgrade hook before upgrade SQL executes. It asks LicenseGrayServiceHelper to parse a
 * fixed grey-license control config file and turns the result into an UpgradeResult, logging at
 * start and end. A null parse result becomes a failure with a fixed error text; otherwise the
 * parse's success flag and message are passed through.
 */
package kd.conc.conbs.mservice.upgrade;

import kd.bos.license.api.LicenseConfigParseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;

public class ConcGreyLicenseUpgradeServiceImpl implements IUpgradeService {

    private static final Log log = LogFactory.getLog(ConcGreyLicenseUpgradeServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration,
                                                    String dbKey, String sqlFileName) {
        log.info("合同云灰度许可升级...开始");

        UpgradeResult upgradeResult = new UpgradeResult();
        LicenseConfigParseResult parseResult = LicenseGrayServiceHelper.parseLicenseGrayControlFile("/grayConfig/licenseGrayControl_constellation_PMSM.config");
        if (parseResult == null) {
            log.info("合同云灰度许可升级...结束，返回值为空");
            upgradeResult.setSuccess(false);
            upgradeResult.setErrorInfo("return data is null");
            return upgradeResult;
        }
        Boolean success = parseResult.getSuccess();
        upgradeResult.setSuccess(success);
        // Error info is copied only when the flag is explicitly FALSE, so a null flag is set as it
        // is and no error text is added.
        if (Boolean.FALSE.equals(success)) {
            upgradeResult.setErrorInfo(parseResult.getMsg());
        }
        log.info("合同云灰度许可升级...结束：" + success + " " + parseResult.getMsg());
        return upgradeResult;
    }

}
