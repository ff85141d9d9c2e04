package kd.conc.conbs.business.helper;

import java.util.Map;

public class ParamSettingsInfoHelper {

    public static Map<String, Object> getExtractParams() {
        throw new UnsupportedOperationException("issue 5");
    }
}
