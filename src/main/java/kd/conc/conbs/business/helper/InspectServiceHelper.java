/*
 * Starts an AI contract review for one bill. It finds the review scheme, splits the contract text
 * into numbered paragraphs grouped into shards, and builds one review item per scheme item and per
 * red-line clause. It then saves a review record and sends requests through LLMRequestProxy. Items
 * that have a search rule get one search request per distinct rule and shard, naming the search
 * callback service. Items without a rule are reviewed on the full text by
 * LLMSearchInspectItemExecutor, which reuses shard. The task ID ties together the saved record,
 * the cached content and every request.
 */
package kd.conc.conbs.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.service.inspect.executor.LLMSearchInspectItemExecutor;
import kd.conc.conbs.business.service.inspect.proxy.LLMRequestProxy;
import kd.conc.conbs.common.pojo.Result;
import kd.conc.conbs.common.pojo.inspect.BulidSchemaParam;
import kd.conc.conbs.common.pojo.inspect.Subject;
import kd.conc.conbs.common.pojo.inspect.item.LLMInspectItem;
import kd.conc.conbs.common.pojo.inspect.param.LLMInspectParam;

/**
 * 智能审查任务
 */
public class InspectServiceHelper {

    /**
     * 一个分片的段落总字数上限（单个超长段落独占一个分片）
     */
    private static final int SHARDING_SIZE = 3000;

    /**
     * 创建审查任务：保存审查记录，发出检索及审查请求
     *
     * @return 成功时带 taskId
     */
    public static Result createInspectTask(BulidSchemaParam param) {
        // The scheme is checked before any sharding or saving, so nothing is stored when no scheme
        // matches.
        Object schemeId = InspectSchemaHelper.match(param.getEntity(), param.getBillId());
        if (schemeId == null) {
            return Result.error(ResManager.loadKDString("未匹配到智能审查方案。", "InspectServiceHelper_0", "conc-conbs-mservice"));
        }
        List<List<Map<String, Object>>> allShardingData = shard(param.getContent());
        // This happens when the content holds only blank lines.
        if (allShardingData.isEmpty()) {
            return Result.error(ResManager.loadKDString("合同正文为空，无法审查。", "InspectServiceHelper_1", "conc-conbs-mservice"));
        }
        // 隐私信息：主体名称 -> 角色占位
        Map<String, String> privacyInfo = new HashMap<>(4);
        for (Subject subject : param.getSubjects()) {
            if (StringUtils.isNotEmpty(subject.getSubjectName())) {
                privacyInfo.put(subject.getSubjectName(), "【" + subject.getSubjectRole().getName() + "】");
            }
        }
        // 审查方案的审查项及红线条款
        List<LLMInspectItem> items = new ArrayList<>();
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "mscon_inspectscheme");
        // Each scheme row supplies its examine item's id, number, name, rule and search rule.
        for (DynamicObject row : scheme.getDynamicObjectCollection("itementry")) {
            DynamicObject examineItem = row.getDynamicObject("examineitem");
            LLMInspectItem item = newItem(param, privacyInfo, examineItem.getLong("id"), examineItem.getString("number"),
                    examineItem.getString("name"), examineItem.getString("rule"));
            item.setSearchRule(examineItem.getString("searchrule"));
            items.add(item);
        }
        if (param.getRedClauseMapList() != null) {
            for (Map<String, String> redClauseMap : param.getRedClauseMapList()) {
                // Red-line clauses get id 0, the bookmark as item number, a fixed localized name
                // and the clause content as rule. No search rule is set on them here.
                items.add(newItem(param, privacyInfo, 0L, redClauseMap.get("bookmark"),
                        ResManager.loadKDString("红线条款", "InspectServiceHelper_2", "conc-conbs-mservice"), redClauseMap.get("content")));
            }
        }
        // 审查记录，每个审查项一行
        String taskId = String.valueOf(DB.genGlobalLongId());
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("mscon_examinerecord");
        record.set("billno", taskId);
        record.set("biztimebegin", new Date());
        record.set("executionstatus", "2");
        DynamicObjectCollection examineEntry = record.getDynamicObjectCollection("examineentry");
        for (LLMInspectItem item : items) {
            DynamicObject row = examineEntry.addNew();
            row.set("examineitems", item.getId());
            // The whole item is stored as JSON on its row, including its rule and privacy map.
            row.set("iteminfo_tag", SerializationUtils.toJsonString(item));
            row.set("examinestatus", "");
        }
        // The record is saved before any request is sent.
        SaveServiceHelper.save(new DynamicObject[]{record});
        // The full content is cached as JSON text under "content_" plus the task ID.
        MsconAppCacheHelper.put("content_" + taskId, param.getContent());
        // 每个检索规则对每个分片发一个检索请求
        Set<String> searchRules = new LinkedHashSet<>();
        for (LLMInspectItem item : items) {
            if (StringUtils.isNotEmpty(item.getSearchRule())) {
                searchRules.add(item.getSearchRule());
            }
        }
        for (String searchRule : searchRules) {
            for (List<Map<String, Object>> shardingData : allShardingData) {
                Map<String, Object> searchTaskInfo = new HashMap<>(4);
                searchTaskInfo.put("searchRule", searchRule);
                searchTaskInfo.put("taskId", taskId);
                // Each request carries the total shard count for its rule alongside the task ID.
                searchTaskInfo.put("shardingQty", allShardingData.size());
                String prompt = "你是合同审查助手。下面是合同的段落，以JSON数组给出，每个段落含id和text。"
                        + "请按检索规则找出相关的段落，原样摘录其text，不要改写。\n"
                        + "检索规则：" + searchRule + "\n"
                        + "合同段落：" + SerializationUtils.toJsonString(shardingData) + "\n"
                        + "只返回一个JSON对象，不要其他内容，格式为：{\"source\":[\"段落原文\"]}；没有相关段落时返回{\"source\":[]}";
                LLMRequestProxy.send(searchTaskInfo, prompt, privacyInfo, "AsyncGptSearchCallBackService");
            }
        }
        // 没有检索规则的审查项审查全文
        LLMSearchInspectItemExecutor executor = new LLMSearchInspectItemExecutor();
        for (LLMInspectItem item : items) {
            if (StringUtils.isEmpty(item.getSearchRule())) {
                // Each such item reviews the full original content, using the item's own contract
                // type, position and privacy map.
                LLMInspectParam inspectParam = new LLMInspectParam(taskId);
                inspectParam.setContent(param.getContent());
                inspectParam.setBizType(item.getBizType());
                inspectParam.setPosition(item.getPosition());
                inspectParam.setPrivacyInfo(item.getPrivacyInfo());
                executor.inspect(item, inspectParam);
            }
        }
        // Success here means the record was saved and the requests were handed to the proxy.
        return Result.success().put("taskId", taskId);
    }

    /**
     * 文本按行分段（去掉空行），每段 {id, text}；连续的段落按字数上限分片
     */
    public static List<List<Map<String, Object>>> shard(String content) {
        List<List<Map<String, Object>>> allShardingData = new ArrayList<>();
        List<Map<String, Object>> shardingData = new ArrayList<>();
        int shardingLength = 0;
        int id = 0;
        // \r\n is listed first, so a CRLF counts as one line break, not two.
        for (String text : content.split("\\r\\n|\\r|\\n")) {
            // Whitespace-only lines are skipped and use up no id, so ids stay consecutive over the
            // kept lines. Kept lines are stored untrimmed.
            if (text.trim().isEmpty()) {
                continue;
            }
            // A new shard starts only when the current one is non-empty. A single paragraph over
            // 3000 chars therefore fills a shard of its own, and no empty shard is left before it.
            if (!shardingData.isEmpty() && shardingLength + text.length() > SHARDING_SIZE) {
                allShardingData.add(shardingData);
                shardingData = new ArrayList<>();
                shardingLength = 0;
            }
            Map<String, Object> paragraph = new LinkedHashMap<>(2);
            // Ids run across all shards, not per shard, so p1, p2, and so on stay unique over the
            // whole text.
            paragraph.put("id", "p" + (++id));
            paragraph.put("text", text);
            shardingData.add(paragraph);
            shardingLength += text.length();
        }
        // Empty or blank-only content ends here with an empty list.
        if (!shardingData.isEmpty()) {
            allShardingData.add(shardingData);
        }
        return allShardingData;
    }

    /**
     * Every item gets the bill's contract type, the review position and the same privacy map
     * instance.
     */
    private static LLMInspectItem newItem(BulidSchemaParam param, Map<String, String> privacyInfo, long id, String itemId, String name, String rule) {
        LLMInspectItem item = new LLMInspectItem();
        item.setId(id);
        item.setItemId(itemId);
        item.setName(name);
        item.setRule(rule);
        item.setBizType(param.getContractType());
        item.setPosition(param.getInspectPosition());
        item.setPrivacyInfo(privacyInfo);
        return item;
    }
}
