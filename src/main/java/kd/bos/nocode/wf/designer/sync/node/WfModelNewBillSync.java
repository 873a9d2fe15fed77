/*
 * Handles designer sync for a new-bill node. It publishes the node's macro outputs as variables
 * and validates its configuration. genVars adds one variable per non-empty macro item. The
 * "QueryDataSet" item expands children of the node's own form, and reference-bill items expand
 * children of their referenced form. genErrors checks the name, the target form's existence and
 * cross-app publish permission, and the multi-record source when the mode is multi. It then checks
 * process triggering and any assignment settings. Assignment hooks take the required flag and the
 * title from the out-param whose number equals the setting's assignment, and no assignment errors
 * are raised through genAssignmentErrors.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.NewSettingItem;
import kd.bos.nocode.ext.metadata.wf.info.SettingItem;
import kd.bos.nocode.ext.metadata.wf.nodes.IHasFormId;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeApiInvoke;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeNewBill;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.AssignmentInfo;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroSrv;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.OutParam;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.nocode.utils.WfUtils;
import kd.bos.nocode.wf.designer.helper.AssignmentHelper;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.workflow.api.model.MacroItem;
import kd.bos.workflow.api.model.NodeMacro;

/**
 * @Description 新建单据节点
 */
public class WfModelNewBillSync extends AbstractWfModelSyncWithMacro<NoCodeWfNodeNewBill> {

    /**
     * Error type passed to addErr for non-required form and loop-source errors.
     */
    public static final String ERROR = "error";

    public WfModelNewBillSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData, NoCodeWfMetaData oldNcMetaData) {
        super(ctx, syncArgs, ncMetaData, oldNcMetaData);
    }

    @Override
    protected void genVars(NoCodeWfNodeNewBill node, JSONArray fieldVars) {
        super.genVars(node, fieldVars);
        NodeMacro macro = getMacroByNode(node);
        if (macro != null) {
            for (MacroItem item : macro.getItems()) {
                if (isEmptyMacroItem(item)) {
                    continue;
                }
                // Uses the option of the first out-param whose number matches the item number,
                // ignoring case. If none matches, it uses an empty map.
                Map<String, Object> option = node.getOutParams().stream()
                        .filter(p -> p.getNumber().equalsIgnoreCase(item.getNumber()))
                        .map(OutParam::getOption)
                        .findFirst().orElseGet(HashMap::new);
                String value = String.format("${proc.%s.%s}", macro.getNumber(), item.getNumber());
                // A "QueryDataSet" item (in any case) is matched before any data-type test. It
                // expands the node's own form under the plain expression, without an id suffix.
                if ("QueryDataSet".equalsIgnoreCase(item.getNumber())) {
                    String formId = node.getFormId();
                    expendChildrenToMultiRefBill(option, formId, value, false);
                } else if (NcEntityTypeUtil.isMultiRefBill(item.getDataType(), option)) {
                    String formId = (String) option.get("billEntityId");
                    String newValue = WfUtils.appendId(value);
                    expendChildrenToMultiRefBill(option, formId, newValue, true);
                } else if (NcEntityTypeUtil.isRefBill(item.getDataType())) {
                    String formId = (String) option.get("billEntityId");
                    String newValue = WfUtils.appendId(value);
                    expendChildrenToSimpleRefBill(option, formId, newValue, false);
                }
                // The caption is computed after expansion, and the variable is registered with the
                // plain expression, not the id-suffixed one.
                String dataTypeCaption = NcEntityTypeUtil.getDataTypeCaption(item.getDataType(), option);
                addVar(String.format("%s%s", dataTypeCaption, item.getName()),
                        value, item.getDataType(), option, fieldVars, node);
            }
        }
    }

    @Override
    protected void genErrors(NoCodeWfNodeNewBill node, JSONArray errors) {
        if (StringUtils.isBlank(node.getName())) {
            addRequiredErr("name", "名称", errors);
        }
        String formId = node.getFormId();
        if (StringUtils.isBlank(formId)) {
            addRequiredErr("formId", "选择表单", errors);
        }
        // Existence is checked first. A missing form reports only that it does not exist, and the
        // app permission check runs only for existing forms.
        if (StringUtils.isNotBlank(formId) && !NcEntityTypeUtil.isFormExist(node.getFormId())) {
            addErr(ERROR, "关联表单不存在", "formId", errors);
        } else if (StringUtils.isNotBlank(formId) && !NoCodePermHelper.checkPublishEnt(ctx.getAppId(), node.getFormId())) {
            addErr(ERROR, "跨应用表单未授权", "formId", errors);
        }
        // Only multi mode needs loopby, the node whose records drive one new bill each.
        if (node.getNewMode() == WfConsts.NewModeEnum.multi) {
            if (StringUtils.isBlank(node.getLoopby())) {
                addRequiredErr("loopby", "基于的多条记录", errors);
            } else {
                // When the referenced node is an API-invoke node, no further loopby check runs.
                // Otherwise loopby must resolve to a form primary-key variable, and then the node
                // must pass isMultiRefNode.
                NoCodeWfNode refNode = VariableHelper.getRefNode(node.getId(), node.getLoopby(), ncMetaData, ctx);
                //api
                if (refNode instanceof NoCodeWfNodeApiInvoke) {
                } else if (VariableHelper.getVarOfNodeFormPkId(node.getId(), node.getLoopby(), ncMetaData, ctx.getVariables(), ctx) == null) {
                    addErr(ERROR, "关联的表单记录失效", "loopby", errors);
                } else if (!isMultiRefNode(node)) {
                    addErr(ERROR, "请选择有多条表单记录的节点", "loopby", errors);
                }
            }
        }
        //发起流程
        genErrors_TriggerProcess(node, errors);
        //赋值项
        List<NewSettingItem> setting = node.getSetting();
        // Unlike the calculation node, settings are optional here, and they are checked only when
        // present.
        if (setting != null && !setting.isEmpty()) {
            genError2Settings(setting, errors, node);
        }
    }

    @Override
    protected <S extends SettingItem> boolean genAssignmentErrors(S setting, JSONArray errors, NoCodeWfNodeNewBill node) {
        // Adds no assignment errors for new-bill settings and returns false.
        return false;
    }

    @Override
    protected <S extends SettingItem> boolean isExpressionMustInput(S setting, NoCodeWfNodeNewBill node) {
        // Matches the out-param number to the assignment exactly, case included. Objects.equals
        // makes null on either side compare without throwing. The option's "required" entry
        // decides the result, and it defaults to false when absent.
        Optional<OutParam> first = node.getOutParams().stream().filter(p -> Objects.equals(p.getNumber(), setting.getAssignment())).findFirst();
        if (!first.isPresent()) {
            return false;
        }
        OutParam outParam = first.get();
        return (Boolean) outParam.getOption().getOrDefault("required", false);
    }

    @Override
    protected <S extends SettingItem> String getAssignmentTitle(S setting, NoCodeWfNodeNewBill node) {
        // The title is the matching out-param's name, or null when no out-param matches.
        Optional<OutParam> first = node.getOutParams().stream().filter(p -> Objects.equals(p.getNumber(), setting.getAssignment())).findFirst();
        if (!first.isPresent()) {
            return null;
        }
        OutParam outParam = first.get();
        return outParam.getName();
    }

    @Override
    protected <S extends SettingItem> AssignmentInfo getAssignmentFieldInfo(S setting, NoCodeWfNodeNewBill node) {
        return AssignmentHelper.getAssignmentFieldInfoByNewBill(node, (NewSettingItem) setting);
    }

    private boolean isMultiRefNode(NoCodeWfNodeNewBill node) {
        NoCodeWfNode loopByRefNode = getLoopByRefNode(node);
        // Only an auto micro-service node with an out-param numbered "QueryDataSet" (any case)
        // counts as producing multiple records.
        if (loopByRefNode != null && loopByRefNode instanceof NoCodeWfNodeAutoMicroSrv) {
            List<OutParam> outParams = ((NoCodeWfNodeAutoMicroSrv) loopByRefNode).getOutParams();
            return outParams.stream().anyMatch(o -> "QueryDataSet".equalsIgnoreCase(o.getNumber()));
        }
        return false;
    }

    private NoCodeWfNode getLoopByRefNode(NoCodeWfNodeNewBill node) {
        String nodeId = node.getLoopby();
        if (StringUtils.isBlank(nodeId)) {
            return null;
        }
        // Treats loopby as a node id and returns the first node in the current metadata whose id
        // matches it, ignoring case.
        Optional<NoCodeWfNode> first = ncMetaData.getNodes().stream().filter(n -> nodeId.equalsIgnoreCase(n.getId())).findFirst();
        if (first.isPresent()) {
            return first.get();
        }
        return null;
    }

    private String getLoopByFormId(NoCodeWfNodeNewBill node) {
        NoCodeWfNode loopByRefNode = getLoopByRefNode(node);
        // Returns the target form id when the loopby node implements IHasFormId. Otherwise,
        // including when no loopby node is found, it returns null.
        if (loopByRefNode != null && loopByRefNode instanceof IHasFormId) {
            return ((IHasFormId) loopByRefNode).getTargetFormId();
        }
        return null;
    }
}
