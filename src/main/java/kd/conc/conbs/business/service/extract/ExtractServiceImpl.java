/*
 * Starts an AI extraction for one bill's attachment. It matches the extraction scheme and saves an
 * extraction record with one parent row per scheme entry. It then submits the task to the "ai"
 * service through DispatchServiceHelper, naming the extraction callback service, and caches the
 * parameters under the returned task ID. The cached ExtractParam links that task ID back to the
 * record's bill number, scheme and items. The record is saved before submission, and the
 * parameters are cached only after a task ID is returned.
 */
package kd.conc.conbs.business.service.extract;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.conc.conbs.business.helper.ExtractServiceHelper;
import kd.conc.conbs.business.helper.MsconAppCacheHelper;
import kd.conc.conbs.common.pojo.extract.ExtractItem;
import kd.conc.conbs.common.pojo.extract.ExtractParam;
import kd.conc.conbs.common.pojo.extract.ExtractSchema;
import kd.conc.conbs.common.pojo.inspect.InspectStatus;

/**
 * 智能提取任务
 */
public class ExtractServiceImpl {

    private static final Log log = LogFactory.getLog(ExtractServiceImpl.class);

    /**
     * 创建提取记录并提交提取任务
     *
     * @param params confidence 置信度, contracttype 合同类型
     * @return {status: success, data: 提取记录单据编号} 或 {status: error, msg}
     */
    public Map<String, Object> createExtractTask(String url, String entity, long billId, Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(4);
        // The bill is loaded because matchExtractSchema needs its entity type.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity);
        ExtractSchema schema = ExtractServiceHelper.matchExtractSchema(bill);
        if (schema == null) {
            result.put("status", InspectStatus.ERROR.getStatus());
            result.put("msg", ResManager.loadKDString("未匹配到智能提取方案。", "ExtractServiceImpl_0", "conc-conbs-mservice"));
            return result;
        }
        List<ExtractItem> items = schema.getExtractItems();
        //提取记录，每个提取项一个父行
        String billNo = Uuid8.generateShortUuid();
        Date now = new Date();
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("mscon_extractrecord");
        record.set("billno", billNo);
        record.set("extractsrcentity", entity);
        record.set("extractsrcbillid", billId);
        record.set("pickscheme", schema.getSchemaId());
        record.set("executionstatus", "2");
        record.set("createtime", now);
        record.set("biztimebegin", now);
        DynamicObjectCollection rows = record.getDynamicObjectCollection("extinfoentry");
        // The scheme is loaded again because record rows need the variable objects themselves, not
        // the ExtractItem copies.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schema.getSchemaId(), "mscon_aiextractscheme");
        for (DynamicObject schemeRow : scheme.getDynamicObjectCollection("extractentry")) {
            DynamicObject row = rows.addNew();
            row.set("vardata", schemeRow.getDynamicObject("contractvardata"));
            // pid 0 marks a parent row, which ExtractRecordAnalysisService reads as a variable
            // row. seq is 1-based because size already counts the row just added.
            row.set("pid", 0L);
            row.set("seq", rows.size());
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        //提交提取任务
        Integer confidence = (Integer) params.get("confidence");
        String taskId = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiExtractService", "submitExtractTask",
                url, items, confidence, (String) params.get("contracttype"), "AsyncGptExtractCallBackService");
        log.info("提取任务已提交：" + taskId + "，提取记录：" + billNo);
        ExtractParam extractParam = new ExtractParam(schema, billNo);
        extractParam.setUrl(url);
        extractParam.setBillId(String.valueOf(billId));
        extractParam.setEntity(entity);
        extractParam.setExtractElements(items);
        extractParam.setConfidence(confidence);
        // The parameters are cached as JSON under the bare task ID, with no prefix.
        MsconAppCacheHelper.put(taskId, extractParam);
        result.put("status", InspectStatus.SUCCESS.getStatus());
        result.put("data", billNo);
        return result;
    }
}
