/*
 * Reads the extraction confidence from the parameter settings entity and returns it in a one-entry
 * map, or null when no settings exist.
 */
package kd.conc.conbs.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 参数设置
 */
public class ParamSettingsInfoHelper {

    /**
     * @return {"confidence": 置信度}，没有参数设置时为 null
     */
    public static Map<String, Object> getExtractParams() {
        // An empty filter array means no condition. Which settings row is returned when several
        // exist is not fixed here.
        DynamicObject settings = BusinessDataServiceHelper.loadSingle("mscon_paramsettings", new QFilter[0]);
        if (settings == null) {
            return null;
        }
        Map<String, Object> params = new HashMap<>(2);
        // The value is passed on uncast, in whatever type the settings field stores.
        params.put("confidence", settings.get("confidence"));
        return params;
    }
}
