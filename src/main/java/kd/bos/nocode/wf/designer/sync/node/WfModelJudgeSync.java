/*
 * Validates judge (condition) nodes in the workflow designer. Its only variable is the node-name
 * variable. genErrors checks the name and whether any filter exists. It then reports at most one
 * filter problem, found by isFilterValid walking the filters in order. For each filter,
 * isFilterItemValid resolves every variable reference on the field side and the value side against
 * the context variables. It then checks that a value is present when the compare type needs one,
 * applies a special rule for audit-number fields, and checks type compatibility when the left side
 * is a reference bill.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.constant.CompareTypeEnum;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.FilterItem;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeJudge;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.nocode.wf.designer.sync.AbstractWfModelSync;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 判断节点
 */
public class WfModelJudgeSync extends AbstractWfModelSync<NoCodeWfNodeJudge> {

    public WfModelJudgeSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData) {
        super(ctx, syncArgs, ncMetaData);
    }

    @Override
    protected boolean hasVar(NoCodeWfNodeJudge node) {
        // Always true, so every judge node contributes variables.
        return true;
    }

    @Override
    protected void genVars(NoCodeWfNodeJudge node, JSONArray fieldVars) {
        addNodeNameVar(node, fieldVars);
    }

    @Override
    protected void genErrors(NoCodeWfNodeJudge node, JSONArray errors) {
        if (StringUtils.isBlank(node.getName())) {
            addRequiredErr("name", "名称", errors);
        }
        List<FilterItem> filter = node.getFilter();
        // An empty list gives this required error. isFilterValid returns null for it, so no second
        // filter error is added.
        if (filter.isEmpty()) {
            addRequiredErr("filter", "判断", errors);
        }
        String filterValid = isFilterValid(node);
        if (StringUtils.isNotBlank(filterValid)) {
            // Only the first problem found across all filters is reported.
            addErr("error", filterValid, "filter", errors);
        }
    }

    private String isFilterValid(NoCodeWfNodeJudge node) {
        List<FilterItem> filters = node.getFilter();
        this.logger.debug("流程模型filters: {}", SerializationUtils.toJsonString(filters));
        if (filters == null || filters.isEmpty()) {
            return null;
        }
        for (FilterItem filter : filters) {
            // A filter missing its compare type or field name stops the scan with the
            // incomplete-condition message.
            if (StringUtils.isBlank(filter.getCompareType()) || StringUtils.isBlank(filter.getFieldName())) {
                return "判断条件不完整";
            }
            String filterItemValid = isFilterItemValid(filter, node);
            if (StringUtils.isNotBlank(filterItemValid)) {
                return filterItemValid;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private String isFilterItemValid(FilterItem filter, NoCodeWfNodeJudge node) {
        String leftDataType = null;
        String sError = null;
        Map<String, Object> leftDatacOption = null;
        Matcher mField = WfConsts.varPattern.matcher(filter.getFieldName());
        // When the field holds several variable references, the type and option of the
        // last one win.
        while (mField.find()) {
            String varStr = mField.group();
            JSONObject variable = VariableHelper.findVariable(node.getId(), varStr, ctx.getVariables(), ncMetaData, ctx);
            // An unresolvable reference on the field side ends validation at once.
            if (variable == null || variable.isEmpty()) {
                logger.debug("nocode: 字段引用失效：{}", filter.getFieldName());
                return "字段引用失效";
            }
            leftDataType = VariableHelper.getVarType(variable);
            leftDatacOption = (Map) variable.get("option");
        }
        // The empty, not-empty, current-user and not-current-user comparisons take no value. Once
        // the field references resolve, such a filter passes, and the value and type checks are
        // skipped.
        if (!mustHasValue(filter)) {
            return null;
        }
        // A blank value or a literal "[]" counts as no value.
        if (StringUtils.isBlank(filter.getValue()) || "[]".equalsIgnoreCase(filter.getValue())) {
            return "判断条件不完整";
        }

        // For a field shaped "${proc.Proc...AuditNumber}", the value is parsed as a JSON list of
        // maps. The first map's fieldValue must appear among the variable's option.valueItems
        // values. For valueItems with values "A" and "B", a fieldValue of "C" is reported as
        // incomplete. If the variable is not found, the list is empty, so every value fails.
        if (filter.getFieldName().startsWith("${proc.Proc") && filter.getFieldName().endsWith("AuditNumber}")) {
            JSONObject variable = VariableHelper.findVariable(node.getId(), filter.getFieldName(), ctx.getVariables(), ncMetaData, ctx);
            List<String> valueList = Optional.ofNullable(variable)
                    .map(e -> variable.getJSONObject("option"))
                    .map(e -> e.getJSONArray("valueItems"))
                    .map(e -> e.stream()
                            .map(JSONObject.class::cast)
                            .map(v -> v.getString("value"))
                            .collect(Collectors.toList())
                    ).orElseGet(ArrayList::new);
            List<Map<String, Object>> values = SerializationUtils.fromJsonStringToList(filter.getValue(), Map.class);
            if (CollectionUtils.isEmpty(values)) {
                return "判断条件不完整";
            }
            String fieldValue = (String) values.get(0).get("fieldValue");
            if (!valueList.contains(fieldValue)) {
                return "判断条件不完整";
            }
        }

        String rightDataType = null;
        Map<String, Object> rightDatacOption = null;
        // The value side is scanned the same way, and the last reference found sets the right type
        // and option.
        Matcher mValue = WfConsts.varPattern.matcher(filter.getValue());
        while (mValue.find()) {
            String varStr = mValue.group();
            JSONObject variable = VariableHelper.findVariable(node.getId(), varStr, ctx.getVariables(), ncMetaData, ctx);
            if (variable == null || variable.isEmpty()) {
                return "字段值引用失效";
            }
            rightDataType = VariableHelper.getVarType(variable);
            rightDatacOption = (Map) variable.get("option");
        }
        // If either side has no variable reference, for example a literal value, no type
        // comparison is done.
        if (leftDataType == null) {
            return null;
        }
        if (rightDataType == null) {
            return null;
        }

        // Only reference-bill left types are checked. The right type and option are passed before
        // the left ones.
        if (NcEntityTypeUtil.isRefBill(leftDataType)) {
            boolean canCompare = NcEntityTypeUtil.isTypeCanCompare2RefBill(rightDataType, leftDataType, rightDatacOption, leftDatacOption);
            if (!canCompare) {
                sError = "左右两边数据类型不匹配";
            }
        }
        return sError;
    }

    /**
     * True unless the compare type, ignoring case, is one of the four comparisons that need no
     * value.
     */
    private boolean mustHasValue(FilterItem filter) {
        return !CompareTypeEnum.EMPTY.getId().equalsIgnoreCase(filter.getCompareType()) &&
                !CompareTypeEnum.NOT_EMPTY.getId().equalsIgnoreCase(filter.getCompareType()) &&
                !CompareTypeEnum.CUR_USER.getId().equalsIgnoreCase(filter.getCompareType()) &&
                !CompareTypeEnum.NOT_CUR_USER.getId().equalsIgnoreCase(filter.getCompareType());
    }
}
