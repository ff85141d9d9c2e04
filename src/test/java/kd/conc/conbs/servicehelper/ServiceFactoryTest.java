/*
 * Checks ServiceFactory lookup by name and the grey-license upgrade hook. A registered name
 * returns the same DataValidServiceImpl instance on every call, while an unknown name throws with
 * that name quoted in the message. The upgrade call, made through TestHost, must return an
 * unsuccessful result whose error info mentions licenseGrayControl.
 */
package kd.conc.conbs.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;
import kd.conc.conbs.TestHost;
import kd.conc.conbs.mservice.valid.DataValidServiceImpl;

class ServiceFactoryTest {

    @Test
    void registeredNameGivesItsSingletonAndUnknownNameThrows() {
        Object first = ServiceFactory.getService("DataValidService");
        assertTrue(first instanceof DataValidServiceImpl);
        // assertSame requires the very same object, not merely an equal one, on the second lookup.
        assertSame(first, ServiceFactory.getService("DataValidService"));
        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("NoSuchService"));
        assertEquals("“NoSuchService”对应的服务实现未找到。", e.getMessage());
    }

    @Test
    void greyLicenseUpgradeReportsTheRefusedParse() {
        UpgradeResult result = TestHost.call("ConcGreyLicenseUpgradeService", "beforeExecuteSqlWithResult",
                "1.0", "1", "conc", "upgrade.sql");
        // The result is expected to fail, and the assertion message prints the full error info
        // when the keyword is missing.
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("licenseGrayControl"), result.getErrorInfo());
    }
}
