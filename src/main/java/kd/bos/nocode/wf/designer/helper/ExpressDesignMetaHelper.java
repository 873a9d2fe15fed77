/*
 * Checks the ${…} references in an expression: one method checks form-field references against the
 * flow's form, the other checks ${proc.…} references against flow variables. Each returns the
 * message for the first bad reference, or null.
 */
package kd.bos.nocode.wf.designer.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.regex.Matcher;

import kd.bos.entity.BillEntityType;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * @Description 表达式引用检查：${字段} 引用流程表单的字段，${proc.…} 引用流程变量
 */
public class ExpressDesignMetaHelper {
    private static final String PROC = "${proc.";

    public static String checkExpressionRefModel(String expr, String nodeId, JSONObject variables, boolean isFormula, NoCodeWfMetaData ncMetaData, WfDesignerCtx ctx) {
        BillEntityType type = NcEntityTypeUtil.getMainEntityType(ncMetaData.getFormId());
        Matcher m = WfConsts.varPattern.matcher(expr);
        while (m.find()) {
            String ref = m.group();
            // Strips "${" and "}", so "${amount}" is looked up as "amount"; when the flow's form
            // is missing, every non-proc reference fails.
            if (!ref.startsWith(PROC) && (type == null || NcEntityTypeUtil.findProperty(type, ref.substring(2, ref.length() - 1)) == null)) {
                return String.format("引用的表单字段%s不存在", ref);
            }
        }
        return null;
    }

    public static String checkExpressionRefProc(String expr, String nodeId, boolean isFormula, JSONObject variables, NoCodeWfMetaData ncMetaData, WfDesignerCtx ctx) {
        Matcher m = WfConsts.varPattern.matcher(expr);
        while (m.find()) {
            String ref = m.group();
            // The lookup skips the variables of nodeId itself, so a node cannot refer to its own
            // outputs.
            if (ref.startsWith(PROC) && VariableHelper.findVariable(nodeId, ref, variables, ncMetaData, ctx) == null) {
                return String.format("引用的流程变量%s不存在", ref);
            }
        }
        return null;
    }
}
