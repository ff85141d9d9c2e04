/*
 * Tests two paths: the examine service entry point, and building inspect tasks through
 * InspectServiceHelper. Each check runs against TestHost, whose model client keeps every request
 * it is sent. param saves an enabled scheme for an entity and writes a docx from the paragraphs.
 * It then reads the docx text back as the task content and adds party A and party B. Tests note
 * the request count before acting, so that requests(from, marker) sees only the prompts the action
 * sent. The public static helpers are shared with AsyncGptCallBackServiceTest.
 */
package kd.conc.conbs.mservice.featrue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.fileservice.FileService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.conc.conbs.TestHost;
import kd.conc.conbs.business.helper.InspectServiceHelper;
import kd.conc.conbs.business.helper.MsconAppCacheHelper;
import kd.conc.conbs.business.helper.POIServiceHelper;
import kd.conc.conbs.common.pojo.Result;
import kd.conc.conbs.common.pojo.inspect.BulidSchemaParam;
import kd.conc.conbs.common.pojo.inspect.SignRole;
import kd.conc.conbs.common.pojo.inspect.Subject;
import kd.conc.conbs.common.pojo.inspect.item.LLMInspectItem;

public class IntelligentExamineServiceTest {

    /**
     * Party A's name. The tests expect it to be masked as "【甲方】" in every prompt and in the item
     * privacy info, and restored from the privacy cache.
     */
    public static final String PARTA = "华东甲公司";

    /** 一个分片字数上限的长段落：放在最后时独占第二个分片 */
    public static final String LONG = new String(new char[3000]).replace('\0', '长');

    /** 保存 entity 的启用审查方案，items 为 {编码, 审查规则, 检索规则}；返回该实体的建任务参数，正文为 docx 的文本 */
    public static BulidSchemaParam param(String entity, List<String> paragraphs, String[]... items) throws IOException {
        // The scheme is tied to the entity and enabled. Each item is saved first as its own
        // examineitem, using item[0] as both number and name, and is then linked through an
        // itementry row.
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("mscon_inspectscheme");
        scheme.set("entity", entity);
        scheme.set("enable", true);
        for (String[] item : items) {
            // An empty item[2] means no search rule, so the task sends the item straight to review
            // on each shard instead of searching first.
            DynamicObject examineItem = TestHost.save("mscon_examineitem", "number", item[0], "name", item[0], "rule", item[1], "searchrule", item[2]);
            scheme.getDynamicObjectCollection("itementry").addNew().set("examineitem", examineItem);
        }
        // entity() names are unique, so each call makes the only scheme of its entity. A task for
        // an entity with no saved scheme is expected to fail with status "error".
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        BulidSchemaParam param = new BulidSchemaParam();
        // The docx url is relative to FileService.root(). Reading it through POIServiceHelper
        // gives the same text the service extracts from an uploaded file.
        String url = TestHost.docx(entity + ".docx", paragraphs.toArray(new String[0]));
        try (InputStream in = new FileInputStream(new File(FileService.root(), url))) {
            param.setContent(POIServiceHelper.getContent(in));
        }
        param.setEntity(entity);
        param.setInspectPosition("甲方");
        param.setContractType("采购合同");
        // Both subjects are added, and the test at createInspectTask expects neither name to
        // appear in any prompt.
        param.getSubjects().add(subject(PARTA, SignRole.PARTA));
        param.getSubjects().add(subject("乙科技公司", SignRole.PARTB));
        return param;
    }

    private static Subject subject(String name, SignRole role) {
        Subject subject = new Subject();
        subject.setSubjectName(name);
        subject.setSubjectRole(role);
        return subject;
    }

    public static String entity() {
        // A fresh global id per call keeps each test's schemes and records apart.
        return "conbs_review_" + DB.genGlobalLongId();
    }

    public static DynamicObject record(Object taskId) {
        return BusinessDataServiceHelper.loadSingle("mscon_examinerecord", new QFilter[]{new QFilter("billno", "=", taskId)});
    }

    /** 模型替身中 from 之后、提示含 marker 的请求 */
    public static List<Map<String, Object>> requests(int from, String marker) {
        List<Map<String, Object>> all = TestHost.llm().getRequests();
        List<Map<String, Object>> found = new ArrayList<>();
        // from must not exceed the current request count, or subList throws. An empty marker
        // matches every request after from, and each prompt is cast to String.
        for (Map<String, Object> request : all.subList(from, all.size())) {
            if (((String) request.get("prompt")).contains(marker)) {
                found.add(request);
            }
        }
        return found;
    }

    @Test
    void examineAnswersEmptyInputAndTheLicenceRefusal() throws IOException {
        // An empty input map is rejected before anything else. "errermessage" is the key the
        // service answers with.
        Map<String, Object> empty = TestHost.call("IntelligentExamineService", "examine", new HashMap<>());
        assertEquals("false", empty.get("success"));
        assertEquals("入参参数为空，请检查数据后重试，或联系管理员处理。", empty.get("errermessage"));

        DynamicObject bill = TestHost.save("conbs_testbill", "billno", "R" + DB.genGlobalLongId());
        // The cache key under which a started examine would keep its task id. It is checked below
        // to stay empty after the refusal.
        String key = "conbs_testbill_" + bill.getPkValue() + "_examine_taskId";
        // With a scheme, a bill and a full input map in place, the expected failure is the licence
        // message rather than the empty-input one.
        param("conbs_testbill", Arrays.asList("第一条 付款", "甲方十日内付款。"), new String[]{"I1", "付款期限", ""});
        Map<String, Object> map = new HashMap<>();
        map.put("url", TestHost.docx("examine" + bill.getPkValue() + ".docx", "第一条 付款", "甲方十日内付款。"));
        map.put("entityname", "conbs_testbill");
        map.put("billid", bill.getPkValue());
        map.put("inspectposition", "甲方");
        map.put("contracttype", "采购合同");
        Map<String, String> redClause = new HashMap<>();
        redClause.put("content", "不得约定预付款");
        map.put("redclausemaplist", new ArrayList<>(Arrays.asList(redClause)));
        map.put("partainfomap", new HashMap<>(Collections.singletonMap("partname", PARTA)));
        map.put("partbinfomap", new HashMap<>(Collections.singletonMap("partname", "乙科技公司")));
        // Counting first lets the last assertion prove the refused call sent no model request.
        int before = TestHost.llm().getRequests().size();
        Map<String, Object> refused = TestHost.call("IntelligentExamineService", "examine", map);
        assertEquals("false", refused.get("success"));
        assertEquals("未购买“ICAG”许可，请联系管理员。", refused.get("errermessage"));
        assertNull(MsconAppCacheHelper.get(key, String.class));
        assertEquals(before, TestHost.llm().getRequests().size());
    }

    @Test
    void createInspectTaskSavesTheRecordAndSendsMaskedRequestsEachShard() throws IOException {
        // LONG placed last fills the second shard, giving two shards. I1 has the search rule
        // "付款条款" and I2 has none.
        BulidSchemaParam param = param(entity(), Arrays.asList("第一条 " + PARTA + "应在十日内付款。", "", "第二条 乙科技公司交货。", LONG),
                new String[]{"I1", "付款期限合理", "付款条款"}, new String[]{"I2", "交货地点明确", ""});
        Map<String, String> redClause = new HashMap<>();
        redClause.put("content", "不得约定预付款");
        redClause.put("bookmark", "bm1");
        // A red clause with a bookmark becomes a third examine row whose item id is the bookmark,
        // "bm1".
        param.setRedClauseMapList(Arrays.asList(redClause));
        int before = TestHost.llm().getRequests().size();
        Result result = InspectServiceHelper.createInspectTask(param);
        String taskId = (String) result.get("taskId");

        DynamicObject record = record(taskId);
        // "2" is the running status; in the callback tests a finished record reads "0". Rows start
        // with an empty examinestatus until answered.
        assertEquals("2", record.getString("executionstatus"));
        List<String> itemIds = new ArrayList<>();
        for (DynamicObject row : record.getDynamicObjectCollection("examineentry")) {
            assertEquals("", row.getString("examinestatus"));
            LLMInspectItem item = SerializationUtils.fromJsonString(row.getString("iteminfo_tag"), LLMInspectItem.class);
            itemIds.add(item.getItemId());
            // privacyInfo maps the real name to its placeholder.
            assertEquals("【甲方】", item.getPrivacyInfo().get(PARTA));
        }
        assertEquals(Arrays.asList("I1", "I2", "bm1"), itemIds);
        assertEquals(param.getContent(), MsconAppCacheHelper.get("content_" + taskId, String.class));
        // 正文两个分片：检索规则两个检索请求，两个无检索规则的审查项各两个审查请求
        assertEquals(2, requests(before, "检索规则：付款条款").size());
        assertEquals(2, requests(before, "审查规则：交货地点明确").size());
        assertEquals(2, requests(before, "审查规则：不得约定预付款").size());
        // The six requests are two searches for I1, two reviews for I2 and two for the red clause.
        // I1's review is not sent yet because it waits for the search answers.
        List<Map<String, Object>> all = requests(before, "");
        assertEquals(6, all.size());
        for (Map<String, Object> request : all) {
            assertFalse(((String) request.get("prompt")).contains(PARTA));
            assertFalse(((String) request.get("prompt")).contains("乙科技公司"));
        }
        // The first request belongs to the first shard, and it holds the masked clause.
        assertTrue(((String) all.get(0).get("prompt")).contains("第一条 【甲方】应在十日内付款。"));
        // The request's taskId is a cache key for a request id. "privacy_" plus that id maps the
        // placeholder back to the real name, the reverse of privacyInfo.
        String requestId = MsconAppCacheHelper.get((String) all.get(0).get("taskId"), String.class);
        assertEquals(PARTA, MsconAppCacheHelper.get("privacy_" + requestId, Map.class).get("【甲方】"));

        param.setEntity(entity());
        assertEquals("error", InspectServiceHelper.createInspectTask(param).getStatus());
    }
}
