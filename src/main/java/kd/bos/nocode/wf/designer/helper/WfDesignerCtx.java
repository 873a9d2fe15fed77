/*
 * Shares the app id and the event's variables object among the helpers; syncVars writes into this
 * same object, so later lookups see its entries.
 */
package kd.bos.nocode.wf.designer.helper;

import com.alibaba.fastjson.JSONObject;

/**
 * @Description 设计器上下文：流程所属应用与流程变量（节点id -> 变量）
 */
public class WfDesignerCtx {
    private final String appId;
    private final JSONObject variables;

    public WfDesignerCtx(String appId, JSONObject variables) {
        this.appId = appId;
        this.variables = variables;
    }

    public String getAppId() {
        return appId;
    }

    public JSONObject getVariables() {
        return variables;
    }
}
