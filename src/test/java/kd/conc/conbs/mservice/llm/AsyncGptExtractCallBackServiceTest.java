/*
 * Tests how an extract callback merges the bookmark, nlp and llm results into the record's final
 * field values and then closes the record. values(record, field, tag) reads one field's values
 * from one result tag; bfbillresult_tag holds the merged values. A head field takes the bookmark
 * value first, then nlp, then llm, skipping placeholder answers. An entry table takes whichever
 * side has more values, padding short columns with "". A failed callback marks the record "1" and
 * writes no results. In both cases the task's cache entry is removed.
 */
package kd.conc.conbs.mservice.llm;

import static kd.conc.conbs.ExtractFixture.JOB;
import static kd.conc.conbs.ExtractFixture.RULE;
import static kd.conc.conbs.ExtractFixture.answer;
import static kd.conc.conbs.ExtractFixture.list;
import static kd.conc.conbs.ExtractFixture.map;
import static kd.conc.conbs.ExtractFixture.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.conc.conbs.ExtractFixture;
import kd.conc.conbs.business.helper.MsconAppCacheHelper;

class AsyncGptExtractCallBackServiceTest {

    @Test
    void callbackWritesTheResultsAndFinishesTheRecord() throws Exception {
        Object[] task = ExtractFixture.finishedJobTask();
        DynamicObject record = ExtractFixture.record(task[0]);

        // nlp answered a different name, but the bookmark value wins. The amount comes from llm,
        // and the stages come from nlp.
        assertEquals(Arrays.asList("采购合同"), values(record, "xj_name", "bmextractresult_tag"));
        assertEquals(Arrays.asList("销售合同"), values(record, "xj_name", "nlpextractresult_tag"));
        assertEquals(Arrays.asList("采购合同"), values(record, "xj_name", "bfbillresult_tag"));
        assertEquals(Arrays.asList("1000"), values(record, "xj_amount", "llmextractresult_tag"));
        assertEquals(Arrays.asList("1000"), values(record, "xj_amount", "bfbillresult_tag"));
        assertEquals(Arrays.asList(null, "首付", "中期", "尾款"), values(record, "xj_stage", "nlpextractresult_tag"));
        assertEquals(Arrays.asList(null, "首付", "中期", "尾款"), values(record, "xj_stage", "bfbillresult_tag"));
        assertEquals("0", record.getString("executionstatus"));
        assertNotNull(record.getDate("biztimeend"));
        assertTrue(record.getLong("timeconsum") >= 1);
        // 5 matches one per non-empty final value: one name, one amount and three stages.
        assertEquals(5, record.getLong("extractcount"));
        assertNull(MsconAppCacheHelper.get((String) task[1], Map.class));
    }

    @Test
    void headTakesBookmarkOverNlpOverLlmAndDropsPlaceholders() throws Exception {
        // The bookmark text "书签 甲方" loses its space and wins over both nlp and llm. llm answers
        // are keyed by field name, not number.
        Object[] task = ExtractFixture.task(RULE, "[xr_h1]书签 甲方");
        answer((String) task[1], map("xr_h1", "nlp甲方", "xr_h2", "nlp乙方"), map(), map("甲方", "llm甲方", "乙方", "llm乙方"), map());
        DynamicObject record = ExtractFixture.record(task[0]);
        assertEquals(Arrays.asList("书签甲方"), values(record, "xr_h1", "bfbillresult_tag"));
        assertEquals(Arrays.asList("nlp乙方"), values(record, "xr_h2", "bfbillresult_tag"));

        task = ExtractFixture.task(RULE, "[xr_h1]/");
        // The bookmark "/" and nlp's "不知道" are dropped, so xr_h1 falls to llm. xr_h2 keeps "未提供"
        // in the nlp tag, but no source gives it a final value.
        answer((String) task[1], map("xr_h1", "不知道", "xr_h2", "未提供"), map(), map("甲方", "llm甲方", "乙方", "不明确"), map());
        record = ExtractFixture.record(task[0]);
        assertEquals(Arrays.asList("llm甲方"), values(record, "xr_h1", "bfbillresult_tag"));
        assertEquals(Arrays.asList("未提供"), values(record, "xr_h2", "nlpextractresult_tag"));
        assertEquals(Arrays.asList((Object) null), values(record, "xr_h2", "bfbillresult_tag"));
        // Only xr_h1 ended with a value, hence a count of 1.
        assertEquals(1, record.getLong("extractcount"));

        // llm 没有文本的值不写作 "null"
        task = ExtractFixture.task(RULE, "正文");
        answer((String) task[1], map(), map(), map("甲方", null), map());
        record = ExtractFixture.record(task[0]);
        assertEquals(Arrays.asList((Object) null), values(record, "xr_h1", "llmextractresult_tag"));
        assertEquals(Arrays.asList((Object) null), values(record, "xr_h1", "bfbillresult_tag"));
    }

    @Test
    void entryTakesTheSideWithMoreValuesPaddedToItsLongestColumn() throws Exception {
        // 数量相同时取 llm 一方
        Object[] task = ExtractFixture.task(RULE, "正文");
        // nlp has three values (a, b, 10%) and llm has three (p, q, r). The tie goes to llm, and
        // xr_c2 is padded to three rows.
        answer((String) task[1], map(), map("xr_c1", list("a", "b"), "xr_c2", list("10%")), map(),
                map("阶段", list("p", "q", "r")));
        DynamicObject record = ExtractFixture.record(task[0]);
        assertEquals(Arrays.asList(null, "p", "q", "r"), values(record, "xr_c1", "bfbillresult_tag"));
        assertEquals(Arrays.asList(null, "", "", ""), values(record, "xr_c2", "bfbillresult_tag"));

        task = ExtractFixture.task(RULE, "正文");
        // nlp now has four values against llm's two, so nlp wins, " a 1 " loses its spaces, and
        // xr_c2 is padded to xr_c1's three rows.
        answer((String) task[1], map(), map("xr_c1", list(" a 1 ", "b", "c"), "xr_c2", list("10%")), map(),
                map("阶段", list("p", "q")));
        record = ExtractFixture.record(task[0]);
        assertEquals(Arrays.asList(null, "a1", "b", "c"), values(record, "xr_c1", "bfbillresult_tag"));
        assertEquals(Arrays.asList(null, "10%", "", ""), values(record, "xr_c2", "bfbillresult_tag"));
    }

    @Test
    void failedCallbackMarksTheRecordAbnormal() throws Exception {
        // Two failing callback forms, each expected to mark the record abnormal with an end time
        // and no final values.
        for (Object[] failure : new Object[][]{{1, "success"}, {0, "failed"}}) {
            Object[] task = ExtractFixture.task(JOB, "正文");
            ExtractFixture.callBack((Integer) failure[0], map("taskId", task[1], "status", failure[1]));
            DynamicObject record = ExtractFixture.record(task[0]);
            assertEquals("1", record.getString("executionstatus"));
            assertNotNull(record.getDate("biztimeend"));
            assertNull(values(record, "xj_name", "bfbillresult_tag").get(0));
            assertNull(MsconAppCacheHelper.get((String) task[1], Map.class));
        }
    }
}
