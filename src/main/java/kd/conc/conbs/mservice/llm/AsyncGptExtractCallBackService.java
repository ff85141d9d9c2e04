/*
 * Receives the JSON callback of an asynchronous document extraction task and turns it into values
 * stored on an mscon_extractrecord record found by bill number. On success, callBack builds an NLP
 * result from tieInfo and tieTableInfo and an LLM result from llmSeq, llmInfo and llmTableInfo,
 * fetches a bookmark result through ExtractServiceHelper, merges the three with mergeResult, and
 * passes each of the four maps in turn to log, which loads, updates and saves the record. Every
 * such map has an extract_head part (variable number to a list of values) and an extract_entry
 * part (variable number to column values, one per child row). On a non-zero error code or a
 * non-success status the record is instead marked with execution status "1". The cached extraction
 * parameters are looked up by the callback's taskId and removed from the cache after the callback
 * has been handled.
 */
package kd.conc.conbs.mservice.llm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.ExtractServiceHelper;
import kd.conc.conbs.business.helper.MsconAppCacheHelper;
import kd.conc.conbs.common.pojo.extract.ExtractItem;
import kd.conc.conbs.common.pojo.extract.ExtractParam;
import kd.conc.conbs.common.pojo.extract.ExtractSchema;

/**
 * GPT异步提取回调接口
 */
public class AsyncGptExtractCallBackService {

    private static Log log = LogFactory.getLog(AsyncGptExtractCallBackService.class);

    private static final double EXTRACT_DEDUCTION_RATE = 1.0;

    /**
     * Expects a payload with an integer errorCode, a data map holding taskId, status, progress and
     * extractData, and a description that is logged on failure. Empty input, a null parse result,
     * a missing data map or an empty taskId end the call without touching any record.
     */
    public void callBack(String json) {
        if (StringUtils.isNotEmpty(json)) {
            log.info("提取接口回调" + json);
            Map<String, Object> extractResult = SerializationUtils.fromJsonString(json, Map.class);
            if (extractResult != null) {
                // 提取服务调度服务返回值
                int errorCode = (int) extractResult.get("errorCode");
                if (errorCode == 0) {
                    //数据
                    Map<String, Object> data = (Map<String, Object>) extractResult.get("data");
                    if (data != null) {
                        String taskId = (String) data.get("taskId");
                        //状态
                        String status = (String) data.get("status");
                        if (StringUtils.isNotEmpty(taskId)) {
                            //获取提取参数
                            Map<String, Object> extractParamMap = MsconAppCacheHelper.get(taskId, Map.class);
                            if (extractParamMap != null) {
                                //把map转为对象
                                ExtractParam extractParam = convert(extractParamMap);
                                if (extractParam != null) {
                                    // This is the taskId field inside the cached parameters, not
                                    // the callback's cache key, and every write below uses it as
                                    // the billno of mscon_extractrecord.
                                    String recordId = extractParam.getTaskId();
                                    //判断status是否成功
                                    if ("success".equals(status)) {
                                        Map<String, Object> extractData = (Map<String, Object>) data.get("extractData");
                                        // With a success status but no extractData, no result is
                                        // written, the record keeps its state, and only the cache
                                        // key is removed.
                                        if (extractData != null) {
                                            log.info("extractData:" + SerializationUtils.toJsonString(extractData));
                                            log.info("extractParam:" + SerializationUtils.toJsonString(extractParam));
                                            if (extractParam != null) {
                                                //需要提取的字段项
                                                ExtractSchema extractSchema = extractParam.getSchema();
                                                List<ExtractItem> extractItems = extractSchema.getExtractItems();

                                                //需要提取的环节，去重
                                                Set<String> extractElements = extractItems.stream().map(item -> item.getNumber()).collect(Collectors.toSet());

                                                //nlp 接口返回的
                                                Map<String, Object> nlpResult = new HashMap<>();
                                                //单据级
                                                Map<String, List<Object>> nlp_extract_head = new HashMap<>();
                                                //分录级
                                                Map<String, List<Object>> nlp_extract_entry = new HashMap<>();
                                                //单据级信息
                                                Map<String, Object> tieInfo = (Map<String, Object>) extractData.get("tieInfo");
                                                // Each tieInfo key is an extraction field code whose
                                                // value is a list of maps carrying text. The code is
                                                // turned into a variable number through the pick
                                                // mapping, and non-empty texts are kept in order;
                                                // for example, if code k maps to item number v,
                                                // texts ["a", "", "b"] give v -> ["a", "b"].
                                                if (tieInfo != null) {
                                                    log.info("tieInfo:" + SerializationUtils.toJsonString(tieInfo));
                                                    //单据级字段 提取变量 到 供需测 关键点的映射
                                                    Map<String, String> extractField_KeyPointMapping = getExtract_KeyPointMapping();
                                                    log.info("extractField_KeyPointMapping:" + SerializationUtils.toJsonString(extractField_KeyPointMapping));

                                                    for (Map.Entry<String, Object> entry : tieInfo.entrySet()) {
                                                        String key = entry.getKey();
                                                        //供需测的提取环节变量
                                                        String keyPoint = extractField_KeyPointMapping.get(key);
                                                        // Codes with no mapping row, or whose variable is
                                                        // not among the requested items, are skipped
                                                        // entirely.
                                                        if (StringUtils.isNotEmpty(keyPoint) && extractElements.contains(keyPoint)) {
                                                            //提取结果
                                                            List<Map<String, Object>> values = (List<Map<String, Object>>) entry.getValue();
                                                            if (values != null) {
                                                                //提取结果
                                                                List<Object> texts = new ArrayList<>(values.size());
                                                                for (Map<String, Object> value : values) {
                                                                    //获得置信度
                                                                    BigDecimal confidence = (BigDecimal) value.get("confidence");
                                                                    //获得提取结果
                                                                    String text = (String) value.get("text");
                                                                    if (StringUtils.isNotEmpty(text)) {
                                                                        texts.add(text);
                                                                    }
                                                                }
                                                                // A key whose texts are all empty leaves no head
                                                                // entry at all, so later writes keep the earlier tag
                                                                // value for that variable.
                                                                if (texts.size() > 0) {
                                                                    nlp_extract_head.put(keyPoint, texts);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                                //表格
                                                Map<String, List<Map<String, Map<String, Object>>>> tieTableInfo = (Map<String, List<Map<String, Map<String, Object>>>>) extractData.get("tieTableInfo");
                                                //单据级字段 提取变量 到 供需测 关键点的映射
                                                Map<String, String> extractField_KeyPointMapping = getExtract_KeyPointMapping();
                                                // tieTableInfo maps a table key to rows, and each
                                                // row maps a field code to a cell holding text.
                                                // Cells of all tables are appended per variable in
                                                // row order without dropping empty texts, so the
                                                // i-th value lines up with the i-th row only while
                                                // every row carries that field.
                                                if (tieTableInfo != null && extractField_KeyPointMapping != null) {
                                                    log.info("tieTableInfo:" + SerializationUtils.toJsonString(tieTableInfo));
                                                    for (Map.Entry<String, List<Map<String, Map<String, Object>>>> tableInfo : tieTableInfo.entrySet()) {
                                                        List<Map<String, Map<String, Object>>> rows = tableInfo.getValue();
                                                        for (Map<String, Map<String, Object>> row : rows) {
                                                            Set<Map.Entry<String, Map<String, Object>>> fieldInfos = row.entrySet();
                                                            for (Map.Entry<String, Map<String, Object>> fieldInfo : fieldInfos) {
                                                                String tdaField = fieldInfo.getKey();

                                                                String varNumber = extractField_KeyPointMapping.get(tdaField);
                                                                if (StringUtils.isNotEmpty(varNumber) && extractElements.contains(varNumber)) {
                                                                    // computeIfAbsent gathers the values of one variable
                                                                    // across every row and every table into a single
                                                                    // list, which later becomes that variable's child
                                                                    // rows.
                                                                    List<Object> values = nlp_extract_entry.computeIfAbsent(varNumber, k -> new ArrayList<>());
                                                                    Map<String, Object> fieldMap = fieldInfo.getValue();
                                                                    Object value = fieldMap.get("text");
                                                                    // Only the ratio_of_payment code loses its percent
                                                                    // signs, so "30%" is stored as "30"; the cast
                                                                    // expects the cell text to be a string.
                                                                    if ("ratio_of_payment".equals(tdaField) && StringUtils.isNotEmpty((String) value)) {
                                                                        //去除掉 % 字符
                                                                        String valueStr = (String) value;
                                                                        value=valueStr.replaceAll("%", "");
                                                                    }
                                                                    // The list gets one element per matching cell,
                                                                    // including null or empty texts, which keeps the row
                                                                    // count of the table.
                                                                    values.add(value);
                                                                }

                                                            }
                                                        }
                                                    }
                                                }

                                                // The NLP result is written first, into
                                                // nlpextractresult_tag, before the LLM and bookmark
                                                // results and before the merged fill.
                                                nlpResult.put("extract_head", nlp_extract_head);
                                                nlpResult.put("extract_entry", nlp_extract_entry);
                                                //nlp提取结果 反写
                                                log(nlpResult, "nlp", recordId);

                                                //llm提取结果返回
                                                Map<String, Object> llmResult = new HashMap<>();
                                                Map<String, List<Object>> llm_extract_head = new HashMap<>();
                                                Map<String, List<Object>> llm_extract_entry = new HashMap<>();
                                                // 提取字段序列信息
                                                List<Map<String, Object>> llmSeq = (List<Map<String, Object>>) extractData.get("llmSeq");
                                                // Each llmSeq entry describes one requested field by
                                                // name, extract number, tableFlag and, for table
                                                // fields, tableNum. This first pass handles only
                                                // non-table fields, whose results sit in llmInfo
                                                // under the entry's extractNum.
                                                if (llmSeq != null) {
                                                    log.info("llmSeq:" + SerializationUtils.toJsonString(llmSeq));
                                                    // 正文提取信息
                                                    Map<String, List<Map<String, Object>>> llmInfo = (Map<String, List<Map<String, Object>>>) extractData.get("llmInfo");
                                                    log.info("llmInfo:" + SerializationUtils.toJsonString(llmInfo));
                                                    // The label lets the inner item search jump straight
                                                    // to the next sequence entry once the first item
                                                    // with a matching name has taken the texts.
                                                    seqLoop:
                                                    for (int i = 0; i < llmSeq.size(); i++) {
                                                        Map<String, Object> llmSeqInfo = llmSeq.get(i);
                                                        if (llmSeqInfo != null) {
                                                            //提取字段名，<父字段.子字段>/<父字段>/<子字段>
                                                            String extractFieldName = (String) llmSeqInfo.get("extractFieldName");
                                                            //提取字段标号,llm1,llm2
                                                            String extractNum = (String) llmSeqInfo.get("extractNum");
                                                            if (StringUtils.isNotEmpty(extractNum)) {
                                                                //是否表格字段
                                                                boolean tableFlag = (boolean) llmSeqInfo.get("tableFlag");
                                                                if (!tableFlag) {
                                                                    if (llmInfo != null) {
                                                                        List<Map<String, Object>> values = llmInfo.get(extractNum);
                                                                        if (values != null) {
                                                                            //提取结果
                                                                            List<Object> texts = new ArrayList<>(values.size());
                                                                            // The texts are copied as given, except that a value
                                                                            // without text is left out.
                                                                            for (Map<String, Object> value : values) {
                                                                                if (value.get("text") != null) {
                                                                                    texts.add(value.get("text"));
                                                                                }
                                                                            }
                                                                            //查找映射关系
                                                                            for (ExtractItem item : extractItems) {
                                                                                String name = item.getName();
                                                                                String number = item.getNumber();
                                                                                // The whole extractFieldName must equal the item
                                                                                // name. The list is stored even when it is empty,
                                                                                // and mergeHeadResult later drops such keys; if two
                                                                                // entries match the same item, the later one
                                                                                // replaces the earlier.
                                                                                if (extractFieldName.equals(name)) {
                                                                                    llm_extract_head.put(number, texts);
                                                                                    continue seqLoop;
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    //表格
                                                    Map<String, List<Map<String, Object>>> llmTableInfo = (Map<String, List<Map<String, Object>>>) extractData.get("llmTableInfo");
                                                    log.info("llmTableInfo:" + SerializationUtils.toJsonString(llmTableInfo));
                                                    // llmTableInfo maps a tableNum to rows, and each row
                                                    // maps an extractNum to a cell with text. This
                                                    // second pass over llmSeq handles only table fields
                                                    // and builds one column list per matching variable.
                                                    if (llmTableInfo != null) {
                                                        log.info("llmTableInfo:" + SerializationUtils.toJsonString(llmTableInfo));
                                                        for (int i = 0; i < llmSeq.size(); i++) {
                                                            Map<String, Object> llmSeqInfo = llmSeq.get(i);
                                                            if (llmSeqInfo != null) {
                                                                //提取字段名，<父字段.子字段>/<父字段>/<子字段>
                                                                String extractFieldName = (String) llmSeqInfo.get("extractFieldName");
                                                                //提取字段标号,llm1,llm2
                                                                String extractNum = (String) llmSeqInfo.get("extractNum");
                                                                if (StringUtils.isNotEmpty(extractNum)) {
                                                                    //是否表格字段
                                                                    boolean tableFlag = (boolean) llmSeqInfo.get("tableFlag");
                                                                    if (tableFlag) {
                                                                        //表格提取字段标号
                                                                        String tableNum = (String) llmSeqInfo.get("tableNum");
                                                                        List<Map<String, Object>> tableInfo = llmTableInfo.get(tableNum);
                                                                        if (tableInfo != null) {
                                                                            //查找对应的变量编码
                                                                            String varNumber = null;
                                                                            //查找映射关系
                                                                            for (ExtractItem extractItem : extractItems) {
                                                                                String name = extractItem.getName();
                                                                                String type = extractItem.getType();
                                                                                //以列的名字为基准
                                                                                if (!"B".equals(type)) {
                                                                                    continue;
                                                                                }
                                                                                int indexOf = extractFieldName.lastIndexOf('.');
                                                                                if (indexOf == -1) {
                                                                                    continue;
                                                                                }
                                                                                String fieldName = extractFieldName.substring(indexOf + 1);
                                                                                if (StringUtils.isNotEmpty(name) && name.equals(fieldName)) {
                                                                                    varNumber = extractItem.getNumber();
                                                                                    break;
                                                                                }
                                                                            }
                                                                            // A table field with no matching item is skipped, so
                                                                            // its column is neither logged nor stored.
                                                                            if (StringUtils.isNotEmpty(varNumber)) {
                                                                                List<Object> columnValues = new ArrayList<>();
                                                                                for (Map<String, Object> rowInfo : tableInfo) {
                                                                                    // Rows without a cell for this extractNum add
                                                                                    // nothing, while a cell with no text adds null, so a
                                                                                    // column can be shorter than its table.
                                                                                    Map<String, Object> cellInfo = (Map<String, Object>) rowInfo.get(extractNum);
                                                                                    if (cellInfo != null) {
                                                                                        String text = (String) cellInfo.get("text");
                                                                                        columnValues.add(text);
                                                                                    }
                                                                                }
                                                                                log.info("varNumber:" + varNumber + ",columnName:" + extractFieldName + ",columnValues:" + SerializationUtils.toJsonString(columnValues));
                                                                                if (columnValues.size() > 0) {
                                                                                    // put replaces any column already stored for the
                                                                                    // same variable, so when two sequence entries map to
                                                                                    // one variable the later one is kept; an empty
                                                                                    // column is not stored.
                                                                                    llm_extract_entry.put(varNumber, columnValues);
                                                                                }
                                                                            }
                                                                        }

                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                llmResult.put("extract_head", llm_extract_head);
                                                llmResult.put("extract_entry", llm_extract_entry);
                                                //llm提取结果 反写
                                                log(llmResult, "llm", recordId);
                                                //书签提取结果获取及反写
                                                DynamicObject record = QueryServiceHelper.queryOne("mscon_extractrecord", "pickscheme,extractsrcentity", new QFilter[]{new QFilter("billno", "=", recordId)});
                                                // The bookmark result is built from the source
                                                // entity, the document url and the requested items,
                                                // and is written like the others before the merge.
                                                Map<String, Object> markResult = ExtractServiceHelper.bookMarkExtract(record.getString("extractsrcentity"), extractParam.getUrl(), extractItems);
                                                log(markResult, "bookmark", recordId);
                                                //数据合并
                                                Map<String, Object> fillResult = mergeResult(record.getLong("pickscheme"), llmResult, nlpResult, markResult);
                                                // The merged map goes to bfbillresult_tag and,
                                                // because its type is fill, also closes the record
                                                // with status "0", the end time, the elapsed seconds
                                                // and the count of filled rows.
                                                log(fillResult, "fill", recordId);
                                            }
                                        }
                                    } else {
                                        // The logged progress is the only detail kept on this
                                        // path; the stored values of the record are left as they
                                        // were.
                                        log.info("提取失败：" + recordId + "_" + data.get("progress"));
                                        //反写状态，显示异常
                                        if (StringUtils.isNotEmpty(recordId)) {
                                            // The record is loaded in full because its status, end
                                            // time and elapsed time are changed and saved.
                                            DynamicObject extractResultObj = BusinessDataServiceHelper.loadSingle("mscon_extractrecord", new QFilter[]{new QFilter("billno", "=", recordId)});
                                            if (extractResultObj != null) {
                                                //设置状态为异常
                                                extractResultObj.set("executionstatus", "1");
                                                Date bizTimeEnd = new Date();
                                                extractResultObj.set("biztimeend", bizTimeEnd);
                                                Date bizTimeBegin = extractResultObj.getDate("biztimebegin");
                                                // Elapsed time is counted in whole seconds with a
                                                // floor of one; begin and end 400 ms apart give 0
                                                // and store 1, while 125600 ms give 125.
                                                // biztimebegin has to be set on the record for the
                                                // subtraction.
                                                Long timeconsum = (bizTimeEnd.getTime() - bizTimeBegin.getTime()) / 1000;
                                                extractResultObj.set("timeconsum", timeconsum.intValue() >= 1 ? timeconsum.intValue() : 1);
                                                SaveServiceHelper.save(new DynamicObject[]{extractResultObj});
                                            }
                                        }
                                    }
                                }
                            }
                            // Once the entry is removed, a repeated callback for the same task
                            // finds no parameters and writes nothing.
                            MsconAppCacheHelper.remove(taskId);
                        }
                    }
                } else {
                    // Same failure marking as the non-success status path, reached when errorCode
                    // is non-zero; the record is found through the cached parameters, so without
                    // them only the description is logged.
                    Map<String, Object> data = (Map<String, Object>) extractResult.get("data");
                    if (data != null) {
                        String taskId = (String) data.get("taskId");
                        if (StringUtils.isNotEmpty(taskId)) {
                            //获取提取参数
                            Map<String, Object> extractParamMap = MsconAppCacheHelper.get(taskId, Map.class);
                            if (extractParamMap != null) {
                                log.info("extractParamMap:" + SerializationUtils.toJsonString(extractParamMap));
                                //把map转为对象
                                ExtractParam extractParam = convert(extractParamMap);
                                if (extractParam != null) {
                                    String recordId = extractParam.getTaskId();
                                    //反写状态，显示异常
                                    if (StringUtils.isNotEmpty(recordId)) {
                                        // The bill number again comes from the cached parameters'
                                        // own taskId, not from the callback's key.
                                        DynamicObject extractResultObj = BusinessDataServiceHelper.loadSingle("mscon_extractrecord", new QFilter[]{new QFilter("billno", "=", recordId)});
                                        if (extractResultObj != null) {
                                            //设置状态为异常
                                            extractResultObj.set("executionstatus", "1");
                                            Date bizTimeEnd = new Date();
                                            extractResultObj.set("biztimeend", bizTimeEnd);
                                            Date bizTimeBegin = extractResultObj.getDate("biztimebegin");
                                            Long timeconsum = (bizTimeEnd.getTime() - bizTimeBegin.getTime()) / 1000;
                                            extractResultObj.set("timeconsum", timeconsum.intValue() >= 1 ? timeconsum.intValue() : 1);
                                            SaveServiceHelper.save(new DynamicObject[]{extractResultObj});
                                        }
                                    }
                                }
                            }
                            MsconAppCacheHelper.remove(taskId);
                        }
                    }
                    // The description is logged even when data or taskId is missing and no record
                    // was touched.
                    log.info("提取失败：" + extractResult.get("description"));
                }
            }
        }
    }

    /**
     * 把map转为提取参数对象
     */
    public static ExtractParam convert(Map<String, Object> extractParamMap) {
        // The cache is read back as a plain map, so the schema, its items and the parameter object
        // are rebuilt field by field. The map must hold schema with an extractItems list; missing
        // scalar keys of the schema and parameter become the text "null" through String.valueOf,
        // while absent item fields stay null.
        if (extractParamMap == null) {
            return null;
        }
        Object taskId = extractParamMap.get("taskId");
        Map<String, Object> extractSchemaMap = (Map<String, Object>) extractParamMap.get("schema");
        Object schemaId = extractSchemaMap.get("schemaId");
        ExtractSchema extractSchema = new ExtractSchema(schemaId);
        extractSchema.setBillNo(String.valueOf(extractSchemaMap.get("billNo")));
        extractSchema.setMethod(String.valueOf(extractSchemaMap.get("method")));
        extractSchema.setEntity(String.valueOf(extractSchemaMap.get("entity")));
        extractSchema.setSchemaName(String.valueOf(extractSchemaMap.get("schemaName")));
        extractSchema.setSchemaNumber(String.valueOf(extractSchemaMap.get("schemaNumber")));
        extractSchema.setDesc(String.valueOf(extractSchemaMap.get("desc")));
        List<Map<String, Object>> extractItems = (List<Map<String, Object>>) extractSchemaMap.get("extractItems");
        // Items keep the order of the cached list, which decides which item wins in the name
        // matches of callBack.
        List<ExtractItem> items = new ArrayList<>(extractItems.size());
        for (Map<String, Object> extractItem : extractItems) {
            String number = (String) extractItem.get("number");
            String name = (String) extractItem.get("name");
            String type = (String) extractItem.get("type");
            ExtractItem item = new ExtractItem(number, name, type);
            String groupId = (String) extractItem.get("groupId");
            item.setGroupId(groupId);
            String groupNumber = (String) extractItem.get("groupNumber");
            item.setGroupNumber(groupNumber);
            String extractRule = (String) extractItem.get("extractRule");
            item.setExtractRule(extractRule);
            String outPutRule = (String) extractItem.get("outPutRule");
            item.setOutPutRule(outPutRule);
            items.add(item);
        }
        extractSchema.setExtractItems(items);
        //构造对象
        ExtractParam extractParam = new ExtractParam(extractSchema, String.valueOf(taskId));
        extractParam.setSchema(extractSchema);
        extractParam.setUrl(String.valueOf(extractParamMap.get("url")));
        extractParam.setBillId(String.valueOf(extractParamMap.get("billId")));
        extractParam.setEntity(String.valueOf(extractParamMap.get("entity")));
        // The same item list backs both the schema and the extract elements, so both hold the same
        // ExtractItem objects.
        extractParam.setExtractElements(items);
        // The cast needs confidence to be an Integer or absent, in which case null is set.
        extractParam.setConfidence((Integer) extractParamMap.get("confidence"));
        return extractParam;
    }

    /**
     * 单据级字段 提取变量 到 供需测 关键点的映射
     */
    private static Map<String, String> getExtract_KeyPointMapping() {
        //key 为提取字段编码, value 为变量编码
        Map<String, String> keyPoint_BizFieldMap = new HashMap<>();
        // Reads the single enabled pick mapping whose picksource is "A" and turns its entry rows
        // into extraction field code -> variable number. Rows without a variable or a field code
        // are skipped, a repeated code keeps the last row's variable, and with no such mapping the
        // map is empty, so no NLP value passes.
        QFilter entityFilter = new QFilter("picksource", "=", "A");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject bizMapping = BusinessDataServiceHelper.loadSingle("mscon_pickmapping", new QFilter[]{entityFilter, enableFilter});
        if (bizMapping != null) {
            DynamicObjectCollection entrys = bizMapping.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                DynamicObject vardata = entry.getDynamicObject("vardata");
                String pickFieldNumber = entry.getString("pickfieldnumber");
                if (vardata != null && StringUtils.isNotEmpty(pickFieldNumber)) {
                    String varNumber = vardata.getString("number");
                    keyPoint_BizFieldMap.put(pickFieldNumber, varNumber);
                }
            }
        }
        return keyPoint_BizFieldMap;
    }


    /**
     * 合并结果
     */
    private Map<String, Object> mergeResult(long schemaId, Map<String, Object> llmExtractResult, Map<String, Object> nlpExtractResult, Map<String, Object> markExtractResult) {
        // The bookmark result takes part in the head merge only; its extract_entry part is not
        // read.
        Map<String, Object> data = new HashMap<>();
        //合并单据头结果
        Map<String, List<Object>> headValues = mergeHeadResult(llmExtractResult, nlpExtractResult,markExtractResult);
        log.info("mergeResult headValues : " + SerializationUtils.toJsonString(headValues));
        //分录结果取数量更多的一份
        Map<String, List<Object>> nlpExtractEntryResult = new HashMap<>();
        if (nlpExtractResult != null) {
            nlpExtractEntryResult = (Map<String, List<Object>>) nlpExtractResult.get("extract_entry");
        }
        Map<String, List<Object>> llmExtractEntryResult = new HashMap<>();
        if (llmExtractResult != null) {
            llmExtractEntryResult = (Map<String, List<Object>>) llmExtractResult.get("extract_entry");
        }
        Map<String, List<Object>> entryValues = mergeEntryResult(schemaId, nlpExtractEntryResult, llmExtractEntryResult);
        data.put("extract_head", headValues);
        data.put("extract_entry", entryValues);
        return data;
    }

    /**
     * 合并分录结果
     */
    private Map<String, List<Object>> mergeEntryResult(Object schemaId, Map<String, List<Object>> nlpExtractEntryResult, Map<String, List<Object>> llmExtractEntryResult) {
        //预处理
        nlpExtractEntryResult = preProcess(nlpExtractEntryResult);
        // Both sides are whitespace-stripped copies before counting; counting below uses list
        // sizes, so empty strings still count as values.
        llmExtractEntryResult = preProcess(llmExtractEntryResult);
        log.info("mergeEntryResult nlpExtractEntryResult : " + SerializationUtils.toJsonString(nlpExtractEntryResult));
        log.info("mergeEntryResult llmExtractEntryResult : " + SerializationUtils.toJsonString(llmExtractEntryResult));
        //获取提取方案
        DynamicObject extractScheme = BusinessDataServiceHelper.loadSingleFromCache(schemaId, "mscon_aiextractscheme",
                "entity,contractvardata");
        // Loading from the cache by scheme id gives the scheme's entity number and its
        // extractentry rows, each pointing to a contract variable; the scheme must exist.
        String entityName = extractScheme.getString("entity.number");
        //获取提取方案的变量字段
        DynamicObjectCollection extractEntry = extractScheme.getDynamicObjectCollection("extractentry");
        // The ids of the scheme's variables limit the mapping query below to variables the scheme
        // uses.
        List<Long> varDataIds = extractEntry.stream().map(row -> row.getLong("contractvardata.id")).collect(Collectors.toList());
        //获取变量的映射实体
        QFilter filter = new QFilter("entryentity.vardata", "in", varDataIds);
        filter.and(new QFilter("entity", "=", entityName));
        filter.and(new QFilter("enable", "=", Boolean.TRUE));
        // Enabled business mappings for the scheme's entity link a business field number to a
        // variable number, one result row per mapping entry row.
        DynamicObjectCollection bizMappings = QueryServiceHelper.query("mscon_bizmapping", "entryentity.vardata.number,entryentity.bizfieldnumber", new QFilter[]{filter});
        //构建业务字段对应的变量
        Map<String, String> varData4BizMap = new HashMap<>(8);
        for (DynamicObject bizMapping : bizMappings) {
            String bizFieldNumber = bizMapping.getString("entryentity.bizfieldnumber");
            // Only the part before the first dot is kept, so "entry.field" becomes "entry", and
            // that key is then compared with child entity field keys. When several mapping rows
            // share a key, the last one wins.
            if (bizFieldNumber.contains(".")) {
                bizFieldNumber = bizFieldNumber.split("\\.")[0];
            }
            varData4BizMap.put(bizFieldNumber, bizMapping.getString("entryentity.vardata.number"));
        }
        log.info("mergeEntryResult varData4BizMap : " + SerializationUtils.toJsonString(varData4BizMap));
        //获取业务实体的所有子实体的fields和子实体的key
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        Map<String, EntityType> allEntities = entityType.getAllEntities();
        Map<String, List<String>> entryKey4VarDataMap = new HashMap<>(8);
        // Every entity except the main one is treated as a child entity; each gets the variables
        // whose mapped fields are among its fields, and entities with none are left out.
        for (Map.Entry<String, EntityType> entrySet : allEntities.entrySet()) {
            if (entityName.equals(entrySet.getKey())) {
                continue;
            }
            Set<String> entryFieldKeys = entrySet.getValue().getFields().keySet();
            List<String> varDataNumberList = new ArrayList<>(16);
            for (String fieldKey : entryFieldKeys) {
                if (varData4BizMap.containsKey(fieldKey)) {
                    varDataNumberList.add(varData4BizMap.get(fieldKey));
                }
            }
            if (!varDataNumberList.isEmpty()) {
                entryKey4VarDataMap.put(entrySet.getKey(), varDataNumberList);
            }
        }
        log.info("mergeEntryResult entryKey4VarDataMap : " + SerializationUtils.toJsonString(entryKey4VarDataMap));
        //通过子实体的key将分录结果映射
        Map<String, List<Object>> entryValues = new HashMap<>();
        // For each child entity the side with more values in total wins, and a tie goes to LLM.
        // With NLP v1 holding 3 values and v2 1 value (4) against LLM v1 2 and v2 2 (4), LLM is
        // chosen and both of its lists are padded to 3, the longest list on either side.
        for (Map.Entry<String, List<String>> entrySet : entryKey4VarDataMap.entrySet()) {
            List<String> varDataNumbers = entrySet.getValue();
            //预处理同一个子实体的结果
            int nlpNumber = 0;
            int llmNumber = 0;
            //最大分录行数，不足的进行补空
            int largeRowSize = 0;
            //预处理同一个子实体的结果
            Map<String, List<Object>> tempNlpExtractEntryResult = new HashMap<>(8);
            Map<String, List<Object>> tempLlmExtractEntryResult = new HashMap<>(8);
            //合并分录结果
            for (String varDataNumber : varDataNumbers) {
                // getOrDefault puts every variable of the entity into the result, even one without
                // values, so it still gets an empty or padded list. If a variable belongs to two
                // child entities, putAll keeps the one handled last.
                List<Object> nlpValues = nlpExtractEntryResult.getOrDefault(varDataNumber, new ArrayList<>(4));
                if (!ObjectUtils.isEmpty(nlpValues)) {
                    nlpNumber += nlpValues.size();
                }
                tempNlpExtractEntryResult.put(varDataNumber, nlpValues);
                largeRowSize = Math.max(largeRowSize, nlpValues.size());

                List<Object> llmValues = llmExtractEntryResult.getOrDefault(varDataNumber, new ArrayList<>(4));
                if (!ObjectUtils.isEmpty(llmValues)) {
                    llmNumber += llmValues.size();
                }
                tempLlmExtractEntryResult.put(varDataNumber, llmValues);
                largeRowSize = Math.max(largeRowSize, llmValues.size());
            }
            //取结果多的一方
            if (nlpNumber > llmNumber) {
                entryValues.putAll(makeUpNull(tempNlpExtractEntryResult, largeRowSize));
            } else {
                entryValues.putAll(makeUpNull(tempLlmExtractEntryResult, largeRowSize));
            }
        }
        log.info("mergeEntryResult entryValues : " + SerializationUtils.toJsonString(entryValues));
        return entryValues;
    }

    /**
     * 补空操作
     */
    private Map<String, List<Object>> makeUpNull(Map<String, List<Object>> entryValues, int largeRowSize) {
        // With no rows at all the map is returned as it is, empty lists included; otherwise each
        // list is copied and filled with empty strings up to largeRowSize. Since largeRowSize is
        // the longest list, nothing is cut.
        if (largeRowSize == 0) {
            return entryValues;
        }
        Map<String, List<Object>> makeUpNullMap = new HashMap<>(8);
        for (Map.Entry<String, List<Object>> entrySet : entryValues.entrySet()) {
            List<Object> values = entrySet.getValue();
            List<Object> newValues = new ArrayList<>(largeRowSize);
            newValues.addAll(values);
            int makeUpNullSize = largeRowSize - values.size();
            if (makeUpNullSize > 0) {
                for (int i = 0; i < makeUpNullSize; i++) {
                    newValues.add("");
                }
            }
            // Every key of the input appears in the padded map, so all variables of a child entity
            // end with the same row count.
            makeUpNullMap.put(entrySet.getKey(), newValues);
        }
        return makeUpNullMap;
    }


    /**
     * 合并表头结果
     *
     * @param extractResults 提取结果
     */
    private Map<String, List<Object>> mergeHeadResult(Map<String, Object>... extractResults) {
        //合并单据头结果
        Map<String, List<Object>> headValues = new HashMap<>();
        //未知等关键词
        List<String> emptyValue = Arrays.asList(ResManager.loadKDString("不知道",
                        "AbstractExtractor_0", "conc-conbs", new Object[0]),
                ResManager.loadKDString("未提供",
                        "AbstractExtractor_1", "conc-conbs", new Object[0]),
                ResManager.loadKDString("不明确",
                        "AbstractExtractor_2", "conc-conbs", new Object[0]),
                ResManager.loadKDString("无法确定",
                        "AbstractExtractor_3", "conc-conbs", new Object[0]),
                ResManager.loadKDString("不清楚",
                        "AbstractExtractor_4", "conc-conbs", new Object[0]),
                ResManager.loadKDString("无法得知",
                        "AbstractExtractor_5", "conc-conbs", new Object[0]),
                ResManager.loadKDString("不可用",
                        "AbstractExtractor_6", "conc-conbs", new Object[0]),
                ResManager.loadKDString("缺失",
                        "AbstractExtractor_7", "conc-conbs", new Object[0]),
                ResManager.loadKDString("不可知",
                        "AbstractExtractor_8", "conc-conbs", new Object[0]),
                ResManager.loadKDString("未确定",
                        "AbstractExtractor_9", "conc-conbs", new Object[0]),
                ResManager.loadKDString("不适用",
                        "AbstractExtractor_10", "conc-conbs", new Object[0]));
        // Sources are handled in argument order, and a key is replaced only when a later source
        // keeps at least one value for it.
        for (Map<String, Object> extractResult : extractResults) {
            if (extractResult != null) {
                //单据级结果
                Map<String, List<Object>> extract_head = (Map<String, List<Object>>) extractResult.get("extract_head");
                if (extract_head != null) {
                    for (Map.Entry<String, List<Object>> entry : extract_head.entrySet()) {
                        String key = entry.getKey();
                        List<Object> values = entry.getValue();
                        if (values != null) {
                            List<Object> nValues = new ArrayList<>();
                            for (Object value : values) {
                                String v = String.valueOf(value);
                                // All whitespace is removed, not only at the ends, so " A B "
                                // becomes "AB" before the checks.
                                v = v.trim().replaceAll("\\s+", "");
                                // A value is dropped when it equals one of the unknown markers in
                                // emptyValue, is empty, repeats an earlier kept value or is "/";
                                // e.g. [" x ", "x", "/", ""] gives ["x"]. Matching is exact, so a
                                // marker inside longer text stays.
                                if (!emptyValue.contains(v) && !(StringUtils.isEmpty(v))
                                        && !nValues.contains(v) && !(v.trim().equals("/"))) {
                                    nValues.add(v);
                                }
                            }
                            // A key whose values are all dropped keeps the list from an earlier
                            // source, if there was one.
                            if (nValues.size() > 0) {
                                headValues.put(key, nValues);
                            }
                        }
                    }
                }
            }
        }
        return headValues;
    }

    /**
     * 预处理分录结果: 去除空格
     */
    private Map<String, List<Object>> preProcess(Map<String, List<Object>> result) {
        // Whitespace is removed from non-empty strings, while other values, empty strings
        // included, stay at their position so rows remain aligned. An empty input gives an empty
        // map.
        Map<String, List<Object>> newResult = new HashMap<>(result.size());
        if (ObjectUtils.isEmpty(result)) {
            return newResult;
        }
        for (Map.Entry<String, List<Object>> entrySet : result.entrySet()) {
            String key = entrySet.getKey();
            List<Object> values = entrySet.getValue();
            List<Object> newValues = new ArrayList<>(values.size());
            for (Object value : values) {
                if (value instanceof String) {
                    String str = (String) value;
                    if (StringUtils.isNotEmpty(str)) {
                        value = str.trim().replaceAll("\\s+", "");
                    }
                }
                newValues.add(value);
            }
            newResult.put(key, newValues);
        }
        return newResult;
    }


    /**
     * 反写提取结果
     *
     * @param type bookmark nlp llm fill
     */
    public void log(Map<String, Object> data, String type, String taskId) {
        // Each call loads the record by billno, writes one kind of result, renumbers the rows and
        // saves, so the four calls in callBack save four times and each later call sees what the
        // earlier ones stored. A null map writes nothing and a missing record is skipped.
        log.info("反写提取结果：" + SerializationUtils.toJsonString(data) + ",type:" + type + ",taskId:" + taskId);
        if (data == null) {
            return;
        }
        DynamicObject extractResult = BusinessDataServiceHelper.loadSingle("mscon_extractrecord", new QFilter[]{new QFilter("billno", "=", taskId)});
        if (extractResult != null) {
            //表头
            Map<String, List<Object>> headValues = (Map<String, List<Object>>) data.get("extract_head");
            //分录
            Map<String, List<Object>> entryValues = (Map<String, List<Object>>) data.get("extract_entry");
            //未知等关键词
            List<String> emptyValue = Arrays.asList(ResManager.loadKDString("不知道",
                            "AbstractExtractor_0", "conc-conbs-mservice", new Object[0]),
                    ResManager.loadKDString("未提供",
                            "AbstractExtractor_1", "conc-conbs-mservice", new Object[0]),
                    ResManager.loadKDString("不明确",
                            "AbstractExtractor_2", "conc-conbs-mservice", new Object[0]),
                    ResManager.loadKDString("无法确定",
                            "AbstractExtractor_3", "conc-conbs-mservice", new Object[0]),
                    ResManager.loadKDString("不清楚",
                            "AbstractExtractor_4", "conc-conbs-mservice", new Object[0]),
                    ResManager.loadKDString("无法得知",
                            "AbstractExtractor_5", "conc-conbs-mservice", new Object[0]),
                    ResManager.loadKDString("不可用",
                            "AbstractExtractor_6", "conc-conbs-mservice", new Object[0]),
                    ResManager.loadKDString("缺失",
                            "AbstractExtractor_7", "conc-conbs-mservice", new Object[0]),
                    ResManager.loadKDString("不可知",
                            "AbstractExtractor_8", "conc-conbs-mservice", new Object[0]),
                    ResManager.loadKDString("未确定",
                            "AbstractExtractor_9", "conc-conbs-mservice", new Object[0]),
                    ResManager.loadKDString("不适用",
                            "AbstractExtractor_10", "conc-conbs-mservice", new Object[0]));
            //获取提取内容
            DynamicObjectCollection extinfoentry = extractResult.getDynamicObjectCollection("extinfoentry");
            //变量编码-分录ID映射
            Map<String, Long> varEntryIdMap = new HashMap<>();
            // Each row of extinfoentry that has a variable is visited once, and its head text is
            // written on that row itself.
            for (DynamicObject entry : extinfoentry) {
                DynamicObject varData = entry.getDynamicObject("vardata");
                if (varData != null) {
                    //提取变量编码
                    String varNumber = varData.getString("number");
                    // Only variables with head values are written; a variable absent here keeps
                    // whatever its tag held.
                    if (headValues != null && headValues.containsKey(varNumber)) {
                        List<Object> values = headValues.get(varNumber);
                        if (values != null && values.size() > 0) {
                            // Values are joined with ";" and empty ones skipped, so ["a", "", "b"]
                            // gives "a;b". The type picks the target field: bmextractresult_tag,
                            // nlpextractresult_tag, llmextractresult_tag or, for fill,
                            // bfbillresult_tag; any other type writes no tag.
                            StringJoiner sj = new StringJoiner(";");
                            for (Object value : values) {
                                String v = String.valueOf(value);
                                if (StringUtils.isNotEmpty(v)) {
                                    sj.add(v);
                                }
                            }
                            String text = sj.toString();
                            if (StringUtils.isNotEmpty(text)) {
                                if ("bookmark".equalsIgnoreCase(type)) {
                                    entry.set("bmextractresult_tag", text);
                                } else if ("nlp".equalsIgnoreCase(type)) {
                                    entry.set("nlpextractresult_tag", text);
                                } else if ("llm".equalsIgnoreCase(type)) {
                                    entry.set("llmextractresult_tag", text);
                                } else if ("fill".equalsIgnoreCase(type)) {
                                    //过滤掉未知等关键词
                                    if (!emptyValue.contains(text)) {
                                        // The check is against the whole joined text, so a marker
                                        // only blocks the write when it is the single value.
                                        entry.set("bfbillresult_tag", text);
                                    }
                                }
                            }
                        }
                    }
                    // The row id is remembered for each variable that has entry values, so that
                    // its column values can be placed in child rows of that row.
                    if (entryValues != null && entryValues.containsKey(varNumber)) {
                        varEntryIdMap.put(varNumber, entry.getLong("id"));
                    }
                }
            }
            if (!ObjectUtils.isEmpty(entryValues)) {
                //预处理子行数据
                Map<Long, List<DynamicObject>> pid4SonRowMap = new HashMap<>(8);
                // Child rows point to their parent through pid; rows with pid 0 are parents and
                // stay out of the grouping.
                for (DynamicObject row : extinfoentry) {
                    long pid = row.getLong("pid");
                    //父行直接跳过
                    if (pid == 0L) {
                        continue;
                    }
                    List<DynamicObject> sonRows = pid4SonRowMap.getOrDefault(pid, new ArrayList<>(8));
                    sonRows.add(row);
                    pid4SonRowMap.put(pid, sonRows);
                }
                //扩展提取单子行数据
                for (Map.Entry<String, List<Object>> entrySet : entryValues.entrySet()) {
                    String varNumber = entrySet.getKey();
                    List<Object> values = entrySet.getValue();
                    // The lookup unboxes, so every variable in entryValues needs a row with that
                    // variable in extinfoentry.
                    long pid = varEntryIdMap.get(varNumber);
                    List<DynamicObject> sonRows = pid4SonRowMap.getOrDefault(pid, new ArrayList<>(8));
                    //新增子行
                    int addNewRowSize = values.size() - sonRows.size();
                    for (int i = 0; i < addNewRowSize; i++) {
                        DynamicObject newSonRow = extinfoentry.addNew();
                        newSonRow.set("pid", pid);
                        sonRows.add(newSonRow);
                    }
                    pid4SonRowMap.put(pid, sonRows);
                }
                //反写提取单子行数据
                for (Map.Entry<String, List<Object>> entrySet : entryValues.entrySet()) {
                    // This second pass runs after all rows were added, so every variable finds at
                    // least as many child rows as values.
                    String varNumber = entrySet.getKey();
                    List<Object> values = entrySet.getValue();
                    Long pid = varEntryIdMap.get(varNumber);
                    List<DynamicObject> sonRows = pid4SonRowMap.get(pid);
                    // Each value goes to the child row at its position. Rows are added above but
                    // never removed, so extra existing child rows keep what they hold.
                    if (!ObjectUtils.isEmpty(values) && !ObjectUtils.isEmpty(sonRows) && values.size() <= sonRows.size()) {
                        for (int i = 0; i < values.size(); i++) {
                            DynamicObject sonRow = sonRows.get(i);
                            Object value = values.get(i);
                            if ("bookmark".equalsIgnoreCase(type)) {
                                sonRow.set("bmextractresult_tag", value);
                            } else if ("nlp".equalsIgnoreCase(type)) {
                                sonRow.set("nlpextractresult_tag", value);
                            } else if ("llm".equalsIgnoreCase(type)) {
                                sonRow.set("llmextractresult_tag", value);
                            } else if ("fill".equalsIgnoreCase(type)) {
                                // The marker check is per cell, so a marker leaves that cell's
                                // fill value unchanged, while the empty strings used as padding
                                // are not markers and are written.
                                if (!emptyValue.contains(value)) {
                                    sonRow.set("bfbillresult_tag", value);
                                }
                            }
                        }
                    }
                }
            }
            // Only the fill call closes the record, setting status "0" as against the "1" set on
            // failure, along with the end time and the elapsed seconds.
            if ("fill".equalsIgnoreCase(type)) {
                //设置提取状态为正常
                extractResult.set("executionstatus", "0");
                //结束时间
                Date bizTimeEnd = new Date();
                extractResult.set("biztimeend", bizTimeEnd);
                //开始时间
                Date bizTimeBegin = extractResult.getDate("biztimebegin");
                Long timeconsum = (bizTimeEnd.getTime() - bizTimeBegin.getTime()) / 1000;
                extractResult.set("timeconsum", timeconsum.intValue() >= 1 ? timeconsum.intValue() : 1);
                //统计填充结果不为空的字段个数
                int extractcount = 0;
                // Parent and child rows alike are counted when their bfbillresult_tag is not
                // empty.
                for (int i = 0; i < extinfoentry.size(); i++) {
                    DynamicObject extractEntryObj = extinfoentry.get(i);
                    String bfbillresult = extractEntryObj.getString("bfbillresult_tag");
                    if (StringUtils.isNotEmpty(bfbillresult)) {
                        extractcount++;
                    }
                }
                extractResult.set("extractcount", extractcount);
            }
            //设置序号
            for (int i = 0; i < extinfoentry.size(); i++) {
                DynamicObject extInfo = extinfoentry.get(i);
                extInfo.set("seq", i + 1);
            }
            // One save writes the header fields and every row change made by this call.
            SaveServiceHelper.save(new DynamicObject[]{extractResult});
        }
    }
}
