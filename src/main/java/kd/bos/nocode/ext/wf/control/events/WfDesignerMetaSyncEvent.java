/*
 * Carries the designer's sync request in and its results out. The variables object is handed to
 * WfDesignerCtx and filled per node id during syncVars, while errors starts empty and gets one
 * array per node id from syncErrors.
 */
package kd.bos.nocode.ext.wf.control.events;

import com.alibaba.fastjson.JSONObject;

/**
 * @Description 设计器同步流程元数据事件：带入流程、旧流程与已有变量（节点id -> 变量），带回各节点的变量与错误
 */
public class WfDesignerMetaSyncEvent {
    private final String appId;
    private final String metadata;
    private final String oldMetadata;
    private final JSONObject variables;
    /**
     * Ordered, so the errors come back in the order the nodes were synced.
     */
    private final JSONObject errors = new JSONObject(true);

    public WfDesignerMetaSyncEvent(String appId, String metadata, String oldMetadata, JSONObject variables) {
        this.appId = appId;
        this.metadata = metadata;
        this.oldMetadata = oldMetadata;
        this.variables = variables;
    }

    public String getAppId() {
        return appId;
    }

    public String getMetadata() {
        return metadata;
    }

    public String getOldMetadata() {
        return oldMetadata;
    }

    public JSONObject getVariables() {
        return variables;
    }

    public JSONObject getErrors() {
        return errors;
    }
}
