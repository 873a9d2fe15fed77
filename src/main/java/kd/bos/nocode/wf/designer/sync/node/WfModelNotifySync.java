/*
 * Validates a workflow notify node and records each problem in the errors array: a blank name,
 * missing or invalid receivers, receivers bound to non-user variables, and blank or badly
 * referencing message content. Variable generation is left to the macro-aware base class
 * unchanged. During validation the receiver is resolved into a ParticipantInfo and written back
 * onto the node, so genErrors changes the node as well as reporting on it.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantInfo;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantItem;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeNotify;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.wf.designer.helper.ExpressDesignMetaHelper;
import kd.bos.nocode.wf.designer.helper.ParticipantHelper;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.orm.util.CollectionUtils;

public class WfModelNotifySync extends AbstractWfModelSyncWithMacro<NoCodeWfNodeNotify> {
    /**
     * ERROR is passed as the first argument of every addErr call here, and CONTENT names the field
     * that content errors point at.
     */
    public static final String ERROR = "error";
    public static final String CONTENT = "content";

    public WfModelNotifySync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData, NoCodeWfMetaData oldNcMetaData) {
        super(ctx, syncArgs, ncMetaData, oldNcMetaData);
    }

    @Override
    protected void genVars(NoCodeWfNodeNotify node, JSONArray fieldVars) {
        super.genVars(node, fieldVars);
    }

    @Override
    protected void genErrors(NoCodeWfNodeNotify node, JSONArray errors) {
        if (StringUtils.isBlank(node.getName())) {
            addRequiredErr("name", "名称", errors);
        }
        // These checks are independent ifs, not an else chain, so a single node can collect
        // several errors for the same field.
        if (StringUtils.isBlank(node.getReceiver())) {
            addRequiredErr("receiver", "通知对象", errors);
        }
        //通知人员
        ParticipantInfo participantInfo = ParticipantHelper.getParticipantInfo(node, node.getReceiver(), ctx, ncMetaData);
        // Replaces the node's receiver with the resolved participant info, so the node holds the
        // resolved form after validation.
        node.setReceiver(participantInfo);
        if (CollectionUtils.isEmpty(participantInfo.getSourceData())) {
            addRequiredErr("receiver", "通知对象", errors);
        } else {
            List<ParticipantItem> sourceData = participantInfo.getSourceData();
            // If any receiver item is invalid, one error is added and the variable-type check
            // below is skipped.
            if (sourceData.stream().anyMatch(e -> !e.isValid())) {
                addErr(ERROR, "存在失效的通知对象", "receiver", errors);
            } else {
                String[] person = participantInfo.getPerson();
                //变量类型的通知对象只能为人员类型，找不到的变量跳过检测
                Arrays.stream(person).forEach(p ->{
                   // Only non-blank entries starting with "${" are treated as variable references,
                   // and a variable that cannot be found is skipped. Each resolved variable whose
                   // type is not "user" (ignoring case) adds its own error, so two such variables
                   // give two identical errors.
                   if (StringUtils.isNotBlank(p) && p.startsWith("${")){
                       JSONObject variable = VariableHelper.findVariable(node.getId(), p, ctx.getVariables(), ncMetaData, ctx);
                       if (variable != null) {
                           String varType = VariableHelper.getVarType(variable);
                           if (!"user".equalsIgnoreCase(varType)) {
                               addErr(ERROR, "通知对象只能关联人员类型", "receiver", errors);
                           }
                       }
                   }
                });
            }
        }

        if (StringUtils.isBlank(node.getContent())) {
            addRequiredErr(CONTENT, "消息内容", errors);
        } else {
            // Both reference checks run independently, so one content value can produce two
            // errors; a blank result from either means no error.
            String sErrorRefMode = checkContextRefModel(node);
            if (StringUtils.isNotBlank(sErrorRefMode)) {
                addErr(ERROR, sErrorRefMode, CONTENT, errors);
            }

            String sErrorRefProc = checkContextRefProc(node);
            if (StringUtils.isNotBlank(sErrorRefProc)) {
                addErr(ERROR, sErrorRefProc, CONTENT, errors);
            }
        }
    }

    /**
     * Returns the helper's message for the content expression, where blank means no
     * model-reference problem was found.
     */
    protected String checkContextRefModel(NoCodeWfNodeNotify node) {
        return ExpressDesignMetaHelper.checkExpressionRefModel(node.getContent(), node.getId(), this.variables, false, ncMetaData, ctx);
    }

    protected String checkContextRefProc(NoCodeWfNodeNotify node) {
        return ExpressDesignMetaHelper.checkExpressionRefProc(node.getContent(), node.getId(), false, this.variables, ncMetaData, ctx);
    }
}
