/*
 * Maps a short service name to a fully qualified implementation class name through a fixed table,
 * then returns the singleton instance that the platform's type container registers for that class.
 */
package kd.conc.conbs.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * 服务工厂
 */
public class ServiceFactory {

    /**
     * Evaluates to "kd.conc.conbs.mservice.", the prefix for most entries below.
     */
    private static final String PATH = String.format("kd.%s.%s.mservice.", "conc", "conbs");

    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        serviceMap.put("AsyncGptCallBackService", PATH + "llm.AsyncGptCallBackService");
        serviceMap.put("AsyncGptSearchCallBackService",PATH + "llm.AsyncGptSearchCallBackService");
        serviceMap.put("AsyncGptInspectCallBackService",PATH + "llm.AsyncGptInspectCallBackService");
        serviceMap.put("AsyncGptExtractCallBackService",PATH + "llm.AsyncGptExtractCallBackService");
        // The replace swaps the package segment, giving
        // "kd.conc.conbs.business.service.extract.ExtractServiceImpl".
        serviceMap.put("ExtractService",PATH.replace("mservice","business.service") + "extract.ExtractServiceImpl");
        serviceMap.put("DataValidService",PATH + "valid.DataValidServiceImpl");
        serviceMap.put("IntelligentExtractService",PATH + "featrue.IntelligentExtractService");
        serviceMap.put("IntelligentExamineService",PATH + "featrue.IntelligentExamineService");
        serviceMap.put("ConcGreyLicenseUpgradeService",PATH + "upgrade.ConcGreyLicenseUpgradeServiceImpl");
    }

    public static <T> T getService(Class<T> clazz) {
        // Looks up by simple name only, so the requested type's simple name must equal a map key;
        // the cast is unchecked.
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {

        String className = serviceMap.get(serviceName);
        // An unregistered name throws with a localized message instead of returning null.
        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("“%s”对应的服务实现未找到。", "ServiceFactory_0", "conc-conbs-mservice", new Object[0]), serviceName));
        }

        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
