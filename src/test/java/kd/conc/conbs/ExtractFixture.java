/*
 * Creates the extraction test data once, when the class initializes. For each of `JOB` and `RULE`,
 * `scheme` saves a scheme, a business mapping and pick rows, and the shared pick mapping is saved
 * afterwards. `task` saves a bill and a docx, starts extraction through `ExtractService`, and
 * finds the extractor task id by matching the url among the recorded requests. `answer` builds a
 * callback in the extractor's format and posts it through `callBack`. `record` and `values` read
 * the results back, and `map` and `list` are the builders the other methods use.
 */
package kd.conc.conbs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 智能提取测试的数据：两个单据实体各一个启用的提取方案（JOB：两个表头变量一个表格变量，RULE：各两个），
 * 其业务映射，及拾取映射（拾取字段 "tda_" + 变量编码）。
 */
public final class ExtractFixture {

    public static final String JOB = "conbs_extractbill";

    public static final String RULE = "conbs_extractrulebill";

    /**
     * Counts the docx files written; `task` combines it with `nanoTime` to make each file name
     * unique.
     */
    private static int docs;

    static {
        // An enabled pick mapping with source `"A"` is reused if one exists, so rows are appended
        // to it instead of a second enabled mapping being created.
        DynamicObject pick = BusinessDataServiceHelper.loadSingle("mscon_pickmapping",
                new QFilter[]{new QFilter("picksource", "=", "A"), new QFilter("enable", "=", "1")});
        if (pick == null) {
            pick = BusinessDataServiceHelper.newDynamicObject("mscon_pickmapping");
            pick.set("picksource", "A");
            pick.set("enable", true);
        }
        scheme(JOB, pick, "xj_name:A:合同名称:contractname", "xj_amount:A:合同金额:amount", "xj_stage:B:付款阶段:stage");
        scheme(RULE, pick, "xr_h1:A:甲方:contractname", "xr_h2:A:乙方:amount", "xr_c1:B:阶段:stage", "xr_c2:B:比例:ratio");
        // Saved last because both `scheme` calls add rows to it: three for `JOB` and four for
        // `RULE`, seven in all, plus any existing rows.
        SaveServiceHelper.save(new DynamicObject[]{pick});
    }

    private ExtractFixture() {
    }

    /** 变量写作 "编码:类型:名称:业务字段" */
    private static void scheme(String entity, DynamicObject pick, String... vars) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("mscon_aiextractscheme");
        scheme.set("entity", entity);
        scheme.set("enable", true);
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("mscon_bizmapping");
        mapping.set("entity", entity);
        mapping.set("enable", true);
        for (String var : vars) {
            // Splitting yields number, type, name and business field. For example,
            // `"xj_amount:A:...:amount"` gives `xj_amount`, type A and field `amount`. A spec with
            // fewer than four parts throws at `v[3]`.
            String[] v = var.split(":");
            // Each variable is saved first, so the three rows below reference a persisted object.
            DynamicObject varData = TestHost.save("mscon_contractvardata", "number", v[0], "type", v[1], "name", v[2]);
            DynamicObject row = scheme.getDynamicObjectCollection("extractentry").addNew();
            row.set("contractvardata", varData);
            // The rule is `"rule "` plus the number, e.g. `"rule xj_name"`, which
            // `ExtractServiceImplTest` expects.
            row.set("extractrule", "rule " + v[0]);
            DynamicObject mapRow = mapping.getDynamicObjectCollection("entryentity").addNew();
            mapRow.set("vardata", varData);
            mapRow.set("bizfieldnumber", v[3]);
            DynamicObject pickRow = pick.getDynamicObjectCollection("entryentity").addNew();
            pickRow.set("vardata", varData);
            // The same `"tda_"` prefix is added in `answer`, so NLP keys in a reply resolve to
            // these variables.
            pickRow.set("pickfieldnumber", "tda_" + v[0]);
        }
        // The pick mapping is not saved here; the static block saves it once after both schemes
        // are built.
        SaveServiceHelper.save(new DynamicObject[]{scheme, mapping});
    }

    /** 保存一张单据，以段落写一个 docx，经 ExtractService 发起提取；返回 {记录单据编号, 提取任务ID, 单据ID} */
    public static Object[] task(String entity, String... paragraphs) throws Exception {
        // Using `nanoTime` in the bill number keeps each bill distinct across calls.
        Object billId = TestHost.save(entity, "billno", "B" + System.nanoTime()).getPkValue();
        String url = TestHost.docx("extract" + (++docs) + "_" + System.nanoTime() + ".docx", paragraphs);
        Map<String, Object> params = map("confidence", 90, "contracttype", "采购合同");
        Map<String, Object> result = TestHost.call("ExtractService", "createExtractTask", url, entity, billId, params);
        String taskId = null;
        // Keeps the task id of the last request whose url matches. It stays null if no request
        // used this url.
        for (Map<String, Object> request : TestHost.extractor().getRequests()) {
            taskId = url.equals(request.get("url")) ? (String) request.get("taskId") : taskId;
        }
        // Order: record bill number (the `"data"` value of the result), extractor task id, then
        // source bill id.
        return new Object[]{result.get("data"), taskId, billId};
    }

    /** JOB 上的提取及其成功的回调：书签、nlp、llm 结果，填充后记录完成 */
    public static Object[] finishedJobTask() throws Exception {
        // The middle paragraph puts a bookmark named `xj_name` around its text. The reply has NLP
        // head values for `xj_name` and `xj_amount` and three NLP table rows for `xj_stage`. It
        // also has an LLM head value keyed by `xj_amount`'s name and two LLM column values keyed
        // by `xj_stage`'s name.
        Object[] task = task(JOB, "甲方：某公司", "[xj_name]采购合同", "其他条款");
        answer((String) task[1], map("xj_name", "销售合同", "xj_amount", "不知道"),
                map("xj_stage", list("首付", "中期", "尾款")),
                map("合同金额", "1000"), map("付款阶段", list("预付款", "尾款")));
        return task;
    }

    /**
     * 提取服务成功的回答：nlpHead {变量: 文本}，nlpTable {变量: [文本]}（键经拾取映射），llmHead {变量名: 文本}，llmTable {列名: [文本]}
     */
    public static void answer(String taskId, Map<String, Object> nlpHead, Map<String, Object> nlpTable,
                              Map<String, Object> llmHead, Map<String, Object> llmTable) {
        Map<String, Object> tieInfo = new LinkedHashMap<>();
        // Each NLP head value becomes a one-element list with confidence 0.9, under the key
        // `"tda_"` plus the variable number.
        nlpHead.forEach((k, v) -> tieInfo.put("tda_" + k, list(map("text", v, "confidence", new BigDecimal("0.9")))));
        Map<String, Object> llmInfo = new LinkedHashMap<>();
        List<Object> llmSeq = new ArrayList<>();
        llmHead.forEach((k, v) -> {
            // The number is `"h"` plus the size before the add, and `llmInfo` uses size minus one
            // after it, so both read h0 for the first entry, h1 for the second, and so on.
            llmSeq.add(map("extractFieldName", k, "extractNum", "h" + llmSeq.size(), "tableFlag", false));
            llmInfo.put("h" + (llmSeq.size() - 1), list(map("text", v)));
        });
        Map<String, Object> llmColumns = new LinkedHashMap<>();
        llmTable.forEach((k, v) -> {
            // Columns continue the same counter, so after two head entries the first column is c2.
            // Each column is named under the `"付款计划."` prefix and bound to table t1.
            llmSeq.add(map("extractFieldName", "付款计划." + k, "extractNum", "c" + llmSeq.size(), "tableFlag", true, "tableNum", "t1"));
            llmColumns.put("c" + (llmSeq.size() - 1), v);
        });
        Map<String, Object> tieColumns = new LinkedHashMap<>();
        nlpTable.forEach((k, v) -> tieColumns.put("tda_" + k, v));
        // The NLP and LLM tables both sit under key t1, and `rows` turns each from columns into
        // rows.
        Map<String, Object> extractData = map("tieInfo", tieInfo, "tieTableInfo", map("t1", rows(tieColumns)),
                "llmSeq", llmSeq, "llmInfo", llmInfo, "llmTableInfo", map("t1", rows(llmColumns)));
        // An `errorCode` of 0 together with `"success"` forms the successful reply.
        callBack(0, map("taskId", taskId, "status", "success", "extractData", extractData));
    }

    public static void callBack(int errorCode, Map<String, Object> data) {
        // The service receives one JSON string shaped `{errorCode, data}`.
        TestHost.call("AsyncGptExtractCallBackService", "callBack",
                SerializationUtils.toJsonString(map("errorCode", errorCode, "data", data)));
    }

    /** 列 {键: [文本]} 转为行 [{键: {"text": 文本}}] */
    private static List<Object> rows(Map<String, Object> columns) {
        // Example: `{c2:[a,b], c3:[x]}` becomes `[{c2:{text:a}, c3:{text:x}}, {c2:{text:b}}]`.
        // Rows are created as the longest column requires, and a shorter column leaves its key out
        // of later rows.
        List<Object> rows = new ArrayList<>();
        columns.forEach((k, v) -> {
            List<?> texts = (List<?>) v;
            for (int i = 0; i < texts.size(); i++) {
                if (rows.size() <= i) {
                    rows.add(new LinkedHashMap<>());
                }
                ((Map<String, Object>) rows.get(i)).put(k, map("text", texts.get(i)));
            }
        });
        return rows;
    }

    public static DynamicObject record(Object billNo) {
        return BusinessDataServiceHelper.loadSingle("mscon_extractrecord", new QFilter[]{new QFilter("billno", "=", billNo)});
    }

    /** 变量父行的字段值，及其子行的该字段值 */
    public static List<Object> values(DynamicObject record, String varNumber, String field) {
        List<Object> values = new ArrayList<>();
        long pid = -1;
        for (DynamicObject row : record.getDynamicObjectCollection("extinfoentry")) {
            // Parent rows have pid 0. `pid` starts at -1 so that no row counts as a child before
            // the matching parent is found. After that, any later row whose pid is that parent's
            // id is collected.
            if (row.getLong("pid") == 0L && varNumber.equals(row.getString("vardata.number"))) {
                pid = row.getLong("id");
                values.add(row.get(field));
            } else if (row.getLong("pid") == pid) {
                values.add(row.get(field));
            }
        }
        return values;
    }

    public static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            // Arguments alternate key and value, with each key cast to String. An odd count throws
            // at `keyValues[i + 1]`. `LinkedHashMap` keeps insertion order, which `answer` relies
            // on when numbering entries.
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    public static List<Object> list(Object... values) {
        // Copies into an `ArrayList` so the result can grow, which the fixed-size list from
        // `Arrays.asList` cannot.
        return new ArrayList<>(Arrays.asList(values));
    }
}
