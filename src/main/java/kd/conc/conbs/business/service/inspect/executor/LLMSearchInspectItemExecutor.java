/*
 * Sends review requests for one review item. The content is split by InspectServiceHelper.shard,
 * and one prompt per shard goes through LLMRequestProxy, naming the inspection callback service.
 * Each request carries the item, the task ID, the shard count and the full list of shards. Answers
 * are not awaited; success is returned once every request has been handed over.
 */
package kd.conc.conbs.business.service.inspect.executor;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.conc.conbs.business.helper.InspectServiceHelper;
import kd.conc.conbs.business.service.inspect.proxy.LLMRequestProxy;
import kd.conc.conbs.common.pojo.Result;
import kd.conc.conbs.common.pojo.inspect.item.LLMInspectItem;
import kd.conc.conbs.common.pojo.inspect.param.LLMInspectParam;

/**
 * 大模型审查：审查项对待审查文本的每个分片发一个审查请求
 */
public class LLMSearchInspectItemExecutor {

    public Result inspect(LLMInspectItem item, LLMInspectParam param) {
        List<List<Map<String, Object>>> allShardingData = InspectServiceHelper.shard(param.getContent());
        // Blank-only content, including an empty string, gives no shards. It is then sent as a
        // single paragraph p1, so the item still gets exactly one request.
        if (allShardingData.isEmpty()) {
            // 没有非空行的文本（如检索无结果时的占位）原样作为一个段落审查
            Map<String, Object> paragraph = new LinkedHashMap<>(2);
            paragraph.put("id", "p1");
            paragraph.put("text", param.getContent());
            allShardingData.add(Collections.singletonList(paragraph));
        }
        for (List<Map<String, Object>> shardingData : allShardingData) {
            Map<String, Object> inspectTaskInfo = new HashMap<>(4);
            // Every request for this item carries the same count and the same full shard list.
            inspectTaskInfo.put("shardingQty", allShardingData.size());
            inspectTaskInfo.put("allShardingData", allShardingData);
            inspectTaskInfo.put("taskId", param.getTaskId());
            inspectTaskInfo.put("item", item);
            // The model is asked to cite paragraph ids, which shard numbers across the whole text,
            // so an id in an answer points to one paragraph even among several shards.
            String prompt = "你是合同审查助手。请站在" + param.getPosition() + "的立场，按审查规则审查下面这份" + param.getBizType()
                    + "的段落。段落以JSON数组给出，每个段落含id和text。\n"
                    + "审查规则：" + item.getRule() + "\n"
                    + "合同段落：" + SerializationUtils.toJsonString(shardingData) + "\n"
                    + "只返回一个JSON对象，不要其他内容，格式为："
                    + "{\"success\":true或false（符合审查规则为true，不符合为false）,\"riskassessment\":\"风险说明\","
                    + "\"suggestedclauses\":[\"修改建议\"],\"originalclause\":[\"与结论相关的段落id\"]}";
            LLMRequestProxy.send(inspectTaskInfo, prompt, param.getPrivacyInfo(), "AsyncGptInspectCallBackService");
        }
        return Result.success();
    }
}
