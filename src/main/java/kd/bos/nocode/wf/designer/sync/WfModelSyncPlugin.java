/*
 * Runs a designer sync: it parses the new flow JSON and, when given, the old one, pairs each node
 * with a sync object chosen by the node's class, then makes two passes. Variables go into the
 * event's own variables object through the context, and errors into the event's errors.
 */
package kd.bos.nocode.wf.designer.sync;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeCalculate;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeJudge;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeNewBill;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeNotify;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeQueryData;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.nocode.wf.designer.sync.node.WfModelCalculateSync;
import kd.bos.nocode.wf.designer.sync.node.WfModelJudgeSync;
import kd.bos.nocode.wf.designer.sync.node.WfModelNewBillSync;
import kd.bos.nocode.wf.designer.sync.node.WfModelNotifySync;
import kd.bos.nocode.wf.designer.sync.node.WfModelQueryDataSync;

/**
 * @Description 设计器同步流程元数据时调用：先生成所有节点的变量，再检查所有节点的错误，结果带回事件
 */
public class WfModelSyncPlugin {

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void metaSync(WfDesignerMetaSyncEvent evt) {
        NoCodeWfMetaData ncMetaData = NoCodeWfMetaData.parse(evt.getMetadata());
        // The old flow is optional; when it is absent, null is passed to the sync classes that
        // take it.
        NoCodeWfMetaData oldNcMetaData = evt.getOldMetadata() == null ? null : NoCodeWfMetaData.parse(evt.getOldMetadata());
        WfDesignerCtx ctx = new WfDesignerCtx(evt.getAppId(), evt.getVariables());
        // A linked map, so both passes visit the nodes in flow order.
        Map<NoCodeWfNode, AbstractWfModelSync> syncs = new LinkedHashMap<>();
        for (NoCodeWfNode node : ncMetaData.getNodes()) {
            // Node classes not listed here, such as the API-invoke node or an untyped base node,
            // get no sync, and so neither variables nor errors.
            AbstractWfModelSync sync = node instanceof NoCodeWfNodeCalculate ? new WfModelCalculateSync(ctx, evt, ncMetaData, oldNcMetaData)
                    : node instanceof NoCodeWfNodeJudge ? new WfModelJudgeSync(ctx, evt, ncMetaData)
                    : node instanceof NoCodeWfNodeNewBill ? new WfModelNewBillSync(ctx, evt, ncMetaData, oldNcMetaData)
                    : node instanceof NoCodeWfNodeNotify ? new WfModelNotifySync(ctx, evt, ncMetaData, oldNcMetaData)
                    : node instanceof NoCodeWfNodeQueryData ? new WfModelQueryDataSync(ctx, evt, ncMetaData, oldNcMetaData)
                    : null;
            if (sync != null) {
                syncs.put(node, sync);
            }
        }
        // All variables are generated before any error check, so a check on one node can find the
        // variables of nodes later in the flow.
        syncs.forEach((node, sync) -> sync.syncVars(node));
        // When two nodes share an id, both run, but the later node's variables and errors replace
        // the earlier node's under that id.
        syncs.forEach((node, sync) -> sync.syncErrors(node));
    }
}
