/*
 * Builds the designer variables and validation errors for a calculation node while the workflow
 * metadata is synced. genVars keeps the base variables and adds one variable per non-empty item of
 * the node's macro. Each item's option comes from the node's out-param whose number matches the
 * item number. Reference-bill items also get their child fields expanded under an id-suffixed
 * path. genErrors checks the name and the calculation settings. The remaining methods override
 * base-class hooks: duplicate assignment detection, a per-setting object-name rule, and
 * assignment-field lookup from the calculation setting.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.CalcSettingItem;
import kd.bos.nocode.ext.metadata.wf.info.SettingItem;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeCalculate;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.AssignmentInfo;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.OutParam;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.WfUtils;
import kd.bos.nocode.wf.designer.helper.AssignmentHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.workflow.api.model.MacroItem;
import kd.bos.workflow.api.model.NodeMacro;

/**
 * @Description 运算节点
 */
public class WfModelCalculateSync extends AbstractWfModelSyncWithMacro<NoCodeWfNodeCalculate> {

    /**
     * Error type passed to addErr for non-required errors, such as duplicate assignments.
     */
    public static final String ERROR = "error";

    public WfModelCalculateSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData, NoCodeWfMetaData oldNcMetaData) {
        super(ctx, syncArgs, ncMetaData, oldNcMetaData);
    }

    @Override
    protected void genVars(NoCodeWfNodeCalculate node, JSONArray fieldVars) {
        super.genVars(node, fieldVars);
        // With no macro for this node, only the variables added by the base class remain.
        NodeMacro macro = getMacroByNode(node);
        if (macro != null) {
            for (MacroItem item : macro.getItems()) {
                if (isEmptyMacroItem(item)) {
                    continue;
                }
                // Takes the option of the first out-param whose number equals the item number,
                // ignoring case. If none matches, it uses a new empty map, so the option.get
                // lookups below return null.
                Map<String, Object> option = node.getOutParams().stream()
                        .filter(p -> p.getNumber().equalsIgnoreCase(item.getNumber()))
                        .map(OutParam::getOption)
                        .findFirst()
                        .orElseGet(HashMap::new);
                String dataTypeCaption = NcEntityTypeUtil.getDataTypeCaption(item.getDataType(), option);
                // For macro number "M1" and item number "total" this gives "${proc.M1.total}".
                String value = String.format("${proc.%s.%s}", macro.getNumber(), item.getNumber());
                // The multi-reference test runs first, so an item that passes it is never expanded
                // as a single reference.
                if (NcEntityTypeUtil.isMultiRefBill(item.getDataType(), option)) {
                    String formId = (String) option.get("billEntityId");
                    // Child fields are expanded under the id-suffixed form of the expression,
                    // while the variable itself below keeps the plain expression.
                    String newValue = WfUtils.appendId(value);
                    expendChildrenToMultiRefBill(option, formId, newValue, true);
                } else if (NcEntityTypeUtil.isRefBill(item.getDataType())) {
                    String formId = (String) option.get("billEntityId");
                    String newValue = WfUtils.appendId(value);
                    expendChildrenToSimpleRefBill(option, formId, newValue, false);
                }
                // The label is the data-type caption followed by the item name.
                addVar(String.format("%s%s", dataTypeCaption, item.getName()),
                        String.format("${proc.%s.%s}", macro.getNumber(), item.getNumber()), item.getDataType(), option, fieldVars, node);
            }
        }
    }

    @Override
    protected void genErrors(NoCodeWfNodeCalculate node, JSONArray errors) {
        if (StringUtils.isBlank(node.getName())) {
            addRequiredErr("name", "名称", errors);
        }
        List<CalcSettingItem> setting = node.getSetting();
        // Null or empty settings give a single required error, and no per-setting checks run.
        if (setting == null || setting.isEmpty()) {
            addRequiredErr("setting", "运算设置", errors);
        } else {
            genError2Settings(setting, errors, node);
        }
    }

    @Override
    protected <S extends SettingItem> void checkSettingsRepeat(List<S> settings, JSONObject msg) {
        super.checkSettingsRepeat(settings, msg);
        // Counts settings per assignment value, skipping blank values and the "$assignment"
        // placeholder in any case. It keeps only values seen more than once. For assignments a, a,
        // b the set is {a}, and both settings assigned to a get an error.
        Set<String> repeatSet = settings.stream().filter(s -> StringUtils.isNotBlank(s.getAssignment()) && !"$assignment".equalsIgnoreCase(s.getAssignment()))
                .collect(Collectors.groupingBy(s -> s.getAssignment(), Collectors.counting())).entrySet().stream()
                .filter(e -> e.getValue() > 1)
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        if (repeatSet.size() > 0) {
            List<S> repeatSettings = settings.stream().filter(s -> repeatSet.contains(s.getAssignment())).collect(Collectors.toList());
            for (S s : repeatSettings) {
                // Each duplicate gets its own fresh array. msg.put replaces any entry already
                // stored under that calcId, including one written by super.
                JSONArray errs = new JSONArray();
                addErr(ERROR, "存在重复的赋值对象",
                        "assignment", errs);
                msg.put(s.getCalcId(), errs);
            }
        }
    }

    @Override
    protected <S extends SettingItem> void genError2Setting(S setting, JSONArray errs, NoCodeWfNodeCalculate node) {
        super.genError2Setting(setting, errs, node);
        // The cast requires that the settings of this node type are CalcSettingItem instances.
        CalcSettingItem calcSettingItem = (CalcSettingItem) setting;
        //对象名称
        if (!calcSettingItem.isUpdateModel() && StringUtils.isBlank(calcSettingItem.getCustomVarName())) {
            addRequiredErr("customVarName", "对象名称", errs);
        }
    }

    @Override
    protected <S extends SettingItem> AssignmentInfo getAssignmentFieldInfo(S setting, NoCodeWfNodeCalculate node) {
        return AssignmentHelper.getAssignmentFieldInfoByCalc((CalcSettingItem) setting, ncMetaData);
    }
}
