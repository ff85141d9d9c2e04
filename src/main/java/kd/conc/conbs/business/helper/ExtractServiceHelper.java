package kd.conc.conbs.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.conc.conbs.common.pojo.extract.ExtractItem;
import kd.conc.conbs.common.pojo.extract.ExtractSchema;

public class ExtractServiceHelper {

    public static ExtractSchema matchExtractSchema(DynamicObject bill) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static Map<String, Object> bookMarkExtract(String entity, String url, List<ExtractItem> extractItems) {
        throw new UnsupportedOperationException("issue 6");
    }
}
