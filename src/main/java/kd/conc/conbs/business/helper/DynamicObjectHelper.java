package kd.conc.conbs.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectHelper {

    public static Object getValue4Head(DynamicObject bill, Map<String, String> bizFieldInfo, boolean display) {
        throw new UnsupportedOperationException("issue 8");
    }
}
