package kd.conc.conbs.business.helper;

import kd.conc.conbs.common.pojo.Result;
import kd.conc.conbs.common.pojo.inspect.BulidSchemaParam;

public class InspectServiceHelper {

    public static Result createInspectTask(BulidSchemaParam param) {
        throw new UnsupportedOperationException("issue 3");
    }
}
