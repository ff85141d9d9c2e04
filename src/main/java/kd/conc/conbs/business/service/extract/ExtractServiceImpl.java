package kd.conc.conbs.business.service.extract;

import java.util.Map;

public class ExtractServiceImpl {

    public Map<String, Object> createExtractTask(String url, String entity, long billId, Map<String, Object> params) {
        throw new UnsupportedOperationException("issue 5");
    }
}
