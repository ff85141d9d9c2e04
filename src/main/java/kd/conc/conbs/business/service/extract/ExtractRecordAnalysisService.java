package kd.conc.conbs.business.service.extract;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtractRecordAnalysisService {

    public ExtractRecordAnalysisService(long billid, String entityname) {
    }

    public Map<String, Object> returnExtractData(DynamicObject extractRecord) {
        throw new UnsupportedOperationException("issue 7");
    }
}
