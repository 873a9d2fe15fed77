/*
 * A query node holding a query mode from QueryModeEnum, plus form, API and reference-bill settings
 * and two filter lists, all filled from the flow JSON.
 */
package kd.bos.nocode.ext.metadata.wf.nodes;

import java.util.List;

import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.info.FilterItem;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroSrv;

/**
 * @Description 查找数据节点
 */
public class NoCodeWfNodeQueryData extends NoCodeWfNodeAutoMicroSrv implements IHasFormId {
    /**
     * The JSON key is "queryModel"; fastjson maps its text by name to byfilter, byapi or
     * byrefbill.
     */
    private WfConsts.QueryModeEnum queryModel;
    private String formId;
    private String apiId;
    private String refbillField;
    private String refBillFormId;
    private List<FilterItem> filter;
    private List<FilterItem> apiFilter;

    public WfConsts.QueryModeEnum getQueryModel() {
        return queryModel;
    }

    public String getFormId() {
        return formId;
    }

    public String getApiId() {
        return apiId;
    }

    public String getRefbillField() {
        return refbillField;
    }

    public String getRefBillFormId() {
        return refBillFormId;
    }

    public List<FilterItem> getFilter() {
        return filter;
    }

    public List<FilterItem> getApiFilter() {
        return apiFilter;
    }

    /**
     * Only formId is returned, whatever the query mode; refBillFormId and the API's form are not
     * consulted.
     */
    @Override
    public String getTargetFormId() {
        return formId;
    }
}
