/*
 * Tests the extract service in two parts. The first is the order of its entry checks: empty input,
 * then the privacy agreement, then the licence. The second is how isChange and
 * getHasChangeVarDataNum compare the data a page sends back with the stored extract record.
 * extractData builds that data from the record through ExtractRecordAnalysisService. page wraps it
 * as JSON under "datajson" with the task id and bill id. changed returns the set of field numbers
 * the service reports as different. Task arrays from ExtractFixture carry the record task id at
 * [0], a cache key at [1] and the bill id at [2].
 */
package kd.conc.conbs.mservice.featrue;

import static kd.conc.conbs.ExtractFixture.JOB;
import static kd.conc.conbs.ExtractFixture.RULE;
import static kd.conc.conbs.ExtractFixture.answer;
import static kd.conc.conbs.ExtractFixture.list;
import static kd.conc.conbs.ExtractFixture.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.conc.conbs.ExtractFixture;
import kd.conc.conbs.TestHost;
import kd.conc.conbs.business.service.extract.ExtractRecordAnalysisService;

class IntelligentExtractServiceTest {

    @Test
    void extractAnswersEmptyInputThenPrivacyThenLicence() throws Exception {
        Map<String, Object> result = TestHost.call("IntelligentExtractService", "extract", map());
        assertEquals(map("success", "false", "errermessage", "入参参数为空，请检查数据后重试，或联系管理员处理。"), result);

        Map<String, Object> input = map("url", TestHost.docx("j3.docx", "正文"), "entityname", JOB,
                "billid", TestHost.save(JOB, "billno", "HT-0003").getPkValue(), "contracttype", "采购合同");
        // With privacy not agreed, the failure comes before the licence check. Only the start of
        // the message is asserted.
        TestHost.privacy().setUserAgree(false);
        result = TestHost.call("IntelligentExtractService", "extract", input);
        assertEquals("false", result.get("success"));
        assertTrue(((String) result.get("errermessage")).startsWith("未签署隐私协议，请切换至单据列表页"), (String) result.get("errermessage"));

        TestHost.privacy().setUserAgree(true);
        result = TestHost.call("IntelligentExtractService", "extract", input);
        assertEquals(map("success", "false", "errermessage", "未购买“ICAG”许可，请联系管理员。"), result);
    }

    @Test
    void pageSendingTheExtractDataBackIsUnchangedAndChangedValuesAreReported() throws Exception {
        Object[] task = ExtractFixture.finishedJobTask();
        Map<String, Object> data = extractData(task, JOB);
        // The data has a head list of number, name and value, and an entrys list of field
        // definitions with value rows. The amount is held as the text "1000".
        assertEquals("{\"head\":[{\"number\":\"xj_name\",\"name\":\"合同名称\",\"value\":\"采购合同\"},"
                + "{\"number\":\"xj_amount\",\"name\":\"合同金额\",\"value\":\"1000\"}],"
                + "\"entrys\":[{\"fields\":[{\"number\":\"xj_stage\",\"name\":\"付款阶段\"}],"
                + "\"values\":[{\"xj_stage\":\"首付\"},{\"xj_stage\":\"中期\"},{\"xj_stage\":\"尾款\"}]}]}", SerializationUtils.toJsonString(data));
        // Sending the unchanged data back reports no change.
        assertFalse((Boolean) TestHost.call("IntelligentExtractService", "isChange", page(task, JOB, data)));

        // 页面上的数值按其文本比较
        head(data, 1).put("value", 1000);
        head(data, 0).put("value", "另一合同");
        rows(data, 0).get(1).put("xj_stage", "进度款");
        assertTrue((Boolean) TestHost.call("IntelligentExtractService", "isChange", page(task, JOB, data)));
        assertEquals(new HashSet<>(Arrays.asList("xj_name", "xj_stage")), changed(task, JOB, data));

        // A task still running, or a bill id of -1 that matches no bill, reports an empty set even
        // for data that differs.
        Object[] running = ExtractFixture.task(JOB, "正文");
        assertEquals(Collections.emptySet(), changed(running, JOB, extractData(task, JOB)));
        Object[] noBill = {task[0], task[1], -1L};
        assertEquals(Collections.emptySet(), changed(noBill, JOB, extractData(task, JOB)));
    }

    @Test
    void headValuesCompareAsTextAndTablesByLengthAndPosition() throws Exception {
        // 空的表头值与补空的表格值也原样往返
        Object[] task = ExtractFixture.task(RULE, "正文");
        // Judging by the callback tests, the four maps are nlp head, nlp entry, llm head and llm
        // entry answers. "不知道" is dropped as a placeholder, and xr_c2 is padded with "" to xr_c1's
        // two rows.
        answer((String) task[1], map("xr_h2", "不知道"), map("xr_c1", list("a", "b"), "xr_c2", list("1")), map(), map());
        Map<String, Object> data = extractData(task, RULE);
        assertEquals("", head(data, 1).get("value"));
        assertEquals(Collections.emptySet(), changed(task, RULE, data));
        // 页面上的空值（null）同空文本
        head(data, 1).put("value", null);
        // WriteMapNullValue in page keeps these nulls as JSON nulls, so the service sees the keys
        // with null values and treats them as "".
        rows(data, 0).get(1).put("xr_c2", null);
        assertEquals(Collections.emptySet(), changed(task, RULE, data));

        // A third row changes the table length, so every column of the table is reported, not only
        // the added cells.
        rows(data, 0).add(map("xr_c1", "c", "xr_c2", ""));
        assertEquals(new HashSet<>(Arrays.asList("xr_c1", "xr_c2")), changed(task, RULE, data));
        rows(data, 0).remove(2);
        // Shrinking to one row that still matches the first stored row also reports both columns,
        // because rows are compared by count and then by position.
        rows(data, 0).remove(1);
        assertEquals(new HashSet<>(Arrays.asList("xr_c1", "xr_c2")), changed(task, RULE, data));

        data = extractData(task, RULE);
        // xr_h1 had no answer and is already "", so only xr_h2 is reported. A missing "entrys"
        // list is not counted as a change.
        head(data, 0).put("value", "");
        head(data, 1).put("value", "乙方");
        data.remove("entrys");
        assertEquals(Collections.singleton("xr_h2"), changed(task, RULE, data));
    }

    private static Map<String, Object> extractData(Object[] task, String entity) {
        // task[2] is the bill id, and the record is found from task[0].
        return new ExtractRecordAnalysisService((Long) task[2], entity).returnExtractData(ExtractFixture.record(task[0]));
    }

    private static Map<String, Object> page(Object[] task, String entity, Map<String, Object> data) {
        return map("billid", task[2], "entityname", entity,
                "datajson", JSON.toJSONString(map("taskid", task[0], "data", data), SerializerFeature.WriteMapNullValue));
    }

    private static Object changed(Object[] task, String entity, Map<String, Object> data) {
        // Returns Object because the service's answer is compared directly with a Set.
        return TestHost.call("IntelligentExtractService", "getHasChangeVarDataNum", page(task, entity, data));
    }

    private static Map<String, Object> head(Map<String, Object> data, int index) {
        return ((List<Map<String, Object>>) data.get("head")).get(index);
    }

    private static List<Map<String, Object>> rows(Map<String, Object> data, int entry) {
        return (List<Map<String, Object>>) ((List<Map<String, Object>>) data.get("entrys")).get(entry).get("values");
    }
}
