/*
 * A runnable walk-through of calling this module from the host side. It runs the grey-license
 * upgrade and saves a bill and its docx. It then saves the module configuration: an inspection
 * scheme, three extraction variables, an extraction scheme, pick and business mappings, and
 * parameter settings. Next it sets the privacy agreement and calls the examine and extract
 * services. Finally it creates an extraction task, posts a hand-written callback reply under the
 * extractor's task id, and prints the record's rows. The steps must run in this order, because
 * each later call reads data saved earlier.
 */
package kd.conc.conbs.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.service.upgrade.UpgradeResult;
import kd.conc.conbs.TestHost;

/**
 * 示例：宿主的一方。保存单据和附件、签署隐私协议，经 DispatchServiceHelper 调用本模块，并替外部服务作答。
 */
public class ConbsExample {

    public static void main(String[] args) throws Exception {
        // 只看结果：模块的运行日志只显示警告及以上
        Logger.getLogger("").setLevel(Level.WARNING);
        // Prints the upgrade's success flag together with its error info.
        UpgradeResult upgrade = TestHost.call("ConcGreyLicenseUpgradeService", "beforeExecuteSqlWithResult",
                "1.0", "1", "conc", "upgrade.sql");
        System.out.println("灰度许可升级：success=" + upgrade.isSuccess() + "，" + upgrade.getErrorInfo());

        // 宿主的单据与合同附件
        DynamicObject bill = TestHost.save("conbs_testbill", "billno", "HT-0001", "contractname", "设备采购合同",
                "amount", new BigDecimal("10000"));
        // The first paragraph is wrapped in a bookmark named `v_name`, like the `[name]` form
        // `TestHost.docx` handles.
        String url = TestHost.docx("example-contract.docx", "[v_name]设备采购合同", "甲方：华东贸易有限公司",
                "乙方：北方机械有限公司", "合同金额：10000元。", "付款阶段：预付款、尾款。");

        // 本模块的配置：审查方案、提取变量、提取方案、映射和参数
        DynamicObject item = TestHost.save("mscon_examineitem", "number", "EX-ITEM-1", "name", "付款条款",
                "rule", "付款条款须约定付款阶段", "searchrule", "");
        DynamicObject inspectScheme = BusinessDataServiceHelper.newDynamicObject("mscon_inspectscheme");
        inspectScheme.set("number", "EX-SCHEME");
        inspectScheme.set("entity", "conbs_testbill");
        inspectScheme.set("enable", true);
        // The scheme gets one item row, which links the examine item saved above.
        inspectScheme.getDynamicObjectCollection("itementry").addNew().set("examineitem", item);
        SaveServiceHelper.save(new DynamicObject[]{inspectScheme});
        DynamicObject varName = TestHost.save("mscon_contractvardata", "number", "v_name", "name", "合同名称", "type", "A");
        DynamicObject varAmount = TestHost.save("mscon_contractvardata", "number", "v_amount", "name", "合同金额", "type", "A");
        DynamicObject varStage = TestHost.save("mscon_contractvardata", "number", "v_stage", "name", "付款阶段", "type", "B");
        DynamicObject extractScheme = BusinessDataServiceHelper.newDynamicObject("mscon_aiextractscheme");
        extractScheme.set("number", "EX-EXTRACT");
        extractScheme.set("name", "采购合同提取");
        extractScheme.set("entity", "conbs_testbill");
        extractScheme.set("enable", true);
        // Rows are added in the order name, amount, stage, and no extract rule is set on them.
        for (DynamicObject var : new DynamicObject[]{varName, varAmount, varStage}) {
            extractScheme.getDynamicObjectCollection("extractentry").addNew().set("contractvardata", var);
        }
        SaveServiceHelper.save(new DynamicObject[]{extractScheme});
        DynamicObject pickMapping = BusinessDataServiceHelper.newDynamicObject("mscon_pickmapping");
        pickMapping.set("picksource", "A");
        // Only `v_amount` gets a pick row, under field `contract_amount`, which is the `tieInfo`
        // key in the reply below.
        pickMapping.set("enable", true);
        DynamicObject pickRow = pickMapping.getDynamicObjectCollection("entryentity").addNew();
        pickRow.set("vardata", varAmount);
        pickRow.set("pickfieldnumber", "contract_amount");
        SaveServiceHelper.save(new DynamicObject[]{pickMapping});
        DynamicObject bizMapping = BusinessDataServiceHelper.newDynamicObject("mscon_bizmapping");
        bizMapping.set("entity", "conbs_testbill");
        bizMapping.set("enable", true);
        String[][] fields = {{"v_name", "contractname"}, {"v_amount", "amount"}, {"v_stage", "paystage"}};
        for (String[] field : fields) {
            DynamicObject row = bizMapping.getDynamicObjectCollection("entryentity").addNew();
            // The chained conditional chooses the variable object; any number other than `v_name`
            // or `v_amount` gets `varStage`.
            row.set("vardata", field[0].equals("v_name") ? varName : field[0].equals("v_amount") ? varAmount : varStage);
            row.set("bizfieldnumber", field[1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{bizMapping});
        TestHost.save("mscon_paramsettings", "confidence", 90);

        // 用户签署隐私协议后发起智能审查与智能提取：许可检查拒绝
        TestHost.privacy().setUserAgree(true);
        Map<String, Object> examine = new HashMap<>();
        examine.put("url", url);
        examine.put("entityname", "conbs_testbill");
        examine.put("billid", bill.getPkValue());
        examine.put("inspectposition", "甲方");
        examine.put("contracttype", "采购合同");
        examine.put("partainfomap", Collections.singletonMap("partname", "华东贸易有限公司"));
        System.out.println("智能审查：" + TestHost.call("IntelligentExamineService", "examine", examine));
        // The extract call receives a copy of the same keys and values as the examine call.
        Map<String, Object> extract = new HashMap<>(examine);
        System.out.println("智能提取：" + TestHost.call("IntelligentExtractService", "extract", extract));

        // 提取任务，以及提取服务对它的应答
        Map<String, Object> params = new HashMap<>();
        params.put("confidence", 90);
        params.put("contracttype", "采购合同");
        // Casting the `Object` key to long unboxes it as a `Long`; any other key type throws
        // `ClassCastException`.
        Map<String, Object> task = TestHost.call("ExtractService", "createExtractTask", url, "conbs_testbill",
                (long) bill.getPkValue(), params);
        System.out.println("提取任务：" + task);
        List<Map<String, Object>> requests = TestHost.extractor().getRequests();
        // The reply must carry the extractor's task id, taken from the last recorded request.
        String extractTaskId = (String) requests.get(requests.size() - 1).get("taskId");
        // The reply has the same shape `ExtractFixture.answer` builds. It gives `contract_amount`
        // the text 10000 with confidence 0.96, llm1 a head value for the name variable, and llm2 a
        // column in table t1 with two rows.
        String answer = "{\"errorCode\":0,\"data\":{\"taskId\":\"" + extractTaskId + "\",\"status\":\"success\","
                + "\"extractData\":{\"tieInfo\":{\"contract_amount\":[{\"confidence\":0.96,\"text\":\"10000\"}]},"
                + "\"llmSeq\":[{\"extractFieldName\":\"合同名称\",\"extractNum\":\"llm1\",\"tableFlag\":false},"
                + "{\"extractFieldName\":\"付款计划.付款阶段\",\"extractNum\":\"llm2\",\"tableFlag\":true,\"tableNum\":\"t1\"}],"
                + "\"llmInfo\":{\"llm1\":[{\"text\":\"设备采购合同\"}]},"
                + "\"llmTableInfo\":{\"t1\":[{\"llm2\":{\"text\":\"预付款\"}},{\"llm2\":{\"text\":\"尾款\"}}]}}}}";
        TestHost.call("AsyncGptExtractCallBackService", "callBack", answer);
        // Looked up by the bill number returned in the task's `"data"`.
        DynamicObject record = BusinessDataServiceHelper.loadSingle("mscon_extractrecord",
                new QFilter[]{new QFilter("billno", "=", task.get("data"))});
        List<String> results = new ArrayList<>();
        for (DynamicObject row : record.getDynamicObjectCollection("extinfoentry")) {
            // Each row prints its variable number, pid and tagged result; child rows show a
            // nonzero pid.
            results.add(row.getString("vardata.number") + "(pid " + row.getLong("pid") + ")=" + row.getString("bfbillresult_tag"));
        }
        // Prints the execution status and the extract count after the callback.
        System.out.println("提取记录：状态 " + record.getString("executionstatus") + "，提取数 "
                + record.get("extractcount") + "，" + results);
    }
}
