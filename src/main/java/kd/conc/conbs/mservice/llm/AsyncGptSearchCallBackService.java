/*
 * Collects sharded search responses from the model for one task and search rule, and writes
 * inspection results to the examine record tables once every shard has answered. Each callback
 * reads the task's searchRule, taskId and shardingQty from the app cache by requestId. It turns
 * its own response into a success entry with source text or an error entry, and appends that entry
 * to a cached list shared under a distributed lock keyed taskId_searchRule. The callback that
 * completes the list merges it, runs the inspection for each matching entry row, then recounts all
 * rows to update the header. A lock timeout or an exception writes an error through the same
 * rows-then-header path.
 */
package kd.conc.conbs.mservice.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.MsconAppCacheHelper;
import kd.conc.conbs.business.service.inspect.executor.LLMSearchInspectItemExecutor;
import kd.conc.conbs.common.pojo.Result;
import kd.conc.conbs.common.pojo.inspect.InspectStatus;
import kd.conc.conbs.common.pojo.inspect.item.LLMInspectItem;
import kd.conc.conbs.common.pojo.inspect.param.LLMInspectParam;

public class AsyncGptSearchCallBackService implements AsyncGptCallBackService {

    private static final Log logger = LogFactory.getLog(AsyncGptSearchCallBackService.class);

    /**
     * Expects requestId to have been mapped to a task-info map with keys searchRule, taskId and
     * shardingQty. When that map is missing, the response is only logged.
     */
    @Override
    public void callBack(Map<String, Object> searchCallBackInfo, String requestId) {
        logger.info("search-llm-response:" + SerializationUtils.toJsonString(searchCallBackInfo));
        if (searchCallBackInfo == null || StringUtils.isEmpty(requestId)) {
            logger.info("大模型响应异常");
            return;
        }
        // 解析回调中的数据
        Map<String, Object> data = (Map<String, Object>) searchCallBackInfo.get("data");
        if (data == null) {
            logger.info("大模型响应异常");
            return;
        }
        // 获取缓存中检索任务的信息
        Map<String, Object> searchTaskInfo = MsconAppCacheHelper.get(requestId, Map.class);
        if (searchTaskInfo != null) {
            String searchRule = (String) searchTaskInfo.get("searchRule");
            String taskId = (String) searchTaskInfo.get("taskId");
            // shardingQty is the number of callbacks expected for this taskId and searchRule. The
            // merge runs on the callback whose append makes the cached list reach exactly this
            // size.
            int shardingQty = (int) searchTaskInfo.get("shardingQty");
            // 解析检索响应结果
            Map<String, Object> llmItemShardingInfo = parseSearchResponse(searchCallBackInfo, data, requestId);
            String searchRuleCacheKey = taskId + "_" + searchRule;
            // The finally block drops the task info for this requestId whatever the outcome, so a
            // repeated callback with the same requestId finds nothing and only logs.
            try {
                // 检索规则键：任务ID+检索规则
                try (DLock lock = DLock.create(searchRuleCacheKey)) {
                    try {
                        // 获取分布式锁
                        if (lock.tryLock(20000)) {
                            List<Map<String, Object>> searchRuleResponseList = MsconAppCacheHelper.get(searchRuleCacheKey, List.class);
                            if (searchRuleResponseList == null) {
                                searchRuleResponseList = new ArrayList<>();
                            }
                            logger.info("添加数据：" + SerializationUtils.toJsonString(llmItemShardingInfo));
                            searchRuleResponseList.add(llmItemShardingInfo);
                            // 获取已返回的数据，判断是否全部返回
                            if (searchRuleResponseList.size() == shardingQty) {
                                // 移除缓存分片大模型返回信息列表
                                MsconAppCacheHelper.remove(searchRuleCacheKey);
                                // 全部返回，进行合并处理
                                logger.info(searchRule + ",最终检索结果列表：" + SerializationUtils.toJsonString(searchRuleResponseList));
                                Map<String, Object> mergedSearchResponse = mergeSearchResponse(searchRuleResponseList);
                                // 更新
                                update(taskId, searchRule, mergedSearchResponse);
                            } else {
                                // 未返回完整，继续设置缓存
                                MsconAppCacheHelper.put(searchRuleCacheKey, searchRuleResponseList);
                            }
                        } else {
                            timeOut(taskId, searchRule);
                        }
                    } catch (Exception e) {
                        // Any failure while reading the cache, merging or writing rows becomes an
                        // error on the rows matching this rule, followed by a header recount.
                        logger.info("存储审查结果异常", e);
                        error(taskId, searchRule, "存储审查结果异常，请联系管理员。");
                    }
                }
            } finally {
                // 移除缓存中的任务信息
                MsconAppCacheHelper.remove(requestId);
            }
        } else {
            logger.info("在缓存中未查询到大模型请求信息：" + requestId);
        }

    }

    /**
     * Builds one shard entry, either status success with source text or status error with msg. A
     * true status with a usable model value gives success. An empty value, unparseable JSON or an
     * empty JSON array gives error with the default message. A false status takes its message from
     * errMsg.
     */
    private Map<String, Object> parseSearchResponse(Map<String, Object> searchCallBackInfo, Map<String, Object> data, String requestId) {
        // 解析后的检索响应结果
        Map<String, Object> llmItemShardingInfo = new HashMap<>();
        Boolean status = (Boolean) searchCallBackInfo.get("status");
        String errMsg = (String) searchCallBackInfo.get("errMsg");
        if (status) {
            llmItemShardingInfo.put("status", "success");
            String llmValue = (String) data.get("llmValue");
            if (StringUtils.isNotEmpty(llmValue)) {
                // 判断是否需要处理隐私
                Map<String, String> reversePrivacyInfo = MsconAppCacheHelper.get("privacy_" + requestId, Map.class);
                if (reversePrivacyInfo != null && reversePrivacyInfo.size() > 0) {
                    logger.info("待恢复隐私数据：" + SerializationUtils.toJsonString(reversePrivacyInfo.keySet()));
                    logger.info("隐私数据恢复前：" + llmValue);
                    for (Map.Entry<String, String> entry: reversePrivacyInfo.entrySet()) {
                        String placeholder = entry.getKey();
                        String privacyValue = entry.getValue();
                        if (llmValue.contains(placeholder) && StringUtils.isNotEmpty(privacyValue)) {
                            llmValue = llmValue.replace(placeholder, privacyValue);
                        }
                    }
                    logger.info("隐私数据已恢复。");
                }
                // 接口返回值解析
                List<JSONObject> searchJsonObjs = formatSearchJson(llmValue);
                if (searchJsonObjs != null) {
                    if (searchJsonObjs.size() > 0) {
                        // Only the first parsed object is used, and its source array becomes this
                        // shard's text.
                        String paragraph = buildSearchResult(searchJsonObjs.get(0));
                        llmItemShardingInfo.put("source", paragraph);
                    } else {
                        llmItemShardingInfo.put("status", "error");
                        llmItemShardingInfo.put("msg", ResManager.loadKDString("大模型输出异常。", "AsyncGptSearchCallBackService_0", "conc-conbs", new Object[0]));
                        logger.info("大模型输出异常:" + llmValue);
                    }
                } else {
                    llmItemShardingInfo.put("status", "error");
                    llmItemShardingInfo.put("msg", ResManager.loadKDString("大模型输出异常。", "AsyncGptSearchCallBackService_0", "conc-conbs", new Object[0]));
                    logger.info("大模型输出异常:" + llmValue);
                }
            } else {
                llmItemShardingInfo.put("status", "error");
                llmItemShardingInfo.put("msg", ResManager.loadKDString("大模型输出异常。", "AsyncGptSearchCallBackService_0", "conc-conbs", new Object[0]));
                logger.info("大模型输出异常", llmValue);
            }
        } else {
            String msg = ResManager.loadKDString("大模型输出异常。", "AsyncGptSearchCallBackService_0", "conc-conbs", new Object[0]);
            // errMsg may be JSON with an error field; for example {"error":"quota"} gives msg
            // quota. JSON without that field keeps the default message, and text that is not JSON
            // is used as it is.
            if (StringUtils.isNotEmpty(errMsg)) {
                // 错误信息异常处理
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
     * Used when storing results failed. It writes msg to every matching row not already in status
     * C, then recounts the header.
     */
    private void error(String taskId, String searchRule, String msg) {
        // 初始化检索结果
        Map<String, Object> mergedSearchResponse = new HashMap<>();
        mergedSearchResponse.put("status", "error");
        mergedSearchResponse.put("msg", msg);
        // 更新行数据处理
        updateItemRow(taskId, searchRule, mergedSearchResponse);
        // 更新表头数据
        updateHeader(taskId);
    }

    /**
     * Follows the same rows-then-header path as error, with a fixed lock-timeout message. This
     * shard's response is never added to the cached list.
     */
    private void timeOut(String taskId, String searchRule) {
        // 初始化检索结果
        Map<String, Object> mergedSearchResponse = new HashMap<>();
        mergedSearchResponse.put("status", "error");
        mergedSearchResponse.put("msg", "获取分布式锁超时，请稍后再试。");
        // 更新行数据处理
        updateItemRow(taskId, searchRule, mergedSearchResponse);
        // 更新表头数据
        updateHeader(taskId);
    }

    /**
     * The row updates must come before updateHeader, because the header counts are recomputed from
     * the row statuses just written.
     */
    private void update(String taskId, String searchRule, Map<String, Object> mergedSearchResponse) {
        // 更新行数据处理
        updateItemRow(taskId, searchRule, mergedSearchResponse);
        // 更新表头数据
        updateHeader(taskId);
    }

    /**
     * Recounts the whole record from the database instead of incrementally. Rows with status A
     * count as passed, B as failed, and an empty status marks an item still running. Status C,
     * which is written for errors, counts as neither.
     */
    private void updateHeader(String taskId) {

        // 通过计数统计更新主表信息
        int passNum = 0;
        int noPassNum = 0;
        boolean hasRunningItem = false;
        Object id = null;
        Date startDate = null;
        DynamicObjectCollection allRows =  getInspectRows(taskId);
        logger.info("检索总行数：" + allRows.size());
        for (DynamicObject row : allRows) {
            // The query joins header fields onto each entry, so every row carries the same header
            // id and start time and the first row supplies them. With no rows, id stays null and
            // nothing is written.
            if (id == null) {
                id = row.get("id");
            }
            if (startDate == null) {
                startDate = row.getDate("biztimebegin");
            }
            String examinestatus = row.getString("examinestatus");
            if ("A".equals(examinestatus)) {
                passNum ++;
            }
            if ("B".equals(examinestatus)) {
                noPassNum ++;
            }
            if (StringUtils.isEmpty(examinestatus)) {
                hasRunningItem = true;
            }
        }
        if (id != null) {
            // The record is finished with an end time and a duration only when no entry is still
            // running. For example, a start of 10:00:00 and an end of 10:01:30 gives 90 seconds.
            // The fixed value "0" is passed as the execution status.
            if (!hasRunningItem) {
                // 没有运行中的检索任务，结束审查任务
                Date bizEndDate = new Date();
                Long timeconsum = (bizEndDate.getTime() - startDate.getTime()) / 1000;
                updateRecordStatus(passNum, noPassNum, bizEndDate, timeconsum.intValue(), "0", id);
            } else {
                // 还有运行中的检索任务，更新检索结果
                updatePassNumber(passNum, noPassNum, id);
            }
        }
    }

    /**
     * Applies a merged result to each entry row whose item JSON in iteminfo_tag has the same
     * searchRule; rows without item JSON are skipped. Rows already in status C are never
     * overwritten, so an earlier error stays.
     */
    private void updateItemRow(String taskId, String searchRule, Map<String, Object> mergedSearchResponse) {
        // 审查项处理--获取页面具体行设置
        DynamicObjectCollection inspectRows = getInspectRows(taskId);
        if (inspectRows != null) {
            for (DynamicObject row : inspectRows) {
                String iteminfo_tag = row.getString("iteminfo_tag");
                if (StringUtils.isNotEmpty(iteminfo_tag)) {
                    LLMInspectItem llmInspectItem = SerializationUtils.fromJsonString(iteminfo_tag, LLMInspectItem.class);
                    String inspectItemSearchRule = llmInspectItem.getSearchRule();
                    if (searchRule.equals(inspectItemSearchRule)) {
                        String isSearchSuccess = (String) mergedSearchResponse.get("status");
                        // On success, the merged text is passed to LLMSearchInspectItemExecutor
                        // together with the item's bizType, position and privacyInfo. This method
                        // writes a result back only when its status equals InspectStatus.ERROR.
                        if ("success".equals(isSearchSuccess)) {
                            LLMInspectParam llmInspectData = new LLMInspectParam(taskId);
                            String source = (String) mergedSearchResponse.get("source");
                            // An empty merged source is replaced with a fixed non-empty text, so
                            // the executor always receives content.
                            if (StringUtils.isEmpty(source)) {
                                source = "。。。。。";
                            }
                            llmInspectData.setContent(source);
                            llmInspectData.setBizType(llmInspectItem.getBizType());
                            llmInspectData.setPosition(llmInspectItem.getPosition());
                            llmInspectData.setPrivacyInfo(llmInspectItem.getPrivacyInfo());
                            Result inspectResult = new LLMSearchInspectItemExecutor().inspect(llmInspectItem, llmInspectData);
                            if (inspectResult != null) {
                                String inspectResultStatus = inspectResult.getStatus();
                                // 审查结果处理（审查失败逻辑）
                                if (InspectStatus.ERROR.getStatus().equals(inspectResultStatus)) {
                                    if (!"C".equals(row.getString("examinestatus"))) {
                                        Map<String, Object> mergeSearchResult = new HashMap<>();
                                        mergeSearchResult.put("status", "error");
                                        mergeSearchResult.put("msg", inspectResult.getMsg());
                                        setItemResultData(mergeSearchResult, row.get("entryId"));
                                    }
                                }
                            }
                        } else {
                            if (!"C".equals(row.getString("examinestatus"))) {
                                // 审查失败逻辑
                                Map<String, Object> mergeSearchResult = new HashMap<>();
                                mergeSearchResult.put("status", "error");
                                mergeSearchResult.put("msg", mergedSearchResponse.get("msg"));
                                setItemResultData(mergeSearchResult, row.get("entryId"));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Joins each shard's source with a carriage return in list order, stopping at the first shard
     * not marked success. Example: success a, error x, success b gives source a, status error, msg
     * x. If every shard succeeds, the status is success and msg is empty.
     */
    private Map<String, Object> mergeSearchResponse(List<Map<String, Object>> searchRuleResponseList) {
        Map<String, Object> mergeSearchResult = new HashMap<>();
        // 合并后的检索结果
        StringJoiner sj = new StringJoiner("\r");
        String msg = "";
        boolean isSearchSuccess = true;
        for (Map<String, Object> llmShardingResult : searchRuleResponseList) {
            String indexSearchStatus = (String) llmShardingResult.get("status");
            if (!"success".equals(indexSearchStatus)) {
                isSearchSuccess = false;
                msg = (String) llmShardingResult.get("msg");
                break;
            }
            String source = (String) llmShardingResult.get("source");
            if (StringUtils.isNotEmpty(source)) {
                sj.add(source);
            }
        }
        mergeSearchResult.put("source", sj.toString());
        mergeSearchResult.put("status", isSearchSuccess ? "success" : "error");
        mergeSearchResult.put("msg", msg);
        return mergeSearchResult;
    }

    /**
     * Cuts the model text down to its JSON part and closes a truncated top-level structure. The
     * span runs from the first [ or { to just after the last ] or }, whichever comes later. With
     * no opening bracket it starts at 0, and with no closing one it runs to the end. Returns null
     * for null or blank input, or when closing the structure still fails to parse.
     */
    public static String jsonModify(String origin) throws JSONException {
        if (origin == null || origin.trim().equals("")) {
            return null;
        }
        int start0 = origin.indexOf('[');
        int start1 = origin.indexOf('{');
        // 取首个出现的括号，缺失的一方不参与比较
        int start;
        if (start0 == -1) {
            start = start1;
        } else if (start1 == -1) {
            start = start0;
        } else {
            start = start0 < start1 ? start0 : start1;
        }
        if (start == -1) {
            start = 0;
        }
        int end0 = origin.lastIndexOf(']');
        int end1 = origin.lastIndexOf('}');
        int end = end0 > end1 ? end0 : end1;
        if (end == -1) {
            end = origin.length();
        } else {
            end = end + 1;
        }
        String llmValue = origin.substring(start, end);
        // A leading fence survives the cut only when the text holds no [ or {, and a trailing one
        // only when it holds no ] or }. replaceAll then removes every occurrence of the marker.
        if (llmValue.startsWith("```json")) {
            llmValue = llmValue.replaceAll("```json", "");
        }
        if (llmValue.endsWith("```")) {
            llmValue = llmValue.replaceAll("```", "");
        }
        // A cut-off object is closed by appending a quote, ] and }, which fits text that broke
        // inside a string in an array field. The result is then reparsed and reserialised.
        if (llmValue.startsWith("{") && !llmValue.endsWith("}")) {
            try {
                llmValue = SerializationUtils.toJsonString(JSON.parseObject(llmValue + "\"]}", JSONObject.class));
            } catch (Exception e2) {
                logger.error("大模型输出异常。", e2);
                return null;
            }
        }
        // A cut-off array is closed the same way, with one more ] for the outer array.
        if (llmValue.startsWith("[") && !llmValue.endsWith("]")) {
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
     * Writes the error JSON and status C to one examine entry by its id, on the scm route. Callers
     * first check that the row is not already C.
     */
    private void setItemResultData(Map<String, Object> errData, Object entryId) {
        String sql = "UPDATE t_mscon_examineentry SET finspectdata_tag=?,fexaminestatus=? WHERE FEntryID = ? ";
        List<SqlParameter> params = new ArrayList<>(2);
        params.add(new SqlParameter(":finspectdata_tag", Types.VARCHAR, SerializationUtils.toJsonString(errData)));
        params.add(new SqlParameter(":fexaminestatus", Types.VARCHAR, "C"));
        params.add(new SqlParameter(":FEntryID", Types.VARCHAR, entryId));
        DB.update(new DBRoute("scm"), sql, params.toArray(new SqlParameter[params.size()]));
    }

    private void updateRecordStatus(int fexampassedtems, int fexamfailedtems, Date biztimeend, int timeconsum, String executionstatus, Object id){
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

    /**
     * Used while entries are still running, so only the two counts change and the end time and
     * duration are left as they are.
     */
    private void updatePassNumber(int fexampassedtems, int fexamfailedtems, Object id){
        String sql = "UPDATE t_mscon_examinerecord SET fexampassedtems=? , fexamfailedtems=?  WHERE fid = ? ";
        List<SqlParameter> params = new ArrayList<>(2);
        params.add(new SqlParameter(":fexampassedtems", Types.VARCHAR, fexampassedtems));
        params.add(new SqlParameter(":fexamfailedtems", Types.VARCHAR, fexamfailedtems));
        params.add(new SqlParameter(":fid", Types.VARCHAR, id));
        DB.update(new DBRoute("scm"), sql, params.toArray(new SqlParameter[params.size()]));
    }

    /**
     * Joins the strings of the source array with carriage returns, casting each element to String.
     * A missing or empty array gives three spaces.
     */
    private String buildSearchResult(JSONObject searchResultObj) {
        String paragraph = "   ";
        JSONArray source = searchResultObj.getJSONArray("source");
        if (source != null && source.size() > 0) {
            StringJoiner sb = new StringJoiner("\r");
            for (Object o : source) {
                String text = (String) o;
                sb.add(text);
            }
            paragraph = sb.toString();
        }
        return paragraph;
    }

    /**
     * Returns one row per examine entry of the record whose billno equals taskId, with the header
     * id and biztimebegin repeated on each row.
     */
    private DynamicObjectCollection getInspectRows(String taskId) {
        return QueryServiceHelper.query("mscon_examinerecord",
                "id,biztimebegin,examineentry.examinestatus as examinestatus,examineentry.iteminfo_tag as iteminfo_tag,examineentry.id as entryId",
                new QFilter[]{new QFilter("billno", "=", taskId)});
    }

    /**
     * Tries the repaired text as an array first, then as a single object. It returns null when the
     * repair gives nothing or both parses fail. An empty array gives an empty list, which the
     * caller reports as an error.
     */
    private List<JSONObject> formatSearchJson(String llmValue) {
        llmValue = jsonModify(llmValue);
        List<JSONObject> result = new ArrayList<>();
        if (StringUtils.isNotEmpty(llmValue)) {
            logger.info("搜索返回结构：" + llmValue);
            try {
                result.addAll(JSON.parseArray(llmValue, JSONObject.class));
            } catch (Exception e) {
                try {
                    result.add(JSON.parseObject(llmValue, JSONObject.class));
                } catch (Exception e2) {
                   logger.error("返回结构异常，容错处理", e2);
                   return null;
                }
            }
            return result;
        } else {
            logger.error("大模型输出异常。");
            return null;
        }
    }

}
