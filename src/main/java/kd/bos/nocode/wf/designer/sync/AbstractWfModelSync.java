/*
 * The base of the per-node sync classes, each bound to one node type. syncVars writes the node's
 * output variables into the shared variables object under the node's id, and syncErrors writes its
 * error list into the event's errors under the same id. Subclasses opt in to variables through
 * hasVar and genVars and must implement genErrors, while the setting-row helpers give assignment
 * and expression checks that subclasses adjust through the overridable hooks.
 */
package kd.bos.nocode.wf.designer.sync;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.SettingItem;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeNewBill;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.AssignmentInfo;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 节点同步：节点提供给后续节点的变量，与节点设置的错误
 */
public abstract class AbstractWfModelSync<T extends NoCodeWfNode> {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected final WfDesignerCtx ctx;
    protected final WfDesignerMetaSyncEvent syncArgs;
    protected final NoCodeWfMetaData ncMetaData;
    /**
     * The same object as ctx.getVariables(), so every helper that looks up variables through ctx
     * sees the puts made here.
     */
    protected final JSONObject variables;

    public AbstractWfModelSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData) {
        this.ctx = ctx;
        this.syncArgs = syncArgs;
        this.ncMetaData = ncMetaData;
        this.variables = ctx.getVariables();
    }

    public void syncVars(T node) {
        JSONArray fieldVars = new JSONArray();
        if (hasVar(node)) {
            genVars(node, fieldVars);
        }
        // Always replaces whatever entry is already under this id, with an empty array when hasVar
        // is false.
        variables.put(node.getId(), fieldVars);
    }

    public void syncErrors(T node) {
        JSONArray errors = new JSONArray();
        genErrors(node, errors);
        // Like the variables, errors have one entry per node id, and an empty array means no
        // errors.
        syncArgs.getErrors().put(node.getId(), errors);
    }

    protected boolean hasVar(T node) {
        return false;
    }

    protected void genVars(T node, JSONArray fieldVars) {
    }

    protected abstract void genErrors(T node, JSONArray errors);

    protected void addNodeNameVar(T node, JSONArray fieldVars) {
        // A node "N1" gets the variable "${proc.N1.name}" of type text with an empty option.
        addVar(node.getName(), String.format("${proc.%s.name}", node.getId()), "text", new HashMap<>(), fieldVars, node);
    }

    /**
     * Builds the shape that the VariableHelper lookups read: a value to match, a dataType, and an
     * option for children and billEntityId.
     */
    protected void addVar(String caption, String value, String dataType, Map<String, Object> option, JSONArray fieldVars, T node) {
        JSONObject var = new JSONObject(true);
        var.put("caption", caption);
        var.put("value", value);
        var.put("dataType", dataType);
        var.put("option", option);
        fieldVars.add(var);
    }

    protected void addRequiredErr(String field, String caption, JSONArray errors) {
        addErr("required", String.format("%s不能为空", caption), field, errors);
    }

    protected JSONObject addErr(String type, String message, String field, JSONArray errors) {
        JSONObject err = new JSONObject(true);
        err.put("type", type);
        err.put("message", message);
        err.put("field", field);
        errors.add(err);
        return err;
    }

    /**
     * Each row's errors are kept under its calc id and reported as one error of the settings.
     */
    protected <S extends SettingItem> void genError2Settings(List<S> settings, JSONArray errors, T node) {
        // Ordered by row, so the settings message lists calc ids in row order.
        JSONObject msg = new JSONObject(true);
        for (S setting : settings) {
            JSONArray errs = new JSONArray();
            genError2Setting(setting, errs, node);
            // Rows without errors are left out, so an empty msg means every row passed unless
            // checkSettingsRepeat adds entries.
            if (!errs.isEmpty()) {
                msg.put(setting.getCalcId(), errs);
            }
        }
        // A hook for duplicate checks across rows; the base version does nothing.
        checkSettingsRepeat(settings, msg);
        if (!msg.isEmpty()) {
            // All row errors become one error on the field "setting", with the per-row map under
            // "settings".
            addErr("error", "设置项存在错误", "setting", errors).put("settings", msg);
        }
    }

    protected <S extends SettingItem> void checkSettingsRepeat(List<S> settings, JSONObject msg) {
    }

    protected <S extends SettingItem> void genError2Setting(S setting, JSONArray errs, T node) {
        // The expression is checked only after the assignment passes, so each row gets at most one
        // error here.
        if (!genAssignmentErrors(setting, errs, node) && isExpressionMustInput(setting, node)
                && StringUtils.isBlank(setting.getExpression())) {
            addErr("error", String.format("[%s]的表达式不能为空", getAssignmentTitle(setting, node)), "expression", errs);
        }
    }

    protected <S extends SettingItem> boolean genAssignmentErrors(S setting, JSONArray errs, T node) {
        if (StringUtils.isBlank(setting.getAssignment())) {
            addRequiredErr("assignment", "赋值对象", errs);
            return true;
        }
        // The base getAssignmentFieldInfo returns null, so unless a subclass overrides it, every
        // non-blank assignment is reported as missing.
        if (getAssignmentFieldInfo(setting, node) == null) {
            addErr("error", "赋值对象不存在", "assignment", errs);
            return true;
        }
        return false;
    }

    protected <S extends SettingItem> boolean isExpressionMustInput(S setting, T node) {
        return true;
    }

    protected <S extends SettingItem> String getAssignmentTitle(S setting, T node) {
        AssignmentInfo info = getAssignmentFieldInfo(setting, node);
        // Falls back to the raw assignment text when no info is found.
        return info == null ? setting.getAssignment() : info.getCaption();
    }

    protected <S extends SettingItem> AssignmentInfo getAssignmentFieldInfo(S setting, T node) {
        return null;
    }

    /**
     * A new bill of the flow's own form that starts its process would start this flow again.
     */
    protected void genErrors_TriggerProcess(T node, JSONArray errors) {
        if (node instanceof NoCodeWfNodeNewBill) {
            NoCodeWfNodeNewBill newBill = (NoCodeWfNodeNewBill) node;
            // The comparison ignores case, so a flow on form "ticket" flags a new bill of "TICKET"
            // that has triggerProcess set.
            if (newBill.isTriggerProcess() && StringUtils.isNotBlank(newBill.getFormId())
                    && newBill.getFormId().equalsIgnoreCase(ncMetaData.getFormId())) {
                addErr("error", "新建流程所在表单的数据时不能发起流程", "triggerProcess", errors);
            }
        }
    }
}
