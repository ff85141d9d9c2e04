// Stand-in for the "ai"/"gai" application of the host: keeps what it is asked; there is no model here.
package kd.ai.gai.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;

public class ServiceFactory {

    private static final Map<String, String> SERVICES = new HashMap<>();

    static {
        SERVICES.put("GaiPrivacyService", "kd.ai.gai.service.GaiPrivacyService");
        SERVICES.put("GaiLLMService", "kd.ai.gai.service.GaiLLMService");
        SERVICES.put("GaiExtractService", "kd.ai.gai.service.GaiExtractService");
    }

    public static Object getService(String serviceName) {
        String className = SERVICES.get(serviceName);
        if (className == null) {
            throw new IllegalArgumentException(serviceName);
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
