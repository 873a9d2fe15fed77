/*
 * Builds the process variables that a query-data node exposes and validates the node's
 * configuration. genVars walks the node's macro items and registers one variable for each
 * non-empty item as "${proc.<macro>.<item>}". Each variable is enriched with the option map of the
 * matching out-param, and record-set and reference-bill items are expanded into child variables.
 * The API mode and the other modes differ only in how that expansion is done. genErrors dispatches
 * on the query mode, and its helpers return a message or null, so only the first problem in each
 * group is reported.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.constant.CompareTypeEnum;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.FilterItem;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeQueryData;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.OutParam;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.nocode.utils.OpenApiUtil;
import kd.bos.nocode.utils.ShowColumnInfo;
import kd.bos.nocode.utils.WfUtils;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.workflow.api.model.MacroItem;
import kd.bos.workflow.api.model.NodeMacro;

public class WfModelQueryDataSync extends AbstractWfModelSyncWithMacro<NoCodeWfNodeQueryData> {

    public WfModelQueryDataSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData, NoCodeWfMetaData oldNcMetaData) {
        super(ctx, syncArgs, ncMetaData, oldNcMetaData);

    }

    @Override
    protected void genVars(NoCodeWfNodeQueryData node, JSONArray fieldVars) {
        super.genVars(node, fieldVars);

        // Holds the form id only for the current item's expansion; it is reassigned before every
        // use.
        String formId = "";
        // Without a macro for this node, only the variables added by the base class are produced.
        NodeMacro macro = getMacroByNode(node);
        if (macro != null) {
            if (WfConsts.QueryModeEnum.byapi == node.getQueryModel()) {
                for (MacroItem item : macro.getItems()) {
                    if (isEmptyMacroItem(item)) {
                        continue;
                    }
                    //此处需要获取outParams中对应数据以便配置控件属性
                    Map<String, Object> option = node.getOutParams().stream()
                            .filter(p -> p.getNumber().equalsIgnoreCase(item.getNumber()))
                            .map(OutParam::getOption)
                            .findFirst()
                            .orElseGet(HashMap::new);
                    // The QueryResult item gets the enumerated result values and an isResult flag
                    // in its option map.
                    if (isQueryResultMacro(item)) {
                        option.put("valueItems", WfConsts.QueryResultEnum.getItems());
                        option.put("isResult", true);
                    }
                    // For example, macro number "q1" and item "QueryDataSet" give
                    // "${proc.q1.QueryDataSet}".
                    String value = String.format("${proc.%s.%s}", macro.getNumber(), item.getNumber());
                    //如果为多条记录类型 需要转换一下
                    if ("QueryDataSet".equalsIgnoreCase(item.getNumber())) {
                        formId = getFormId(node);
                        expendChildrenToMultiByApi(option, node.getApiId(), formId, value, false);
                    }

                    String dataTypeCaption = NcEntityTypeUtil.getDataTypeCaption(item.getDataType(), option);
                    // The caption puts the data-type caption in front of the item name, and the
                    // value registered is the plain one without any appended id.
                    addVar(String.format("%s%s", dataTypeCaption, item.getName()), value, item.getDataType(), option, fieldVars, node);

                }
            } else {
                for (MacroItem item : macro.getItems()) {
                    if (isEmptyMacroItem(item)) {
                        continue;
                    }
                    //此处需要获取outParams中对应数据以便配置控件属性
                    Map<String, Object> option = node.getOutParams().stream()
                            .filter(p -> p.getNumber().equalsIgnoreCase(item.getNumber()))
                            .map(OutParam::getOption)
                            .findFirst()
                            .orElseGet(HashMap::new);
                    if (isQueryResultMacro(item)) {
                        option.put("valueItems", WfConsts.QueryResultEnum.getItems());
                        option.put("isResult", true);
                    }
                    String value = String.format("${proc.%s.%s}", macro.getNumber(), item.getNumber());
                    //如果为多条记录类型 需要转换一下
                    if ("QueryDataSet".equalsIgnoreCase(item.getNumber())) {
                        formId = getFormId(node);
                        expendChildrenToMultiRefBill(option, formId, value, false);
                    } else if (NcEntityTypeUtil.isMultiRefBill(item.getDataType(), option)) {
                        formId = (String) option.get("billEntityId");
                        String newValue = WfUtils.appendId(value);
                        expendChildrenToMultiRefBill(option, formId, newValue, true);
                    } else if (NcEntityTypeUtil.isRefBill(item.getDataType())) {
                        formId = (String) option.get("billEntityId");
                        String newValue = WfUtils.appendId(value);
                        expendChildrenToSimpleRefBill(option, formId, newValue, false);
                    }
                    String dataTypeCaption = NcEntityTypeUtil.getDataTypeCaption(item.getDataType(), option);
                    addVar(String.format("%s%s", dataTypeCaption, item.getName()), value, item.getDataType(), option, fieldVars, node);
                }
            }
        }
    }

    /**
     * Matches the item number "QueryResult" ignoring case.
     */
    private static boolean isQueryResultMacro(MacroItem item) {
        return "QueryResult".equalsIgnoreCase(item.getNumber());
    }


    @Override
    protected void genErrors(NoCodeWfNodeQueryData node, JSONArray errors) {
        if (StringUtils.isBlank(node.getName())) {
            addRequiredErr("name", "名称", errors);
        }
        // Any mode other than byfilter or byapi, including no mode at all, is validated as a
        // related-bill query.
        if (WfConsts.QueryModeEnum.byfilter == node.getQueryModel()) {
            genErrorByFilter(node, errors);
        } else if (WfConsts.QueryModeEnum.byapi == node.getQueryModel()) {
            genErrorByApi(node, errors);
        } else {
            genErrorByRela(node, errors);
        }
    }

    private void genErrorByFilter(NoCodeWfNodeQueryData node, JSONArray errors) {
        String formId = node.getFormId();
        // A blank form id adds a required error and skips the existence and permission checks, but
        // the filter rows are still validated below.
        if (StringUtils.isBlank(formId)) {
            addRequiredErr("formId", "查找表单", errors);
        }
        if (StringUtils.isNotBlank(formId) && !NcEntityTypeUtil.isFormExist(node.getFormId())) {
            addErr("error", "关联表单不存在", "formId", errors);
        } else {
            // The cross-app permission check runs only once the form is known to exist.
            if (StringUtils.isNotBlank(formId) && !NoCodePermHelper.checkPublishEnt(ctx.getAppId(), node.getFormId())) {
                addErr("error", "跨应用表单未授权", "formId", errors);
            }
        }
        String filterValid = isFilterValid(node);
        if (StringUtils.isNotBlank(filterValid)) {
            addErr("error", filterValid, "filter", errors);
        }
    }

    private void genErrorByApi(NoCodeWfNodeQueryData node, JSONArray errors) {
        String apiId = node.getApiId();
        if (StringUtils.isBlank(apiId)) {
            addRequiredErr("apiId", "查找表单", errors);
        }
        if (StringUtils.isNotBlank(apiId) && !OpenApiUtil.isApiExist(apiId)) {
            addErr("error", "关联Api不存在", "apiId", errors);
        }

        // The API filter is validated even when the API id is blank or the API does not exist.
        String filterValid = isFilterValidForApi(node);
        if (StringUtils.isNotBlank(filterValid)) {
            addErr("error", filterValid, "apiFilter", errors);
        }
    }

    private void genErrorByRela(NoCodeWfNodeQueryData node, JSONArray errors) {
        String refbillField = node.getRefbillField();
        // This else-if chain reports only the first failure among a blank field, an unresolvable
        // variable and an assignee variable.
        if (StringUtils.isBlank(refbillField)) {
            addRequiredErr("refbillField", "选择关联表单", errors);
        } else if (VariableHelper.findVariable(node.getId(), refbillField, variables, ncMetaData, ctx) == null) {
            addErr("error", "关联表单引用失效", "refbillField", errors);
        } else if (VariableHelper.isAssigneeVar(refbillField)) {
            addErr("error", "关联表单引用非法", "refbillField", errors);
        }
        // The stored related form id is checked on its own, whatever the variable checks above
        // found.
        if (StringUtils.isNotBlank(node.getRefBillFormId())) {
            String relaFormId = node.getRefBillFormId();
            if (StringUtils.isBlank(relaFormId) || !NcEntityTypeUtil.isFormExist(relaFormId)) {
                addErr("error", "关联表单不存在", "refbillField", errors);
            }
        }
    }

    /**
     * Returns the first problem across all filter rows, or null when there are no rows or all of
     * them pass.
     */
    private String isFilterValid(NoCodeWfNodeQueryData node) {
        List<FilterItem> filters = node.getFilter();
        logger.debug("流程模型filters: {}", SerializationUtils.toJsonString(filters));
        if (filters == null || filters.isEmpty()) {
            return null;
        }
        for (FilterItem filter : filters) {
            // A row missing its compare type or field name fails before its value is looked at.
            if (StringUtils.isBlank(filter.getCompareType()) || StringUtils.isBlank(filter.getFieldName())) {
                return "筛选条件不完整";
            }
            String filterValueValid = isFilterValueValid(filter, node);
            if (StringUtils.isNotBlank(filterValueValid)) {
                return filterValueValid;
            }
        }
        return null;
    }

    private String isFilterValueValid(FilterItem filter, NoCodeWfNodeQueryData node) {
        // The entity type is loaded again for each row. If it cannot be loaded, the left type
        // becomes "unknown" and the field lookup is skipped, so only value presence and variable
        // resolution are checked.
        BillEntityType dt = NcEntityTypeUtil.getMainEntityType(node.getFormId());
        String leftCaption = null;
        //筛选条件字段类型
        String leftDataType;
        //筛选条件字段引用选项
        Map<String, Object> leftDatacOption = new HashMap<>(1);

        if (Objects.isNull(dt)) {
            leftDataType = "unknown";
        } else {
            // A field missing from the form fails here, before the compare type is considered,
            // even for compare types that need no value.
            IDataEntityProperty property = NcEntityTypeUtil.findProperty(dt, filter.getFieldName());
            if (Objects.isNull(property)) {
                return "字段引用失效";
            }
            leftDataType = NcEntityTypeUtil.getDataType(property);
            leftCaption = property.getDisplayName().toString();
            // Records the referenced bill entity so the type check below can compare it with the
            // right-hand variable's option.
            if (property instanceof INoCodeRefBillProp) {
                leftDatacOption.put("billEntityId", ((INoCodeRefBillProp) property).getBillEntityId());
            }
        }

        //有些条件不需要筛选值
        if (!mustHasValue(filter)) {
            return null;
        }
        // A blank value or an empty JSON array "[]" counts as no value.
        if (StringUtils.isBlank(filter.getValue()) || "[]".equalsIgnoreCase(filter.getValue())) {
            return "筛选条件不完整";
        }

        String sError = null;
        // Each variable reference that varPattern finds in the value must resolve, and the first
        // one that does not ends the check. Type compatibility is tested only when the left field
        // is a reference bill, and the first mismatch breaks the loop. For example, if the first
        // of two references resolves but mismatches, the second is never looked at.
        Matcher m = WfConsts.varPattern.matcher(filter.getValue());
        while (m.find()) {
            String varStr = m.group();
            JSONObject variable = VariableHelper.findVariable(node.getId(), varStr, ctx.getVariables(), ncMetaData, ctx);
            if (variable == null || variable.isEmpty()) {
                return "字段值引用失效";
            }
            //获取变量数据类型
            String rightDataType = VariableHelper.getVarType(variable);
            //变量引用选项
            Map<String, Object> rightDatacOption = (Map<String, Object>) variable.get("option");


            if (NcEntityTypeUtil.isRefBill(leftDataType)) {
                if (!NcEntityTypeUtil.isTypeCanCompare2RefBill(rightDataType, leftDataType, rightDatacOption, leftDatacOption)) {
                    sError = "左右两边数据类型不匹配";
                    break;
                }
            }
        }
        return sError;
    }

    /**
     * The compare types empty, not empty, current user and not current user need no value; ids are
     * compared ignoring case.
     */
    private boolean mustHasValue(FilterItem filter) {
        //空、非空、当前用户、非当前用户
        return !(CompareTypeEnum.EMPTY.getId().equalsIgnoreCase(filter.getCompareType())
                || CompareTypeEnum.NOT_EMPTY.getId().equalsIgnoreCase(filter.getCompareType())
                || CompareTypeEnum.CUR_USER.getId().equalsIgnoreCase(filter.getCompareType())
                || CompareTypeEnum.NOT_CUR_USER.getId().equalsIgnoreCase(filter.getCompareType()));
    }


    /**
     * Mandatory inputs are checked first, even when there are no filter rows, so an API with a
     * required input and an empty filter fails here.
     */
    private String isFilterValidForApi(NoCodeWfNodeQueryData node) {
        List<FilterItem> filters = node.getApiFilter();
        List<ShowColumnInfo> openApiInParams = OpenApiUtil.getOpenApiInParams(node.getApiId(), false);
        //校验必录参数
        String filterMustInputForApi = isFilterMustInputForApi(filters, node, openApiInParams);
        if (StringUtils.isNotBlank(filterMustInputForApi)) {
            return filterMustInputForApi;
        }

        if (filters == null || filters.isEmpty()) {
            return null;
        }
        for (FilterItem filter : filters) {
            if (StringUtils.isBlank(filter.getCompareType()) || StringUtils.isBlank(filter.getFieldName())) {
                return "筛选条件不完整";
            }
            String filterValueValid = isFilterValueValidForApi(filter, node);
            if (StringUtils.isNotBlank(filterValueValid)) {
                return filterValueValid;
            }
        }
        return null;
    }

    /**
     * Unlike the form variant, this checks only that a value is present and that its variable
     * references resolve, with no field type checks.
     */
    private String isFilterValueValidForApi(FilterItem filter, NoCodeWfNodeQueryData node) {
        //有些条件不需要筛选值
        if (!mustHasValue(filter)) {
            return null;
        }

        if (StringUtils.isBlank(filter.getValue()) || "[]".equalsIgnoreCase(filter.getValue())) {
            return "筛选条件不完整";
        }

        Matcher m = WfConsts.varPattern.matcher(filter.getValue());
        while (m.find()) {
            String varStr = m.group();
            JSONObject variable = VariableHelper.findVariable(node.getId(), varStr, ctx.getVariables(), ncMetaData, ctx);
            if (variable == null || variable.isEmpty()) {
                return "字段值引用失效";
            }
        }
        return null;
    }

    /**
     * For each input param whose mustInput option parses to true ("true" in any case), a filter
     * row is needed whose field name equals the param id ignoring case and whose value is
     * non-null. An empty-string value passes here but is caught later by the value check. For
     * example, with params a (mandatory) and b, and a row only for b, this returns the message
     * with a's caption.
     */
    private String isFilterMustInputForApi(List<FilterItem> filters, NoCodeWfNodeQueryData node, List<ShowColumnInfo> openApiInParams) {
        if (openApiInParams == null || openApiInParams.isEmpty()) {
            return null;
        }
        for (ShowColumnInfo openApiInParam : openApiInParams) {
            // Assumes each input param has an option map.
            Object mustInputObj = openApiInParam.getOption().get("mustInput");
            if (mustInputObj != null && Boolean.parseBoolean(mustInputObj.toString())) {
                boolean exist = filters != null && !filters.isEmpty() && filters.stream().anyMatch(f -> openApiInParam.getId().equalsIgnoreCase(f.getFieldName()) && f.getValue() != null);
                if (!exist) {
                    return String.format("[%s]是必录的参数，请选择参数", openApiInParam.getCaption());
                }
            }
        }
        return null;
    }


    /**
     * Resolves the form id by mode: filter mode uses the node's form, API mode uses the form
     * mapped from the API, and any other mode uses the form behind the related-bill variable.
     */
    private String getFormId(NoCodeWfNodeQueryData node) {
        if (WfConsts.QueryModeEnum.byfilter == node.getQueryModel()) {
            return node.getFormId();
        } else if (WfConsts.QueryModeEnum.byapi == node.getQueryModel()) {
            return OpenApiUtil.getFormIdByApiId(node.getApiId());
        } else {
            return VariableHelper.getFormIdFromRefbillVariable(node.getId(), node.getRefbillField(), ctx.getVariables(), ncMetaData, ctx);
        }
    }
}
