/*
 * Drives WfModelSyncPlugin.metaSync end to end over node JSON and checks the variables and errors
 * it writes back into the WfDesignerMetaSyncEvent. Forms, APIs and users come from
 * example/platform.json, which is loaded once before any test. Most tests build a flow on the
 * order form through sync, which also passes in the fixed VARIABLES as variables the flow already
 * has. Each test then inspects per-node entries of getVariables and getErrors, where an empty
 * error array means the node passed. assertErrors only checks that the expected messages are
 * present, so it cannot show that no other error was raised.
 */
package kd.bos.nocode.wf.designer.sync;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeSet;

import kd.bos.entity.PlatformData;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WfModelSyncPluginTest {

    /**
     * Variables the flow already has: Start1 offers a user (creator) and a reference to the order
     * form (bill); Proc1 offers an AuditNumber limited to the value item agree, plus a user
     * (assignee). References such as ${proc.X.y} are absent from this set, and the
     * broken-reference cases below rely on that; fastjson accepts the single quotes.
     */
    private static final String VARIABLES = "{'Start1':[{'value':'${proc.Start1.creator}','dataType':'user'},"
            + "{'value':'${proc.Start1.bill}','dataType':'refbill','option':{'billEntityId':'order'}}],"
            + "'Proc1':[{'value':'${proc.Proc1.AuditNumber}','option':{'valueItems':[{'value':'agree'}]}},"
            + "{'value':'${proc.Proc1.assignee}','dataType':'user'}]}";

    @BeforeAll
    static void loadPlatform() throws Exception {
        // Every test needs this data before metaSync runs; the forms, APIs and users named in the
        // node JSON (order, invoice, customer, contract, customerApi, u1) must be in the file, or
        // the expected results change.
        PlatformData.load("example/platform.json");
    }

    private static WfDesignerMetaSyncEvent sync(String... nodes) {
        // Wraps the nodes into one flow on form order under app app1 with no old metadata, so
        // nodes passed together can point at each other, e.g. n6 looping over node c.
        WfDesignerMetaSyncEvent evt = new WfDesignerMetaSyncEvent("app1",
                "{'formId':'order','nodes':[" + String.join(",", nodes) + "]}", null, JSON.parseObject(VARIABLES));
        new WfModelSyncPlugin().metaSync(evt);
        return evt;
    }

    private static String errors(WfDesignerMetaSyncEvent evt, String nodeId) {
        // fastjson gives null for a node with no error entry, so this throws NullPointerException
        // instead of failing with a message when the node has no entry.
        return evt.getErrors().getJSONArray(nodeId).toJSONString();
    }

    private static void assertErrors(WfDesignerMetaSyncEvent evt, String nodeId, String... messages) {
        for (String message : messages) {
            assertTrue(errors(evt, nodeId).contains(message), nodeId + ": " + message);
        }
    }

    private static JSONObject settingErrors(WfDesignerMetaSyncEvent evt, String nodeId) {
        // Row errors sit in the settings object of the node's first error, keyed by each row's
        // calcId.
        return evt.getErrors().getJSONArray(nodeId).getJSONObject(0).getJSONObject("settings");
    }

    @Test
    void exampleFlowGivesEachNodeItsVariablesAndErrors() throws Exception {
        JSONObject flow = JSON.parseObject(new String(Files.readAllBytes(Paths.get("example/flow.json")), StandardCharsets.UTF_8));
        // Unlike sync, this takes the app id, metadata and variables from the sample flow file.
        WfDesignerMetaSyncEvent evt = new WfDesignerMetaSyncEvent(flow.getString("appId"), flow.getString("metadata"), null, flow.getJSONObject("variables"));
        new WfModelSyncPlugin().metaSync(evt);
        // Exactly these five nodes get an error entry, listed in this order; no other node of the
        // file gets one.
        assertEquals("[Judge1, Query1, Calc1, NewBill1, Notify1]", evt.getErrors().keySet().toString());
        for (String clean : new String[]{"Judge1", "Query1", "Calc1", "Notify1"}) {
            assertEquals("[]", errors(evt, clean), clean);
        }
        // NewBill1 is the only one of the five with errors: the field captioned 抬头 has no
        // expression.
        assertErrors(evt, "NewBill1", "[抬头]的表达式不能为空");
        // Query1 offers two variables, while Notify1 has an entry with none.
        assertEquals(2, evt.getVariables().getJSONArray("Query1").size());
        assertEquals(0, evt.getVariables().getJSONArray("Notify1").size());
    }

    @Test
    void calculateVariablesCarryTypeCaptionAndReferencedFields() {
        // Three out-params: a number a, one with a blank number, and a multi-select reference m to
        // customer.
        WfDesignerMetaSyncEvent evt = sync("{'id':'c','type':'calculate','name':'c','outParams':[{'number':'a','name':'甲','dataType':'number'},"
                + "{'number':'','name':'空'},{'number':'m','name':'多','dataType':'refbill','option':{'billEntityId':'customer','multi':true}}]}");
        JSONArray vars = evt.getVariables().getJSONArray("c");
        // The blank-numbered out-param yields no variable, so three out-params give two.
        assertEquals(2, vars.size());
        // The caption is the bracketed type caption plus the out-param name, and the value is
        // ${proc.<node id>.<number>}.
        assertEquals("[数字]甲", vars.getJSONObject(0).getString("caption"));
        assertEquals("${proc.c.a}", vars.getJSONObject(0).getString("value"));
        JSONObject multi = vars.getJSONObject(1);
        assertEquals("[多选关联表单]多", multi.getString("caption"));
        assertEquals("${proc.c.m}", multi.getString("value"));
        // The multi reference is expanded with customer's fields below ${proc.c.m.id}, giving
        // children such as ${proc.c.m.id.name}.
        assertTrue(multi.toJSONString().contains("${proc.c.m.id.name}"));
    }

    @Test
    void calculateErrors() {
        // c1 has a blank name and no setting; c2 has seven rows, each testing one rule, and r4 is
        // the only valid one.
        WfDesignerMetaSyncEvent evt = sync("{'id':'c1','type':'calculate','name':''}",
                "{'id':'c2','type':'calculate','name':'c','setting':["
                        + "{'calcId':'r1','assignment':'amount','updateModel':true,'expression':'1'},"
                        + "{'calcId':'r2','assignment':'amount','updateModel':true,'expression':'2'},"
                        + "{'calcId':'r3','assignment':'$assignment','expression':'3'},"
                        + "{'calcId':'r4','assignment':'$assignment','customVarName':'x','expression':'4'},"
                        + "{'calcId':'r5','assignment':'nofield','updateModel':true,'expression':'5'},"
                        + "{'calcId':'r6','assignment':'billno','updateModel':true},"
                        + "{'calcId':'r7','updateModel':true,'expression':'7'}]}");
        assertErrors(evt, "c1", "名称不能为空", "运算设置不能为空");
        JSONObject rows = settingErrors(evt, "c2");
        // TreeSet sorts the keys, so the check does not depend on map order; r4 is missing because
        // a $assignment row with a customVarName is accepted.
        assertEquals("[r1, r2, r3, r5, r6, r7]", new TreeSet<>(rows.keySet()).toString());
        // r1 and r2 both write amount back to the model, so each one is flagged as a duplicate,
        // not just the second.
        assertTrue(rows.getString("r1").contains("存在重复的赋值对象"));
        assertTrue(rows.getString("r2").contains("存在重复的赋值对象"));
        assertTrue(rows.getString("r3").contains("对象名称不能为空"));
        assertTrue(rows.getString("r5").contains("赋值对象不存在"));
        // 单据编号 is the caption of billno, so a missing expression is reported by the field's
        // caption, not its name.
        assertTrue(rows.getString("r6").contains("[单据编号]的表达式不能为空"));
        assertTrue(rows.getString("r7").contains("赋值对象不能为空"));
    }

    @Test
    void judgeErrorsAndNodeNameVariable() {
        // j1 is blank with an empty filter; j2 to j6 each break one rule of a filter row; j7 is
        // valid.
        WfDesignerMetaSyncEvent evt = sync("{'id':'j1','type':'judge','name':'','filter':[]}",
                "{'id':'j2','type':'judge','name':'j','filter':[{'fieldName':'${proc.Start1.creator}','compareType':''}]}",
                "{'id':'j3','type':'judge','name':'j','filter':[{'fieldName':'${proc.X.y}','compareType':'eq','value':'1'}]}",
                "{'id':'j4','type':'judge','name':'j','filter':[{'fieldName':'${proc.Proc1.AuditNumber}','compareType':'eq','value':[{'fieldValue':'other'}]}]}",
                "{'id':'j5','type':'judge','name':'j','filter':[{'fieldName':'${proc.Start1.bill}','compareType':'eq','value':'${proc.Start1.creator}'}]}",
                "{'id':'j6','type':'judge','name':'j','filter':[{'fieldName':'${proc.Start1.creator}','compareType':'eq','value':'${proc.X.z}'}]}",
                "{'id':'j7','type':'judge','name':'j','filter':[{'fieldName':'${proc.Start1.bill}','compareType':'eq','value':'${proc.Start1.bill}'},"
                        + "{'fieldName':'${proc.Start1.creator}','compareType':'empty'}]}");
        // A judge node exposes its name as its first variable, ${proc.j1.name}, even when the name
        // is blank.
        assertEquals("${proc.j1.name}", evt.getVariables().getJSONArray("j1").getJSONObject(0).getString("value"));
        assertErrors(evt, "j1", "名称不能为空", "判断不能为空");
        assertErrors(evt, "j2", "判断条件不完整");
        assertErrors(evt, "j3", "字段引用失效");
        // j4 compares AuditNumber with other, which is not among its value items (only agree), and
        // this is reported as incomplete.
        assertErrors(evt, "j4", "判断条件不完整");
        // j5 compares the order reference with a user.
        assertErrors(evt, "j5", "左右两边数据类型不匹配");
        assertErrors(evt, "j6", "字段值引用失效");
        // Comparing a reference with itself, and an empty test that has no value, raise nothing.
        assertEquals("[]", errors(evt, "j7"));
    }

    @Test
    void newBillVariablesExpandItsFormAndReferencedForms() {
        // The QueryDataSet out-param is expanded with invoice's fields (title) directly below it,
        // while the customer reference gets customer's fields below .id.
        WfDesignerMetaSyncEvent evt = sync("{'id':'n','type':'newbill','name':'n','formId':'invoice','outParams':["
                + "{'number':'QueryDataSet','name':'记录','dataType':'QueryDataSet'},"
                + "{'number':'cust','name':'客户','dataType':'refbill','option':{'billEntityId':'customer'}}]}");
        String vars = evt.getVariables().getJSONArray("n").toJSONString();
        assertTrue(vars.contains("${proc.n.QueryDataSet.title}"));
        assertTrue(vars.contains("${proc.n.cust.id.name}"));
    }

    @Test
    void newBillErrors() {
        // n1 to n7 each break one rule; c and q are helper nodes that the loopby fields of n6 and
        // n7 name by id.
        WfDesignerMetaSyncEvent evt = sync("{'id':'n1','type':'newbill','name':''}",
                "{'id':'n2','type':'newbill','name':'n','formId':'nosuch'}",
                "{'id':'n3','type':'newbill','name':'n','formId':'contract'}",
                "{'id':'n4','type':'newbill','name':'n','formId':'invoice','newMode':'multi'}",
                "{'id':'n5','type':'newbill','name':'n','formId':'invoice','newMode':'multi','loopby':'nosuch'}",
                "{'id':'c','type':'calculate','name':'c','setting':[],'outParams':[{'number':'m','dataType':'refbill','option':{'billEntityId':'customer'}}]}",
                "{'id':'n6','type':'newbill','name':'n','formId':'invoice','newMode':'multi','loopby':'c'}",
                "{'id':'q','type':'querydata','name':'q','queryModel':'byfilter','formId':'customer','outParams':[{'number':'QueryDataSet','dataType':'QueryDataSet'}]}",
                "{'id':'n7','type':'newbill','name':'n','formId':'order','newMode':'multi','loopby':'q','triggerProcess':true}");
        assertErrors(evt, "n1", "名称不能为空", "选择表单不能为空");
        assertErrors(evt, "n2", "关联表单不存在");
        assertErrors(evt, "n3", "跨应用表单未授权");
        assertErrors(evt, "n4", "基于的多条记录不能为空");
        assertErrors(evt, "n5", "关联的表单记录失效");
        // c's only out-param is a single reference, not a set of records, so looping over it is
        // refused.
        assertErrors(evt, "n6", "请选择有多条表单记录的节点");
        // n7 has exactly one error, and that error is the refusal to start a process.
        assertEquals(1, evt.getErrors().getJSONArray("n7").size());
        assertErrors(evt, "n7", "不能发起流程");
    }

    @Test
    void notifyErrors() {
        // Receivers are comma-separated user ids and variable references; content may mix form
        // fields such as ${billno} with process variables.
        WfDesignerMetaSyncEvent evt = sync("{'id':'m1','type':'notify','name':''}",
                "{'id':'m2','type':'notify','name':'m','receiver':'u9','content':'x'}",
                "{'id':'m3','type':'notify','name':'m','receiver':'u1, ${proc.Start1.bill}','content':'${nofield}${proc.X.y}'}",
                "{'id':'m4','type':'notify','name':'m','receiver':'u1,${proc.Start1.creator}','content':'${billno}${proc.Start1.bill}'}");
        assertErrors(evt, "m1", "名称不能为空", "通知对象不能为空", "消息内容不能为空");
        // u9 is not a user in the platform data.
        assertErrors(evt, "m2", "存在失效的通知对象");
        // m3 lists a form reference as a receiver, and its content names a missing form field and
        // an unknown variable.
        assertErrors(evt, "m3", "通知对象只能关联人员类型", "引用的表单字段${nofield}不存在", "引用的流程变量${proc.X.y}不存在");
        // A user id plus a user variable as receivers, and content with a field of order and a
        // known variable, pass.
        assertEquals("[]", errors(evt, "m4"));
    }

    @Test
    void queryDataVariablesInEachMode() {
        // Node a queries through customerApi; node r queries the form that Start1's bill refers
        // to, which is order.
        WfDesignerMetaSyncEvent evt = sync("{'id':'a','type':'querydata','name':'a','queryModel':'byapi','apiId':'customerApi','outParams':["
                        + "{'number':'QueryDataSet','dataType':'QueryDataSet'},{'number':'QueryResult','dataType':'text'}]}",
                "{'id':'r','type':'querydata','name':'r','queryModel':'byrefbill','refbillField':'${proc.Start1.bill}','outParams':["
                        + "{'number':'QueryDataSet','dataType':'QueryDataSet'},{'number':'cust','dataType':'refbill','option':{'billEntityId':'customer','multi':true}}]}");
        JSONArray api = evt.getVariables().getJSONArray("a");
        // The API's record set gets children from its fields, such as owner.
        assertTrue(api.getJSONObject(0).toJSONString().contains("${proc.a.QueryDataSet.owner}"));
        // The QueryResult out-param is marked isResult and carries two value items.
        assertTrue(api.getJSONObject(1).getJSONObject("option").getBoolean("isResult"));
        assertEquals(2, api.getJSONObject(1).getJSONObject("option").getJSONArray("valueItems").size());
        String rela = evt.getVariables().getJSONArray("r").toJSONString();
        // r's record set takes order's fields, such as billno, and the multi customer reference is
        // expanded below .id.
        assertTrue(rela.contains("${proc.r.QueryDataSet.billno}"));
        assertTrue(rela.contains("${proc.r.cust.id.name}"));
    }

    @Test
    void queryDataErrorsByFilter() {
        WfDesignerMetaSyncEvent evt = sync("{'id':'f1','type':'querydata','name':'','queryModel':'byfilter'}",
                "{'id':'f2','type':'querydata','name':'f','queryModel':'byfilter','formId':'nosuch'}",
                "{'id':'f3','type':'querydata','name':'f','queryModel':'byfilter','formId':'contract','filter':[{'fieldName':'title'}]}",
                "{'id':'f4','type':'querydata','name':'f','queryModel':'byfilter','formId':'order','filter':[{'fieldName':'nofield','compareType':'eq','value':'1'}]}",
                "{'id':'f5','type':'querydata','name':'f','queryModel':'byfilter','formId':'order','outParams':[{'number':'QueryResult'}],"
                        + "'filter':[{'fieldName':'billno','compareType':'eq','value':'${proc.f5.QueryResult}'}]}",
                "{'id':'f6','type':'querydata','name':'f','queryModel':'byfilter','formId':'order','filter':[{'fieldName':'customer','compareType':'eq','value':'${proc.Start1.bill}'}]}",
                "{'id':'f7','type':'querydata','name':'f','queryModel':'byfilter','formId':'order','filter':[{'fieldName':'billno','compareType':'eq','value':'[]'}]}");
        assertErrors(evt, "f1", "名称不能为空", "查找表单不能为空");
        assertErrors(evt, "f2", "关联表单不存在");
        assertErrors(evt, "f3", "跨应用表单未授权", "筛选条件不完整");
        assertErrors(evt, "f4", "字段引用失效");
        assertErrors(evt, "f5", "字段值引用失效");
        assertErrors(evt, "f6", "左右两边数据类型不匹配");
        // A value given as the text [] counts as no value.
        assertErrors(evt, "f7", "筛选条件不完整");
    }

    @Test
    void queryDataErrorsByApiAndByRelatedBill() {
        WfDesignerMetaSyncEvent evt = sync("{'id':'a1','type':'querydata','name':'a','queryModel':'byapi'}",
                "{'id':'a2','type':'querydata','name':'a','queryModel':'byapi','apiId':'nosuch'}",
                "{'id':'a3','type':'querydata','name':'a','queryModel':'byapi','apiId':'customerApi','apiFilter':[{'fieldName':'owner','compareType':'eq','value':'u1'}]}",
                "{'id':'a4','type':'querydata','name':'a','queryModel':'byapi','apiId':'customerApi','apiFilter':[{'fieldName':'NAME','compareType':'eq','value':'${proc.X.y}'}]}",
                "{'id':'a5','type':'querydata','name':'a','queryModel':'byapi','apiId':'customerApi','apiFilter':[{'fieldName':'name','compareType':'eq','value':'${proc.Start1.creator}'}]}",
                "{'id':'a6','type':'querydata','name':'a','queryModel':'byapi','apiId':'customerApi','apiFilter':[{'compareType':'eq'},{'fieldName':'name','compareType':'eq','value':'x'}]}",
                "{'id':'r1','type':'querydata','name':'r','queryModel':'byrefbill'}",
                "{'id':'r2','type':'querydata','name':'r','queryModel':'byrefbill','refbillField':'${proc.X.y}'}",
                "{'id':'r3','type':'querydata','name':'r','queryModel':'byrefbill','refbillField':'${proc.Proc1.assignee}','refBillFormId':'nosuch'}");
        // Without an apiId, the message is the same as for a missing form.
        assertErrors(evt, "a1", "查找表单不能为空");
        assertErrors(evt, "a2", "关联Api不存在");
        // Filtering only on owner leaves the required API parameter captioned 名称 unset.
        assertErrors(evt, "a3", "[名称]是必录的参数，请选择参数");
        // Only the broken value reference is asserted here; nothing is asserted about the
        // upper-case field name.
        assertErrors(evt, "a4", "字段值引用失效");
        assertEquals("[]", errors(evt, "a5"));
        // One row without a fieldName is enough for the error, even next to a complete row.
        assertErrors(evt, "a6", "筛选条件不完整");
        assertErrors(evt, "r1", "选择关联表单不能为空");
        assertErrors(evt, "r2", "关联表单引用失效");
        // refbillField points at a user variable rather than a form reference, and refBillFormId
        // names no form, so r3 gets two errors.
        assertErrors(evt, "r3", "关联表单引用非法", "关联表单不存在");
    }
}
