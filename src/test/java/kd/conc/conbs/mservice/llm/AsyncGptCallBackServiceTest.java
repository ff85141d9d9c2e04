/*
 * Tests how model answers, delivered through each request's callBackService "callBack", fill the
 * examine rows and finish the record. An item with a search rule first gets one search request per
 * shard, and items that share the same search rule share those searches. Its single review
 * request, listing the found paragraphs as ids such as "p1", is sent only after every shard's
 * search is answered. Items without a search rule, and red clauses, are reviewed per shard
 * straight away. Rows end as "A", "B" or "C", and once every row is answered the record turns from
 * "2" to "0" with its pass and fail counts.
 */
package kd.conc.conbs.mservice.llm;

import static kd.conc.conbs.mservice.featrue.IntelligentExamineServiceTest.LONG;
import static kd.conc.conbs.mservice.featrue.IntelligentExamineServiceTest.PARTA;
import static kd.conc.conbs.mservice.featrue.IntelligentExamineServiceTest.entity;
import static kd.conc.conbs.mservice.featrue.IntelligentExamineServiceTest.param;
import static kd.conc.conbs.mservice.featrue.IntelligentExamineServiceTest.record;
import static kd.conc.conbs.mservice.featrue.IntelligentExamineServiceTest.requests;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.conc.conbs.TestHost;
import kd.conc.conbs.business.helper.InspectServiceHelper;
import kd.conc.conbs.business.helper.MsconAppCacheHelper;
import kd.conc.conbs.common.pojo.inspect.BulidSchemaParam;

class AsyncGptCallBackServiceTest {

    /**
     * Each item is {number, review rule, search rule}. PAY and PAYWAY share "付款条款", so two shards
     * give two search requests that serve both.
     */
    private static final String[] PAY = {"PAY", "付款期限不超过三十日", "付款条款"};

    private static final String[] PAYWAY = {"PAYWAY", "付款方式为转账", "付款条款"};

    private static final String[] PLACE = {"PLACE", "交货地点明确", ""};

    private static final String[] QUALITY = {"QUALITY", "质量标准明确", ""};

    /**
     * The request count at task creation, set by task(BulidSchemaParam), so later requests(before,
     * …) calls see only that task's prompts.
     */
    private int before;

    private String task(List<String> paragraphs, String[]... items) throws IOException {
        return task(param(entity(), paragraphs, items));
    }

    private String task(BulidSchemaParam param) {
        before = TestHost.llm().getRequests().size();
        return (String) InspectServiceHelper.createInspectTask(param).get("taskId");
    }

    /** 模型应答：status 为 false 时 value 作 errMsg */
    private static void answer(Map<String, Object> request, boolean status, String value) {
        // The callback payload echoes the request's taskId. A success carries the answer as
        // llmValue with no errMsg, and a failure carries it as errMsg with no llmValue.
        Map<String, Object> data = new HashMap<>();
        data.put("taskId", request.get("taskId"));
        data.put("llmValue", status ? value : null);
        Map<String, Object> answer = new HashMap<>();
        answer.put("data", data);
        answer.put("status", status);
        answer.put("errMsg", status ? null : value);
        TestHost.call((String) request.get("callBackService"), "callBack", answer);
    }

    /**
     * originalclause holds paragraph ids from the review prompt, such as "p1". The service
     * resolves them to positions in the document.
     */
    private static String review(boolean success, String risk, String suggest, String... ids) {
        JSONObject value = new JSONObject();
        value.put("success", success);
        value.put("riskassessment", risk);
        value.put("suggestedclauses", suggest);
        value.put("originalclause", ids);
        return value.toJSONString();
    }

    private static DynamicObject row(String taskId, String itemId) {
        for (DynamicObject row : record(taskId).getDynamicObjectCollection("examineentry")) {
            // Matches on the compact JSON form of iteminfo_tag, with no space after the colon. An
            // unknown item id fails the test.
            if (row.getString("iteminfo_tag").contains("\"itemId\":\"" + itemId + "\"")) {
                return row;
            }
        }
        throw new AssertionError(itemId);
    }

    private static JSONArray positions(String taskId, String itemId) {
        // Positions sit under data.positions in the row's inspectdata_tag.
        return JSON.parseObject(row(taskId, itemId).getString("inspectdata_tag")).getJSONObject("data").getJSONArray("positions");
    }

    @Test
    void searchAnswersOfAllShardsStartTheReviewOfTheRulesItems() throws IOException {
        // LONG is the second shard. Both PAY and PAYWAY depend on the search for "付款条款".
        String taskId = task(Arrays.asList("第一条 " + PARTA + "应在十日内付款。", "第二条 交货地点在上海。", LONG), PAY, PAYWAY);
        List<Map<String, Object>> search = requests(before, "检索规则：付款条款");
        assertEquals(2, search.size());
        answer(search.get(0), true, "{\"source\":[\"第一条 【甲方】应在十日内付款。\"]}");
        // One shard answered is not enough: no review request exists until the second shard's
        // search answers too.
        assertTrue(requests(before, "审查规则：").isEmpty());
        answer(search.get(1), true, "{\"source\":[]}");
        // Each rule gets one review request, not one per shard. It lists the found paragraph with
        // id p1 and its masked text.
        for (String rule : new String[]{"审查规则：付款期限不超过三十日", "审查规则：付款方式为转账"}) {
            List<Map<String, Object>> reviews = requests(before, rule);
            assertEquals(1, reviews.size());
            String prompt = (String) reviews.get(0).get("prompt");
            assertTrue(prompt.contains("{\"id\":\"p1\",\"text\":\"第一条 【甲方】应在十日内付款。\"}]"), prompt);
        }
        assertEquals("", row(taskId, "PAY").getString("examinestatus"));

        // 各分片都检索不到：规则的审查项仍送审，审查应答照常填行
        taskId = task(Arrays.asList("第二条 交货地点在上海。", LONG), PAY);
        for (Map<String, Object> request : requests(before, "检索规则：付款条款")) {
            answer(request, true, "{\"source\":[]}");
        }
        List<Map<String, Object>> reviews = requests(before, "审查规则：付款期限不超过三十日");
        assertEquals(1, reviews.size());
        assertEquals("", row(taskId, "PAY").getString("examinestatus"));
        // Even with no paragraph found, a failed review answer marks the row "B".
        answer(reviews.get(0), true, review(false, "未约定付款期限", "", "p1"));
        assertEquals("B", row(taskId, "PAY").getString("examinestatus"));
    }

    @Test
    void reviewAnswersFillTheRowsAndFinishTheRecordOnce() throws Exception {
        BulidSchemaParam param = param(entity(), Arrays.asList("第一条 " + PARTA + "应在十日内付款。", "第二条 交货地点在上海。"), PAY, PLACE);
        Map<String, String> redClause = new HashMap<>();
        redClause.put("content", "不得约定预付款");
        redClause.put("bookmark", "bm_red");
        param.setRedClauseMapList(Arrays.asList(redClause));
        // One shard holds three rows: PAY after its search, PLACE directly, and the red clause
        // bm_red directly.
        String taskId = task(param);
        // 隐私还原的日志不写出隐私值
        Logger module = Logger.getLogger("kd.conc.conbs");
        List<String> logged = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // At INFO level, and with parent handlers off, messages from the "kd.conc.conbs" logger
        // reach only this handler. Both settings are restored before the assertions.
        module.setLevel(Level.INFO);
        module.setUseParentHandlers(false);
        module.addHandler(handler);
        answer(requests(before, "检索规则：付款条款").get(0), true, "{\"source\":[\"第一条 【甲方】应在十日内付款。\"]}");
        Map<String, Object> pay = requests(before, "审查规则：付款期限").get(0);
        answer(pay, true, review(false, "【甲方】付款期限过短", "改为三十日", "p1"));
        module.removeHandler(handler);
        module.setUseParentHandlers(true);
        module.setLevel(null);
        // Every captured message that mentions privacy must be free of party A's real name.
        assertTrue(logged.stream().filter(message -> message.contains("隐私")).noneMatch(message -> message.contains(PARTA)),
                String.join("\n", logged));
        // The JSON is found inside the surrounding text. A passing answer with no originalclause
        // leaves the row "A".
        answer(requests(before, "审查规则：交货地点").get(0), true, "结果如下：{\"success\":true,\"riskassessment\":\"\"}");
        DynamicObject running = record(taskId);
        assertEquals("2", running.getString("executionstatus"));
        // With two of three rows answered the record is still running, yet the failed count
        // already counts PAY.
        assertEquals(1, running.getLong("examfailedtems"));

        answer(requests(before, "审查规则：不得约定预付款").get(0), true, review(true, "未约定预付款", "", "p1"));
        DynamicObject payRow = row(taskId, "PAY");
        assertEquals("B", payRow.getString("examinestatus"));
        // Restoring privacy replaces the placeholder in risk with the real name.
        assertEquals(PARTA + "付款期限过短", payRow.getString("risk"));
        assertEquals("改为三十日", payRow.getString("propose"));
        JSONObject position = positions(taskId, "PAY").getJSONObject(0);
        // The position's source is the paragraph with its space removed and the real name
        // restored. index 1 is its first occurrence.
        assertEquals("第一条" + PARTA + "应在十日内付款。", position.getString("source"));
        assertEquals(1, position.getIntValue("index"));
        assertEquals("A", row(taskId, "PLACE").getString("examinestatus"));
        assertEquals("A", row(taskId, "bm_red").getString("examinestatus"));
        DynamicObject done = record(taskId);
        // Only the last answer finishes the record: "0", PLACE and bm_red passed, PAY failed, with
        // end time and time taken set.
        assertEquals("0", done.getString("executionstatus"));
        assertEquals(2, done.getLong("exampassedtems"));
        assertEquals(1, done.getLong("examfailedtems"));
        assertNotNull(done.getDate("biztimeend"));
        assertNotNull(done.get("timeconsum"));

        // 已应答的模型任务再次回调：找不到请求，什么也不变
        assertNull(MsconAppCacheHelper.get((String) pay.get("taskId"), String.class));
        answer(pay, true, review(true, "", "", "p1"));
        assertEquals("B", row(taskId, "PAY").getString("examinestatus"));
    }

    @Test
    void aFailedOrUnreadableReviewAnswerMarksItsRowCAndTheRecordStillFinishes() throws IOException {
        String taskId = task(Arrays.asList("第二条 交货地点在上海。"), PLACE, QUALITY);
        // A failed answer's JSON error text becomes the row msg. An answer with no readable JSON
        // gives "大模型输出异常。". Both rows are "C", and the record still finishes.
        answer(requests(before, "审查规则：交货地点明确").get(0), false, "{\"error\":\"配额不足\"}");
        answer(requests(before, "审查规则：质量标准明确").get(0), true, "无法判断");
        String[][] expected = {{"PLACE", "配额不足"}, {"QUALITY", "大模型输出异常。"}};
        for (String[] item : expected) {
            DynamicObject row = row(taskId, item[0]);
            assertEquals("C", row.getString("examinestatus"));
            assertEquals(item[1], JSON.parseObject(row.getString("inspectdata_tag")).getString("msg"));
        }
        assertEquals("0", record(taskId).getString("executionstatus"));
    }

    @Test
    void jsonModifyClosesACutOffAnswer() {
        // The cut-off string and array are closed, so originalclause parses to ["p1"].
        JSONObject cut = JSON.parseObject(AsyncGptInspectCallBackService.jsonModify("{\"success\":false,\"originalclause\":[\"p1"));
        assertEquals(Arrays.asList("p1"), cut.getJSONArray("originalclause"));
    }

    @Test
    void shardAnswersMergeExplainsAndSuggestionsInOrder() throws IOException {
        // PLACE has no search rule, so it is reviewed on both shards and the row waits until both
        // answer.
        String taskId = task(Arrays.asList("第二条 交货地点在上海。", LONG), PLACE);
        List<Map<String, Object>> reviews = requests(before, "审查规则：交货地点明确");
        assertEquals(2, reviews.size());
        answer(reviews.get(0), true, review(true, "风险一", "建议一"));
        assertEquals("", row(taskId, "PLACE").getString("examinestatus"));
        answer(reviews.get(1), true, review(false, "风险二", "建议二"));
        DynamicObject row = row(taskId, "PLACE");
        assertEquals("B", row.getString("examinestatus"));
        // Shard answers are numbered in shard order and joined by newlines. One failing shard
        // makes the row "B".
        assertEquals("1.风险一\n2.风险二", row.getString("risk"));
        assertEquals("1.建议一\n2.建议二", row.getString("propose"));
        assertEquals("0", record(taskId).getString("executionstatus"));
    }

    @Test
    void exactParagraphsAloneArePositionsAndRepeatsAreNumbered() throws IOException {
        // The first and third paragraphs are identical. p3 cites the third.
        String taskId = task(Arrays.asList("甲方应在十日内付款。", "甲方应在十五日内付款。", "甲方应在十日内付款。"), PLACE);
        answer(requests(before, "审查规则：交货地点明确").get(0), true, review(false, "期限短", "", "p3"));
        JSONArray positions = positions(taskId, "PLACE");
        // Only paragraphs equal to the cited text become positions: the second differs. The two
        // equal ones are numbered 1 and 2 by occurrence.
        assertEquals(2, positions.size());
        for (int i = 0; i < 2; i++) {
            assertEquals("甲方应在十日内付款。", positions.getJSONObject(i).getString("source"));
            assertEquals(i + 1, positions.getJSONObject(i).getIntValue("index"));
        }
    }

    @Test
    void aFailingSearchShardMarksTheRulesRowsC() throws IOException {
        String taskId = task(Arrays.asList("第一条 付款。", LONG), PAY, PAYWAY);
        List<Map<String, Object>> search = requests(before, "检索规则：付款条款");
        answer(search.get(0), true, "{\"source\":[\"第一条 付款。\"]}");
        // One failed shard is enough: both items sharing the rule become "C" with the error text,
        // no review is sent, and the record finishes.
        answer(search.get(1), false, "{\"error\":\"配额不足\"}");
        for (String itemId : new String[]{"PAY", "PAYWAY"}) {
            DynamicObject row = row(taskId, itemId);
            assertEquals("C", row.getString("examinestatus"));
            assertEquals("配额不足", JSON.parseObject(row.getString("inspectdata_tag")).getString("msg"));
        }
        assertTrue(requests(before, "审查规则：").isEmpty());
        assertEquals("0", record(taskId).getString("executionstatus"));
    }
}
