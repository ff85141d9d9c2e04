/*
 * Tests the compare operation of DataValidService, called by name through TestHost.call. The
 * helpers save customers and a test bill, then create contract variables. Each variable is mapped
 * to a bill field as a row on the enabled business mapping of conbs_testbill. The tests send items
 * shaped as {number, name, type, value} and check each variable's result: equals, fieldValue,
 * fieldNumber and msg. The mapping record is shared, so rows added by map() build up across all
 * tests in the class.
 */
package kd.conc.conbs.mservice.valid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.conc.conbs.TestHost;

class DataValidServiceTest {

    /**
     * Taken once at class load and appended to every number and name, so records from this run do
     * not clash with ones already in the store; all tests in the class share the same value.
     */
    private static final String RUN = String.valueOf(System.nanoTime());

    private static DynamicObject customer(String name) {
        // Number and name are both name+RUN, so a variable mapped to the customer itself or to its
        // number expects the same text.
        return TestHost.save("conbs_testcustomer", "number", name + RUN, "name", name + RUN);
    }

    /** 在 conbs_testbill 启用的业务映射（没有就新建）中加一行：新变量 -> field，返回变量编码。 */
    private static String map(String field) {
        // The variable code is the field path plus RUN; for example, map("partya.number") gives
        // "partya.number_" followed by RUN.
        String number = field + "_" + RUN;
        DynamicObject vardata = TestHost.save("mscon_contractvardata", "number", number, "name", "要素" + field, "type", "A");
        // The first call finds no enabled mapping and creates one; each later call loads that
        // record and appends a row.
        DynamicObject mapping = BusinessDataServiceHelper.loadSingle("mscon_bizmapping", new QFilter[]{
            new QFilter("entity.number", "=", "conbs_testbill"), new QFilter("enable", "=", "1")});
        if (mapping == null) {
            mapping = BusinessDataServiceHelper.newDynamicObject("mscon_bizmapping");
            mapping.set("entity", "conbs_testbill");
            mapping.set("enable", true);
        }
        DynamicObject row = mapping.getDynamicObjectCollection("entryentity").addNew();
        row.set("vardata", vardata);
        // The field may be a dotted path such as partya.number, which compare follows through the
        // base-data reference.
        row.set("bizfieldnumber", field);
        SaveServiceHelper.save(new DynamicObject[]{mapping});
        return number;
    }

    private static Map<String, Object> item(String number, String... values) {
        Map<String, Object> item = new HashMap<>();
        item.put("number", number);
        // The name is "要素" plus the text before the first underscore; for example, "period_<RUN>"
        // gives "要素period". This matches the name map() gave the variable, and it appears in the
        // expected messages.
        item.put("name", "要素" + number.split("_")[0]);
        item.put("type", "A");
        // The value is a list, so a single item can carry several values; two values give the
        // multiple-values message tested below.
        item.put("value", Arrays.asList(values));
        return item;
    }

    private static DynamicObject bill(DynamicObject partya, DynamicObject payer) {
        // Calendar months start at 0, so month 2 is the third month, which is why the expected
        // text and fieldValue name month 3.
        return TestHost.save("conbs_testbill", "billno", "B" + RUN, "contractname", "采购合同",
            "amount", new BigDecimal("1.50"), "signdate", new GregorianCalendar(2026, 2, 1, 14, 30).getTime(),
            "period", 12, "quantity", 1000L, "title", "设备采购", "partya", partya,
            "payertype", "conbs_testcustomer", "payer", payer);
    }

    /** 按变量编码取比较结果。 */
    private static Map<String, Map<String, Object>> compare(DynamicObject bill, List<Map<String, Object>> items) {
        // Fails the test unless status is success, then keys each entry of data by varNumber; if
        // two entries share a varNumber, the later one wins.
        Map<String, Object> result = TestHost.call("DataValidService", "compare", bill, items);
        assertEquals("success", result.get("status"));
        Map<String, Map<String, Object>> byVar = new HashMap<>();
        for (Map<String, Object> one : (List<Map<String, Object>>) result.get("data")) {
            byVar.put((String) one.get("varNumber"), one);
        }
        return byVar;
    }

    /**
     * Covers mapped head fields of several kinds: a decimal, a date, a base-data reference matched
     * directly and through a dotted path, a multi-type reference, a mismatched integer, and an
     * item with two values.
     */
    @Test
    void compareReportsEachMappedHeadVariable() {
        DynamicObject partya = customer("甲方");
        DynamicObject bill = bill(partya, customer("付款方"));
        String amount = map("amount");
        String signdate = map("signdate");
        String partyaByName = map("partya");
        String partyaByNumber = map("partya.number");
        String payer = map("payer");
        String period = map("period");
        String contractname = map("contractname");
        Map<String, Map<String, Object>> data = compare(bill, Arrays.asList(item(amount, "1.5"),
            item(signdate, "2026年3月1日"), item(partyaByName, "甲方" + RUN), item(partyaByNumber, "甲方" + RUN),
            item(payer, "付款方" + RUN), item(period, "24"), item(contractname, "采购合同", "销售合同")));

        // "1.5" agrees with the stored 1.50, so amounts compare by numeric value. The date written
        // in Chinese form agrees with the stored date, and both partya paths match the customer's
        // name+RUN.
        for (String agreeing : Arrays.asList(amount, signdate, partyaByName, partyaByNumber, payer)) {
            assertEquals(true, data.get(agreeing).get("equals"), agreeing);
        }
        assertEquals("1.5", data.get(amount).get("fieldValue"));
        assertEquals("2026-03-01", data.get(signdate).get("fieldValue"));
        // Although the variable was mapped to partya.number, the result reports the head segment
        // partya as the field.
        assertEquals("partya", data.get(partyaByNumber).get("fieldNumber"));
        assertEquals("甲方" + RUN, data.get(partyaByNumber).get("fieldValue"));
        assertEquals(false, data.get(period).get("equals"));
        // The message joins the field's display name 期限, the bill value 12, the item name and the
        // item value 24.
        assertEquals("字段“期限”的值“12“与文本要素“要素period”的值”24“不一致。", data.get(period).get("msg"));
        // Even though one of the two values matches the bill, an item with more than one value is
        // reported unequal.
        assertEquals(false, data.get(contractname).get("equals"));
        assertEquals("检测到合同要素“要素contractname”存在多个值 [\"采购合同\",\"销售合同\"]。", data.get(contractname).get("msg"));
    }

    /**
     * Each case gives the mapped field, the item text and the expected equals. Examples: "12.5"
     * fails against the integer 12, "一元五角" is not read as a number, and a name padded with spaces
     * still matches.
     */
    @Test
    void eachFieldTypeComparesInItsOwnValueType() {
        DynamicObject other = customer("他方");
        DynamicObject bill = bill(customer("甲方2"), customer("付款方2"));
        String[][] cases = {
            {"amount", "1.51", "false"}, {"amount", "一元五角", "false"}, {"signdate", "2026-03-02", "false"},
            {"period", "12", "true"}, {"period", "12.5", "false"}, {"quantity", "1000", "true"},
            {"title", "设备采购", "true"}, {"contractname", " 采购合同 ", "true"},
            {"partya", "他方" + RUN, "false"}, {"partya.number", "无此编码", "false"}, {"payer", "他方" + RUN, "false"}};
        for (String[] one : cases) {
            String number = map(one[0]);
            Map<String, Object> result = compare(bill, Collections.singletonList(item(number, one[1]))).get(number);
            assertEquals(Boolean.valueOf(one[2]), result.get("equals"), one[0] + " " + one[1]);
            if ("title".equals(one[0])) {
                assertEquals("设备采购", result.get("fieldValue"));
            }
        }

        // 单据值为空按一致处理；类型字段为空的多类别基础资料同样
        DynamicObject empty = TestHost.save("conbs_testbill", "billno", "E" + RUN, "payer", other);
        String amount = map("amount");
        String payer = map("payer");
        Map<String, Map<String, Object>> data = compare(empty, Arrays.asList(item(amount, "9"), item(payer, "他方" + RUN)));
        assertEquals(true, data.get(amount).get("equals"));
        assertEquals(true, data.get(payer).get("equals"));
    }

    /**
     * Checks the two error answers: a null bill, and an entity that has only a disabled mapping.
     */
    @Test
    void missingBillAndUnmappedEntityAnswers() {
        List<Map<String, Object>> items = new ArrayList<>();
        items.add(item(map("amount"), "1.5"));
        Map<String, Object> result = TestHost.call("DataValidService", "compare", null, items);
        assertEquals("error", result.get("status"));
        assertEquals("单据不存在或已被删除。", result.get("msg"));

        // 只有停用的映射，等于没有映射：报错
        DynamicObject disabled = BusinessDataServiceHelper.newDynamicObject("mscon_bizmapping");
        disabled.set("entity", "conbs_testcustomer");
        disabled.set("enable", false);
        DynamicObject row = disabled.getDynamicObjectCollection("entryentity").addNew();
        row.set("vardata", BusinessDataServiceHelper.loadSingle("mscon_contractvardata", new QFilter[]{
            new QFilter("number", "=", items.get(0).get("number"))}));
        row.set("bizfieldnumber", "name");
        SaveServiceHelper.save(new DynamicObject[]{disabled});
        // The bill passed in is a conbs_testcustomer record, whose only mapping is the disabled
        // one.
        result = TestHost.call("DataValidService", "compare", customer("无映射"), items);
        assertEquals("error", result.get("status"));
        assertEquals("未发现可用的业务字段映射。", result.get("msg"));
    }
}
