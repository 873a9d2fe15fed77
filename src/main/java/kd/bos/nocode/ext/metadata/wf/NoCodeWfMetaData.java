/*
 * Turns a flow's JSON into its form id and an ordered list of typed nodes. parse reads each node's
 * "type", picks a node class from NODE_TYPES and binds that node's JSON to the class; the sync
 * plugin then chooses a sync object by these classes.
 */
package kd.bos.nocode.ext.metadata.wf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeApiInvoke;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeCalculate;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeJudge;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeNewBill;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeNotify;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeQueryData;

/**
 * @Description 流程元数据：流程所在表单与节点
 */
public class NoCodeWfMetaData {
    /**
     * Keys are matched exactly, so a type written "Judge" with a capital falls back to the plain
     * node class.
     */
    private static final Map<String, Class<? extends NoCodeWfNode>> NODE_TYPES = new HashMap<>();

    static {
        NODE_TYPES.put("calculate", NoCodeWfNodeCalculate.class);
        NODE_TYPES.put("judge", NoCodeWfNodeJudge.class);
        NODE_TYPES.put("newbill", NoCodeWfNodeNewBill.class);
        NODE_TYPES.put("notify", NoCodeWfNodeNotify.class);
        NODE_TYPES.put("querydata", NoCodeWfNodeQueryData.class);
        NODE_TYPES.put("apiinvoke", NoCodeWfNodeApiInvoke.class);
    }

    private String formId;
    private final List<NoCodeWfNode> nodes = new ArrayList<>();

    /**
     * Expects an object with a "nodes" array; the order of the node list follows that array.
     */
    public static NoCodeWfMetaData parse(String json) {
        JSONObject obj = JSON.parseObject(json);
        NoCodeWfMetaData metaData = new NoCodeWfMetaData();
        metaData.formId = obj.getString("formId");
        for (Object n : obj.getJSONArray("nodes")) {
            JSONObject node = (JSONObject) n;
            // An unknown or missing type yields a base NoCodeWfNode, which carries only an id and
            // a name.
            Class<? extends NoCodeWfNode> type = NODE_TYPES.getOrDefault(node.getString("type"), NoCodeWfNode.class);
            // SupportNonPublicField lets fastjson fill the private fields, which have no setters.
            metaData.nodes.add(JSON.parseObject(node.toJSONString(), type, Feature.SupportNonPublicField));
        }
        return metaData;
    }

    public String getFormId() {
        return formId;
    }

    public List<NoCodeWfNode> getNodes() {
        return nodes;
    }
}
