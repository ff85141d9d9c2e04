/*
 * Handles the asynchronous callback that a large-model compliance review sends for one shard of
 * one review item, and writes the item and record results once every shard has answered. callBack
 * looks up the task context cached under the request id and turns the response into a shard result
 * through parseInspectResponse, which restores privacy placeholders and repairs the JSON with
 * jsonModify. It then appends that result to a list cached under taskId_itemId while holding a
 * distributed lock of the same name. When the list length reaches shardingQty,
 * mergeInspectResponse combines the shards, using locate and getSimilarityRatio to find cited text
 * in the cached contract content. update then writes the entry row before recomputing the record
 * header from all entry rows.
 */
package kd.conc.conbs.mservice.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.MsconAppCacheHelper;
import kd.conc.conbs.common.pojo.inspect.item.InspectItem;
import kd.conc.conbs.common.pojo.inspect.item.LLMInspectItem;

/**
 * 大模型审查任务后异步回调
 */
public class AsyncGptInspectCallBackService implements AsyncGptCallBackService {

    private static final Log logger = LogFactory.getLog(AsyncGptInspectCallBackService.class);

    /**
     * Entry point for one shard's callback. Nothing is written when the payload or requestId is
     * missing, when data is absent or when no task context is cached for requestId; those cases
     * only log. The cached context supplies shardingQty, allShardingData (paragraph chunks with id
     * and text), taskId and item, so a callback whose context is gone cannot be matched to its
     * review item.
     */
    @Override
    public void callBack(Map<String, Object> inspectCallBackInfo, String requestId) {
        logger.info("inspect-llm-response:"+ SerializationUtils.toJsonString(inspectCallBackInfo));
        if (inspectCallBackInfo != null && StringUtils.isNotEmpty(requestId)) {
            Map<String, Object> data = (Map<String, Object>) inspectCallBackInfo.get("data");
            if (data != null) {
                String gptTaskId = (String) data.get("taskId");
                // Task context stored under the request id; it is removed after handling, so a
                // repeated callback with the same id finds nothing and only logs.
                Map<String, Object> inspectTaskInfo = MsconAppCacheHelper.get(requestId, Map.class);
                if (inspectTaskInfo != null) {
                    // Number of shard callbacks expected for this item; it must be present because
                    // it is unboxed into an int.
                    int shardingQty = (Integer) inspectTaskInfo.get("shardingQty");
                    List<List<Map<String, Object>>> allShardingData = (List<List<Map<String, Object>>>) inspectTaskInfo.get("allShardingData");
                    if (allShardingData != null) {
                        logger.info("审查gptTaskId：" + gptTaskId + ",文本信息:" + SerializationUtils.toJsonString(allShardingData));
                    }
                    // taskId is the review record's bill number; every query below filters on it.
                    String taskId = (String) inspectTaskInfo.get("taskId");
                    Map<String, Object> itemMap = (Map<String, Object>) inspectTaskInfo.get("item");
                    if (itemMap != null) {
                        // Round-trips the cached map through JSON to get a typed LLMInspectItem;
                        // getItemId forms the lock and cache key, while getId selects the entry
                        // rows.
                        LLMInspectItem inspectItem = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(itemMap), LLMInspectItem.class);
                        // 获取分片的响应结果
                        Map<String, Object> llmItemShardingInfo = parseInspectResponse(inspectCallBackInfo, data, requestId);
                        // Key shared by every shard of the same item in the same task; it names
                        // both the distributed lock and the cached list of shard results.
                        String inspectItemCacheKey = taskId + "_" + inspectItem.getItemId();
                        // The lock serialises the read, append and write-back of the cached list
                        // across concurrent shard callbacks; without it two callbacks could read
                        // the same list, one result would be lost and the count would never reach
                        // shardingQty.
                        try (DLock lock = DLock.create(inspectItemCacheKey)) {
                            try {
                                // If the lock cannot be taken within the 20000 wait passed here,
                                // the item is written with a timeout message and entry status C
                                // rather than retried.
                                if (lock.tryLock(20000)) {
                                    // 获取当前审查项的所有大模型响应结果
                                    List<Map<String, Object>> inspectResponseList = MsconAppCacheHelper.get(inspectItemCacheKey, List.class);
                                    if (inspectResponseList == null) {
                                        inspectResponseList = new ArrayList<>();
                                    }

                                    logger.info("添加数据：" + SerializationUtils.toJsonString(llmItemShardingInfo));
                                    inspectResponseList.add(llmItemShardingInfo);
                                    // 合并分片审查结果
                                    if (inspectResponseList.size() == shardingQty) {
                                        MsconAppCacheHelper.remove(inspectItemCacheKey);
                                        Map<String, Object> mergeInspectResult = mergeInspectResponse(inspectResponseList, allShardingData, taskId);
                                        // 更新审查记录及审查项
                                        update(taskId, inspectItem, mergeInspectResult);
                                    } else {
                                        MsconAppCacheHelper.put(inspectItemCacheKey, inspectResponseList);
                                    }
                                } else {
                                    // 获取锁超时
                                    timeOut(taskId, inspectItem);
                                }
                            } catch (Exception e) {
                                // Any failure while reading the cache, merging or writing rows is
                                // recorded on the item as an error with a fixed message, and the
                                // header is still recomputed through update.
                                logger.info("存储检索结果异常", e);
                                error(taskId, inspectItem, "存储检索结果异常，请联系管理员。");
                            }
                        }

                        MsconAppCacheHelper.remove(requestId);
                    }
                } else {
                    logger.info("根据检索任务Id=" + requestId + ",未找到审查任务缓存信息。");
                }
                // Runs whether or not a task context was found, so the request id's cache entry is
                // dropped in both branches.
                MsconAppCacheHelper.remove(requestId);
            } else {
                logger.info("大模型响应异常");
            }
        } else {
            logger.info("大模型响应异常");
        }
    }

    /**
     * @Description: 解析合规审查的文档检索结果
     */
    private Map<String, Object> parseInspectResponse(Map<String, Object> inspectCallBackInfo, Map<String, Object> data, String requestId) {
        // Builds the shard result: status "success" with the parsed JSON object under result, or
        // status "error" with a message under msg. The callback's status flag must be present
        // because it is unboxed in the test below.
        Map<String, Object> llmItemShardingInfo = new HashMap<>();
        Boolean status = (Boolean) inspectCallBackInfo.get("status");
        String errMsg = (String) inspectCallBackInfo.get("errMsg");
        if (status) {
            // 正常返回大模型结果
            String llmValue = (String) data.get("llmValue");

            // 隐私信息还原
            if (StringUtils.isNotEmpty(llmValue)) {
                // 隐私信息
                Map<String, String> reversePrivacyInfo = MsconAppCacheHelper.get("privacy_" + requestId, Map.class);
                // Placeholders map to the original private values cached per request as privacy_
                // plus the request id; each placeholder found in the reply is replaced everywhere
                // it occurs, and entries with an empty value stay as placeholders.
                if (reversePrivacyInfo != null && reversePrivacyInfo.size() > 0) {
                    logger.info("待回复隐私数据：" + SerializationUtils.toJsonString(reversePrivacyInfo.keySet()));
                    logger.info("隐私数据恢复前：" + llmValue);
                    for (Map.Entry<String, String> entry : reversePrivacyInfo.entrySet()) {
                        String placeholder = entry.getKey();
                        String privacyValue = entry.getValue();
                        if (llmValue.contains(placeholder) && StringUtils.isNotEmpty(privacyValue)) {
                            llmValue = llmValue.replace(placeholder, privacyValue);
                        }
                    }
                    logger.info("隐私数据已恢复。");
                }

                // 尝试解析成JSON
                JSONObject inspectJsonObj = formatInspectJson(llmValue);
                // formatInspectJson gives null for blank text, for repair failures and for text
                // that still fails to parse; any of these marks the shard as an error.
                if (inspectJsonObj != null) {
                    llmItemShardingInfo.put("status", "success");
                    llmItemShardingInfo.put("result", inspectJsonObj);
                } else {
                    llmItemShardingInfo.put("status", "error");
                    llmItemShardingInfo.put("msg", ResManager.loadKDString("大模型输出异常。", "AsyncGptInspectCallBackService_0", "conc-conbs-mservice", new Object[0]));
                    logger.info("大模型输出异常:" + llmValue);
                }
            } else {
                llmItemShardingInfo.put("status", "error");
                llmItemShardingInfo.put("msg", ResManager.loadKDString("大模型输出异常。", "AsyncGptInspectCallBackService_0", "conc-conbs-mservice", new Object[0]));
                logger.info("大模型输出异常", llmValue);
            }
        } else {
            // 大模型异常
            String msg = ResManager.loadKDString("大模型输出异常。", "AsyncGptInspectCallBackService_0", "conc-conbs-mservice", new Object[0]);
            // On failure errMsg is read as a JSON object whose error field becomes the message; if
            // it parses without an error field the localized default stays, and if it is not JSON
            // the raw text is used.
            if (StringUtils.isNotEmpty(errMsg)) {
                try {
                    Map<String, Object> errMap = SerializationUtils.fromJsonString(errMsg, Map.class);
                    String errorMsg = (String) errMap.get("error");
                    if (StringUtils.isNotEmpty(errorMsg)) {
                        msg = errorMsg;
                    }
                } catch (Exception e) {
                    msg = errMsg;
                    logger.warn("响应不符合预期", errMsg);
                }
            }

            llmItemShardingInfo.put("status", "error");
            llmItemShardingInfo.put("msg", msg);
        }

        return llmItemShardingInfo;
    }

    /**
     * @Description: 更新审查项为异常状态
     */
    private void error(String taskId, LLMInspectItem inspectItem, String msg) {
        // Builds a merged result with status error that goes straight to update, which maps it to
        // entry status C.
        Map<String, Object> mergeInspectResult = new HashMap<>();
        mergeInspectResult.put("status", "error");
        mergeInspectResult.put("msg", msg);
        // 更新审查记录及审查项
        update(taskId, inspectItem, mergeInspectResult);
    }

    /**
     * @Description: 更新审查项为超时状态
     */
    private void timeOut(String taskId, LLMInspectItem inspectItem) {
        // Same as error but with a lock-timeout message; the item ends as status C instead of
        // empty, so the record can still finish.
        Map<String, Object> mergeInspectResult = new HashMap<>();
        mergeInspectResult.put("status", "error");
        mergeInspectResult.put("msg", "获取分布式锁超时，请稍后再试。");
        // 更新审查记录及审查项
        update(taskId, inspectItem, mergeInspectResult);
    }

    /**
     * @Description 更新审查记录及审查项
     */
    private void update(String taskId, LLMInspectItem inspectItem, Map<String, Object> mergeInspectResult) {
        // 更新审查项
        updateInspectItemRow(taskId, inspectItem, mergeInspectResult);
        // 更新审查记录
        updateHeader(taskId);
    }

    /**
     * @Description 更新审查记录
     */
    private void updateHeader(String taskId) {
        // 记录审查结果
        int passNum = 0;
        // Recounts the whole record from all its entry rows, which is why update writes the item
        // row first: status A counts as passed, B as failed, an empty status means an item is
        // still running, and C counts in neither tally.
        int noPassNum = 0;
        boolean hasRunningItem = false;
        Object id = null;
        Date startDate = null;
        DynamicObjectCollection allRows = getInspectRows(taskId);
        logger.info("审查总行数：" + allRows.size());
        for (DynamicObject row : allRows) {
            // Header id and start time are taken from the first row returned.
            if (id == null) {
                id = row.get("id");
            }

            if (startDate == null) {
                startDate = row.getDate("biztimebegin");
            }

            // 查询审查项的结果
            String examinestatus = row.getString("examinestatus");
            if ("A".equals(examinestatus)) {
                passNum++;
            }

            if ("B".equals(examinestatus)) {
                noPassNum++;
            }

            if (StringUtils.isEmpty(examinestatus)) {
                hasRunningItem = true;
            }
        }

        // With no rows nothing is written. Once no entry has an empty status the record is closed:
        // the content cache is dropped, elapsed seconds are computed and execution status "0" is
        // stored; otherwise only the pass and fail counts are refreshed.
        if (id != null) {
            if (!hasRunningItem) {
                logger.info("没有运行中的审查项");
                // 回调结束移除缓存文本信息
                MsconAppCacheHelper.remove("content_" + taskId);
                // 计算结束时间
                Date bizEndDate = new Date();
                // Elapsed time in whole seconds, truncated: a start at 10:00:00.000 and an end at
                // 10:01:30.900 give 90900 ms / 1000 = 90.
                Long timeconsum = (bizEndDate.getTime() - startDate.getTime()) / 1000;
                updateRecordStatus(passNum, noPassNum, bizEndDate, timeconsum.intValue(), "0", id);
            } else {
                updatePassNumber(passNum, noPassNum, id);
            }
        }
    }

    /**
     * @Description 更新审查项
     */
    private void updateInspectItemRow(String taskId, LLMInspectItem inspectItem, Map<String, Object> mergeInspectResult) {
        // 找到本回调对应的审查项
        DynamicObjectCollection itemRows = getInspectRowByItemId(taskId, inspectItem.getId());
        // Rows are filtered by the item's getId, and each row's serialized item is then compared
        // by getItemId; only the first matching row whose status is not C is written, after which
        // the loop stops.
        for (DynamicObject itemRow : itemRows) {
            String iteminfo_tag = itemRow.getString("iteminfo_tag");
            if (StringUtils.isNotEmpty(iteminfo_tag)) {
                InspectItem item = SerializationUtils.fromJsonString(iteminfo_tag, InspectItem.class);
                if (item.getItemId().equals(inspectItem.getItemId())) {
                    // 查询审查项的结果，状态为C的行跳过
                    String examinestatus = itemRow.getString("examinestatus");
                    if (!"C".equals(examinestatus)) {
                        // 保存数据
                        // 风险点
                        String risk = null;
                        // 建议
                        String propose = null;
                        // Risk and proposal come only from a non-error merge; each is cut to its
                        // first 400 characters before storage, so a 520-character explain keeps
                        // characters 0 to 399.
                        if (!"error".equals(mergeInspectResult.get("status"))) {
                            Map<String, Object> mergeData = (Map<String, Object>) mergeInspectResult.get("data");
                            if (mergeData != null) {
                                String explain = (String) mergeData.get("explain");
                                if (StringUtils.isNotEmpty(explain)) {
                                    if (explain.length() > 400) {
                                        explain = explain.substring(0, 400);
                                    }
                                    risk = explain;
                                }

                                String suggest = (String) mergeData.get("suggest");
                                if (StringUtils.isNotEmpty(suggest)) {
                                    if (suggest.length() > 400) {
                                        suggest = suggest.substring(0, 400);
                                    }
                                    propose = suggest;
                                }
                            }
                        }
                        // 结论转化
                        String itemStatus = "success".equalsIgnoreCase((String) mergeInspectResult.get("status")) ? "A" : "fail".equalsIgnoreCase((String) mergeInspectResult.get("status")) ? "B" : "C";
                        // 更新审查结果
                        setItemResultData(risk, propose, SerializationUtils.toJsonString(mergeInspectResult), itemStatus, itemRow.get("entryId"));
                        // Status mapping above: success gives A, fail gives B, and anything else,
                        // error included, gives C; the whole merged result is stored as JSON
                        // alongside.
                        break;
                    }
                }
            }
        }
    }


    /**
     * @Description: 合并分片审查结果
     */
    private Map<String, Object> mergeInspectResponse(List<Map<String, Object>> inspectResponseList, List<List<Map<String, Object>>> allShardingData, String taskId) {
        // Folds the shard results in list order. The first shard whose status is not success makes
        // the whole item error with that shard's msg and stops the scan; otherwise the item passes
        // unless any shard's success flag reads "false", which makes it fail.
        Map<String, Object> mergeInspectResult = new HashMap<>();
        String inspectItemStatus = "success";
        String inspectItemMsg = null;
        List<String> explains = new ArrayList<>();
        List<String> suggests = new ArrayList<>();
        // 原文
        List<String> sources = new ArrayList<>();
        for (Map<String, Object> inspectSharding : inspectResponseList) {
            // 检索过程是否有错误
            String inspectStatus = (String) inspectSharding.get("status");
            if ("success".equals(inspectStatus)) {
                Map<String, Object> gptResultMap = (Map<String, Object>) inspectSharding.get("result");
                // 是否符合
                String llmStatus = "false";
                // The success flag may be a Boolean or a String; a missing or other-typed value
                // counts as "false", and only the exact string "false" fails, so "False" passes.
                Object success = gptResultMap.get("success");
                if (success instanceof Boolean) {
                    llmStatus = String.valueOf(success);
                } else if (success instanceof String) {
                    llmStatus = (String) success;
                }
                if ("false".equals(llmStatus) && !"error".equals(inspectItemStatus)) {
                    inspectItemStatus = "fail";
                }

                // 风险点
                String riskassessment = (String) gptResultMap.get("riskassessment");
                // Risk text is added even when null or empty; with several entries the empty ones
                // are skipped when numbering.
                explains.add(riskassessment);

                // 建议措施
                Object suggestedclauses = gptResultMap.get("suggestedclauses");
                if (suggestedclauses instanceof List) {
                    List<String> suggestList = (List<String>) suggestedclauses;
                    for (String suggest : suggestList) {
                        suggests.add(suggest);
                    }
                } else if (suggestedclauses instanceof String) {
                    suggests.add((String) suggestedclauses);
                }

                // 详细情况的原文
                List<String> originalclause = (List<String>) gptResultMap.get("originalclause");
                // originalclause lists chunk ids; each id is resolved to the text of the first
                // chunk with that id across all shards' paragraphs, and ids with no match or
                // chunks without text are dropped.
                if (originalclause != null && allShardingData != null) {
                    List<Map<String, Object>> allParagraphs = new ArrayList<>();
                    for (List<Map<String, Object>> shardingData : allShardingData) {
                        allParagraphs.addAll(shardingData);
                    }

                    for (String id : originalclause) {
                        if (!StringUtils.isEmpty(id)) {
                            for (Map<String, Object> chunkInfo : allParagraphs) {
                                if (chunkInfo != null) {
                                    String chunkId = (String) chunkInfo.get("id");
                                    String text = (String) chunkInfo.get("text");
                                    if (StringUtils.isNotEmpty(chunkId) && StringUtils.isNotEmpty(text)) {
                                        if (chunkId.equals(id)) {
                                            sources.add(text);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                inspectItemMsg = (String) inspectSharding.get("msg");
                inspectItemStatus = "error";
                break;
            }
        }

        // Merged shape: data holds explain, suggest and, when the contract text is cached,
        // positions; an error instead carries msg. status is set in every case.
        if (!"error".equals(inspectItemStatus)) {
            Map<String, Object> mergeData = new HashMap<>();
            // 多个分片合并规则，长度不超过500个字符，如果有多个风险点，就分别标注出来，注意是标注顺序，不是无序号的文字说明
            StringJoiner explainJoiner = new StringJoiner("\n");
            if (explains.size() == 1) {
                explainJoiner.add(explains.get(0));
            } else if (explains.size() > 1) {
                // Numbering uses the list index, so skipped empty entries leave gaps: "late
                // payment", "" and "no penalty" give "1.late payment" and "3.no penalty" on
                // separate lines. Joining stops at the first entry that would take the length past
                // 500, dropping it and all later ones.
                for (int i = 0; i < explains.size(); i++) {
                    String explain = explains.get(i);
                    if (StringUtils.isNotEmpty(explain)) {
                        String curExplain = (i + 1) + "." + explain;
                        if (explainJoiner.length() + curExplain.length() > 500) {
                            break;
                        } else {
                            explainJoiner.add(curExplain);
                        }
                    }
                }
            }
            mergeData.put("explain", explainJoiner.toString());

            // 多个分片合并规则，长度不超过500个字符，如果有多个建议措施，就分别标注出来，注意是标注顺序，不是无序号的文字说明
            StringJoiner suggestJoiner = new StringJoiner("\n");
            // Suggestions follow the same rule over the entries gathered from every shard, so one
            // shard's list of three and another's single string are numbered 1 to 4.
            if (suggests.size() == 1) {
                String s = suggests.get(0);
                if (StringUtils.isNotEmpty(s)) {
                    suggestJoiner.add(s);
                }
            } else if (suggests.size() > 1) {
                for (int i = 0; i < suggests.size(); i++) {
                    String suggest = suggests.get(i);
                    if (StringUtils.isNotEmpty(suggest)) {
                        String curSuggest = (i + 1) + "." + suggest;
                        if (suggestJoiner.length() + curSuggest.length() > 500) {
                            break;
                        } else {
                            suggestJoiner.add(curSuggest);
                        }
                    }
                }
            }
            mergeData.put("suggest", suggestJoiner.toString());

            // 将 原文匹配到文本中的位置
            String content = MsconAppCacheHelper.get("content_" + taskId, String.class);
            // The full contract text cached as content_ plus the task id is needed to place
            // sources; without it no positions are produced. updateHeader removes this cache once
            // the record finishes.
            if (StringUtils.isNotEmpty(content)) {
                logger.info("文本缓存不为空。");
                Set<String> positionParagraphs = new HashSet<>();
                List<Map<String, Object>> positionInfos = new ArrayList<>(sources.size());
                logger.info("检索到的原文：" + SerializationUtils.toJsonString(sources));
                for (String source : sources) {
                    List<Map<String, Object>> paragraphs = locate(source, content);
                    for (Map<String, Object> paragraph : paragraphs) {
                        Integer pIndex = (Integer) paragraph.get("index");
                        String text = (String) paragraph.get("text");
                        // Deduplicates by paragraph text plus occurrence index, so a paragraph
                        // found through two different sources is listed once; each kept paragraph
                        // gets a risk_point_ id built from six characters of a short UUID.
                        if (positionParagraphs.add(text + "_" + pIndex)) {
                            Map<String, Object> positionInfo = new HashMap<>();
                            // 风险点id
                            String srcId = "risk_point_" + Uuid8.generateShortUuid().substring(0, 6);
                            positionInfo.put("id", srcId);
                            positionInfo.put("source", text);
                            positionInfo.put("index", pIndex);

                            positionInfos.add(positionInfo);
                        }

                    }
                }
                mergeData.put("positions", positionInfos);
            } else {
                logger.info("文本缓存为空。");
            }

            mergeInspectResult.put("data", mergeData);
        } else {
            mergeInspectResult.put("msg", inspectItemMsg);
        }
        mergeInspectResult.put("status", inspectItemStatus);

        return mergeInspectResult;
    }


    /**
     * 基于编辑距离的相似度（0-100），ASCII字母忽略大小写
     */
    private static float getSimilarityRatio(String source, String target) {

        int n = source.length();

        int m = target.length();

        // Either string empty scores 0, so two empty strings do not count as equal.
        if (n == 0 || m == 0) {

            return 0;

        }

        // d[i][j] is the edit distance between the first i characters of source and the first j of
        // target; row and column 0 hold the cost of deleting or inserting everything.
        int[][] d = new int[n + 1][m + 1];

        for (int i = 0; i <= n; i++) {

            d[i][0] = i;

        }

        for (int j = 0; j <= m; j++) {

            d[0][j] = j;

        }

        for (int i = 1; i <= n; i++) {

            char ch1 = source.charAt(i - 1);

            for (int j = 1; j <= m; j++) {

                char ch2 = target.charAt(j - 1);

                int temp;

                // Characters whose codes differ by exactly 32 cost nothing, which is what makes
                // ASCII upper and lower case letters match.
                if (ch1 == ch2 || ch1 == ch2 + 32 || ch1 + 32 == ch2) {

                    temp = 0;

                } else {

                    temp = 1;

                }

                d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + temp);

            }

        }

        // Distance is scaled by the longer length: "abc" against "abd" has distance 1, so (1 -
        // 1/3) * 100 gives about 66.7, while "Pay" against "pay" gives 100.
        float res = (float) d[n][m] / Math.max(source.length(), target.length());

        return (1 - res) * 100;

    }

    /**
     * One row per entry of the record whose bill number is the task id, with the header id and
     * start time alongside each entry's status.
     */
    private DynamicObjectCollection getInspectRows(String taskId) {
        return QueryServiceHelper.query("mscon_examinerecord", "id,biztimebegin,examineentry.examinestatus as examinestatus",
                new QFilter[]{new QFilter("billno", "=", taskId)});
    }

    private void setItemResultData(String risk, String propose, String inspectdata_tag, String examinestatus, Object entryId) {
        // Overwrites risk, proposal, stored result JSON and status of a single entry row
        // identified by its entry id.
        String sql = "UPDATE t_mscon_examineentry SET frisk=? , fpropose=? ,finspectdata_tag=? ,fexaminestatus=? WHERE FEntryID = ? ";
        List<SqlParameter> params = new ArrayList<>(2);
        // Empty risk, propose and status are stored as a single space. Parameters are added in
        // the order of the placeholders.
        params.add(new SqlParameter(":frisk", Types.VARCHAR, StringUtils.isNotEmpty(risk) ? risk : " "));
        params.add(new SqlParameter(":fpropose", Types.VARCHAR, StringUtils.isNotEmpty(propose) ? propose : " "));
        params.add(new SqlParameter(":finspectdata_tag", Types.VARCHAR, inspectdata_tag));
        params.add(new SqlParameter(":fexaminestatus", Types.VARCHAR, StringUtils.isNotEmpty(examinestatus) ? examinestatus : " "));
        params.add(new SqlParameter(":FEntryID", Types.VARCHAR, entryId));
        DB.update(new DBRoute("scm"), sql, params.toArray(new SqlParameter[params.size()]));
    }

    private void updateRecordStatus(int fexampassedtems, int fexamfailedtems, Date biztimeend, int timeconsum, String executionstatus, Object id) {
        // Closes the record by fid: pass and fail counts, end time, elapsed seconds and execution
        // status are written, with every value bound as VARCHAR and the list kept in the order of
        // the placeholders.
        String sql = "UPDATE t_mscon_examinerecord SET fexampassedtems=? , fexamfailedtems=? ,fbiztimeend=? ,ftimeconsum=?,fexecutionstatus=? WHERE fid = ? ";
        List<SqlParameter> params = new ArrayList<>(2);
        params.add(new SqlParameter(":fexampassedtems", Types.VARCHAR, fexampassedtems));
        params.add(new SqlParameter(":fexamfailedtems", Types.VARCHAR, fexamfailedtems));
        params.add(new SqlParameter(":fbiztimeend", Types.VARCHAR, biztimeend));
        params.add(new SqlParameter(":ftimeconsum", Types.VARCHAR, timeconsum));
        params.add(new SqlParameter(":fexecutionstatus", Types.VARCHAR, executionstatus));
        params.add(new SqlParameter(":fid", Types.VARCHAR, id));
        DB.update(new DBRoute("scm"), sql, params.toArray(new SqlParameter[params.size()]));
    }


    private void updatePassNumber(int fexampassedtems, int fexamfailedtems, Object id) {
        // Refreshes only the pass and fail counts while items are still running, leaving end time
        // and execution status untouched.
        String sql = "UPDATE t_mscon_examinerecord SET fexampassedtems=? , fexamfailedtems=?  WHERE fid = ? ";
        List<SqlParameter> params = new ArrayList<>(2);
        params.add(new SqlParameter(":fexampassedtems", Types.VARCHAR, fexampassedtems));
        params.add(new SqlParameter(":fexamfailedtems", Types.VARCHAR, fexamfailedtems));
        params.add(new SqlParameter(":fid", Types.VARCHAR, id));
        DB.update(new DBRoute("scm"), sql, params.toArray(new SqlParameter[params.size()]));
    }

    private DynamicObjectCollection getInspectRowByItemId(String taskId, Object itemId) {
        // Narrows to entries of this task whose examineitems field equals the item id; the caller
        // then checks each row's serialized item before writing.
        return QueryServiceHelper.query("mscon_examinerecord", "id,billno,examineentry.iteminfo_tag as iteminfo_tag,examineentry.examinestatus as examinestatus,examineentry.id as entryId",
                new QFilter[]{new QFilter("billno", "=", taskId),
                        new QFilter("examineentry.examineitems", "=", itemId)});
    }

    /**
     * @Description: json字符串补全
     */
    public static String jsonModify(String origin) throws JSONException {
        // Cuts the text down to the span between the first opening bracket (a kind that does not
        // occur is left out) and the last closing bracket, and removes ```json and ``` fences. A
        // blank input gives null.
        if (origin == null || origin.trim().equals("")) {
            return null;
        }
        // Example: in Result: {"success":true} there is no '[' and the '{' sits at index 8, so
        // start is 8 and end is one past the last '}'.
        int start0 = origin.indexOf('[');
        int start1 = origin.indexOf('{');
        int start = start0 == -1 ? start1 : start1 == -1 ? start0 : Math.min(start0, start1);
        if (start == -1) {
            start = 0;
        }

        int end0 = origin.lastIndexOf(']');
        int end1 = origin.lastIndexOf('}');
        int end = end0 > end1 ? end0 : end1;
        if (end == -1) {
            end = origin.length();
        }
        else {
            end += 1;
        }

        String llmValue = origin.substring(start, end);
        if (llmValue.startsWith("```json")) {
            llmValue = llmValue.replaceAll("```json", "");
        }
        if (llmValue.endsWith("```")) {
            llmValue = llmValue.replaceAll("```", "");
        }

        // json字符串补全
        if (llmValue.startsWith("{") && !llmValue.endsWith("}")) {
            // Text opening with '{' but not closing with '}' is treated as cut off inside a string
            // in an array: appending a quote, ']' and '}' turns
            // {"success":false,"originalclause":["p1 into a complete object, which is parsed and
            // re-serialised. If the cut happened elsewhere, parsing fails and null is returned.
            try {
                llmValue = SerializationUtils.toJsonString(JSON.parseObject(llmValue + "\"]}", JSONObject.class));
            } catch (Exception e2) {
                logger.error("大模型输出异常。", e2);
                return null;
            }
        }
        if (llmValue.startsWith("[") && !llmValue.endsWith("]")) {
            // Arrays get the same treatment plus one more ']', closing the string, the inner
            // array, the last object and the outer array.
            try {
                llmValue = SerializationUtils.toJsonString(JSON.parseArray(llmValue + "\"]}]", JSONObject.class));
            } catch (Exception e2) {
                logger.error("大模型输出异常。", e2);
                return null;
            }
        }

        logger.info("Json修复结果：" + llmValue);
        return llmValue;
    }

    /**
     * @Description: 解析为json
     */
    private JSONObject formatInspectJson(String llmValue) {
        // Repairs first, then parses the result as a single JSON object; blank repair output and
        // parse failures both give null, which parseInspectResponse records as a shard error.
        llmValue = jsonModify(llmValue);
        if (StringUtils.isNotEmpty(llmValue)) {
            try {
                return SerializationUtils.fromJsonString(llmValue, JSONObject.class);
            } catch (Exception e) {
                logger.error("大模型审查输出结构异常。", e);
                logger.error("llmValue:" + llmValue);
            }
        } else {
            logger.error("大模型输出异常。");
        }
        return null;
    }

    /**
     * @Description: 根据工具返回的原文，将多段文本一一匹配正文内容，有段落完全匹配时只保留完全匹配的段落
     */
    private List<Map<String, Object>> locate(String keyWords, String content) {
        // 相似度
        int sentenceSimilarScore = 70;

        // 所有命中的正文内容
        List<Map<String, Object>> positions = new ArrayList<>();

        // Counts how often each cleaned paragraph text has been hit, so identical paragraphs are
        // told apart by a 1-based occurrence index.
        Map<String, Integer> hitMap = new HashMap<>();

        if (StringUtils.isNotEmpty(content) && StringUtils.isNotEmpty(keyWords)) {
            // 是否有完全匹配
            boolean hasPerfectHit = false;
            // Removes control characters other than line breaks, then all whitespace including
            // line breaks, so comparisons ignore spacing; paragraphs get the same cleaning below.
            keyWords = keyWords.replaceAll("[\\p{Cntrl}&&[^\n\r]]", "").trim().replaceAll("\\s+", "");
            // Content is split into paragraphs at every carriage return or newline; a CRLF pair
            // leaves an empty paragraph between, which never matches because an empty sentence
            // scores 0.
            String[] paragraphs = content.replaceAll("\n", "\r").split(Pattern.quote("\r"));
            for (int i = 0; i < paragraphs.length; i++) {
                String paragraph = paragraphs[i].replaceAll("[\\p{Cntrl}&&[^\n\r]]", "").trim().replaceAll("\\s+", "");
                // Sentences split on 。 and ；; a paragraph hits when any source sentence scores
                // above 70 against any of its sentences. For two 10-character sentences, 2 edits
                // give 80 and hit, while 3 give 70 and miss.
                String[] pSentences = paragraph.split("[。；\\r\\n]+");
                String[] kSentences = keyWords.split("[。；\\r\\n]+");
                boolean hit = false;
                float similar = 0;
                for (String k : kSentences) {
                    if (hit) {
                        break;
                    }

                    for (String p : pSentences) {
                        similar = getSimilarityRatio(k, p);
                        if (similar > sentenceSimilarScore) {
                            hit = true;
                            break;
                        }
                    }
                }


                // A hit records the paragraph with its occurrence index: the second identical
                // paragraph that hits gets index 2.
                if (hit) {
                    Map<String, Object> positionInfo = new HashMap<>();

                    // 相同段落按出现次数编号
                    Integer hitCount = hitMap.computeIfAbsent(paragraph, key -> 0) + 1;
                    hitMap.put(paragraph, hitCount);
                    positionInfo.put("index", hitCount);
                    positionInfo.put("text", paragraph);
                    paragraph = paragraph.replaceAll("[\n\r]", "").trim();
                    keyWords = keyWords.replaceAll("[\n\r]", "").trim();
                    // A paragraph equal to the whole cleaned source is a perfect hit and scores
                    // 100; otherwise the score kept is the one from the sentence pair that
                    // triggered the hit.
                    if (paragraph.equals(keyWords)) {
                        hasPerfectHit = true;
                    }
                    // Mixing the int 100 with the float score promotes the result to float, so
                    // every stored similar is a Float, which the casts in the filter and sort rely
                    // on.
                    positionInfo.put("similar", paragraph.equals(keyWords) ? 100 : similar);

                    positions.add(positionInfo);
                }
            }

            // 有完全匹配则去除相似度匹配的
            if (hasPerfectHit) {
                // When any perfect hit exists, approximate matches are dropped and only exact
                // paragraphs are returned.
                positions = positions.stream().filter(p -> ((float) p.get("similar")) == 100).collect(Collectors.toList());
            }
        }

        // 默认从高到底
        Collections.sort(positions, (o1, o2) -> Float.compare((float) o2.get("similar"), (float) o1.get("similar")));

        // Result is ordered by score, highest first; with no content or no source text it is
        // empty.
        return new ArrayList<>(positions);
    }

}
