/*
 * Calls `ExtractService.createExtractTask` through dispatch and checks both outcomes. The first
 * case expects a record with status `"2"`, the source entity and bill, a start time and one parent
 * row per scheme variable. It also expects a request to the extractor carrying the url, contract
 * type, confidence and callback service name, and a parameter map cached under the extractor task
 * id that `convert` turns back into an equal `ExtractParam`. The second case expects an exact
 * error map for an entity with no scheme.
 */
package kd.conc.conbs.business.service.extract;

import static kd.conc.conbs.ExtractFixture.JOB;
import static kd.conc.conbs.ExtractFixture.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.conc.conbs.ExtractFixture;
import kd.conc.conbs.TestHost;
import kd.conc.conbs.business.helper.MsconAppCacheHelper;
import kd.conc.conbs.business.helper.ParamSettingsInfoHelper;
import kd.conc.conbs.common.pojo.extract.ExtractItem;
import kd.conc.conbs.common.pojo.extract.ExtractParam;
import kd.conc.conbs.mservice.llm.AsyncGptExtractCallBackService;

class ExtractServiceImplTest {

    @Test
    void createExtractTaskSavesARunningRecordSubmitsAndCachesItsParameters() throws Exception {
        // Loads at most one settings row. If there is none, one is saved with confidence 80, and
        // `confidence` holds the value every later check expects.
        DynamicObject[] settings = BusinessDataServiceHelper.load("mscon_paramsettings", null, new QFilter[0], null, 1);
        Object confidence = settings.length > 0 ? settings[0].get("confidence")
                : TestHost.save("mscon_paramsettings", "confidence", 80).get("confidence");
        // `JOB` is a compile-time constant, so reading it does not initialize `ExtractFixture`.
        // Its scheme data is created by the `map(...)` call below, which runs before
        // `createExtractTask`.
        long billId = (Long) TestHost.save(JOB, "billno", "HT-0004").getPkValue();
        String url = TestHost.docx("j4.docx", "合同正文");
        Map<String, Object> params = map("confidence", ParamSettingsInfoHelper.getExtractParams().get("confidence"),
                "contracttype", "采购合同");

        Map<String, Object> result = TestHost.call("ExtractService", "createExtractTask", url, JOB, billId, params);

        assertEquals("success", result.get("status"));
        DynamicObject record = ExtractFixture.record(result.get("data"));
        // `"2"` is the status expected right after creation, before any callback.
        assertEquals("2", record.getString("executionstatus"));
        assertEquals(JOB, record.getString("extractsrcentity"));
        assertEquals(billId, record.getLong("extractsrcbillid"));
        assertNotNull(record.getDate("biztimebegin"));
        List<String> rows = record.getDynamicObjectCollection("extinfoentry").stream()
                .map(row -> row.getLong("pid") + ":" + row.getString("vardata.number")).collect(Collectors.toList());
        // All three rows have pid 0: only parents exist before a callback, in the scheme's row
        // order.
        assertEquals("[0:xj_name, 0:xj_amount, 0:xj_stage]", rows.toString());

        List<Map<String, Object>> requests = TestHost.extractor().getRequests();
        // Takes the last request, which is this test's only while no other submission runs in
        // between.
        Map<String, Object> request = requests.get(requests.size() - 1);
        assertEquals(url, request.get("url"));
        assertEquals("采购合同", request.get("contractType"));
        assertEquals(confidence, request.get("confidence"));
        assertEquals("AsyncGptExtractCallBackService", request.get("callBackService"));

        // The cache entry keyed by the extractor task id is a Map; its `taskId` equals the
        // record's bill number.
        ExtractParam param = AsyncGptExtractCallBackService.convert(
                MsconAppCacheHelper.get((String) request.get("taskId"), Map.class));
        assertEquals(result.get("data"), param.getTaskId());
        assertEquals(url, param.getUrl());
        assertEquals(String.valueOf(billId), param.getBillId());
        assertEquals(confidence, param.getConfidence());
        // The schema id is read as a `Number` and must equal the record's `pickscheme`.
        assertEquals(record.getLong("pickscheme"), ((Number) param.getSchema().getSchemaId()).longValue());
        assertEquals("[xj_name A 合同名称 rule xj_name, xj_amount A 合同金额 rule xj_amount, xj_stage B 付款阶段 rule xj_stage]",
                param.getSchema().getExtractItems().stream().map(ExtractServiceImplTest::text).collect(Collectors.toList()).toString());
    }

    @Test
    void billEntityWithoutSchemeGivesTheError() {
        Object billId = TestHost.save("conbs_testbill", "billno", "HT-0005").getPkValue();
        Map<String, Object> result = TestHost.call("ExtractService", "createExtractTask", "none.docx", "conbs_testbill",
                billId, map("confidence", 90, "contracttype", "采购合同"));
        // Whole-map equality, so the result must hold exactly these two keys.
        assertEquals(map("status", "error", "msg", "未匹配到智能提取方案。"), result);
    }

    /**
     * Formats an item as number, type, name and rule separated by spaces, matching the expected
     * string above.
     */
    private static String text(ExtractItem item) {
        return item.getNumber() + " " + item.getType() + " " + item.getName() + " " + item.getExtractRule();
    }
}
