package kd.conc.conbs.business.helper;

import java.util.List;

import kd.bos.entity.MainEntityType;

public class TextConvertHelper {

    public static Object convert(MainEntityType entityType, String fieldKey, String text) {
        throw new UnsupportedOperationException("issue 8");
    }

    public static List<Object> convertTextToItemClassBaseData(MainEntityType entityType, String targetEntity, String fieldKey, String text) {
        throw new UnsupportedOperationException("issue 8");
    }
}
