/*
 * Looks up flow variables, stored as node id → array of variable objects with value, dataType and
 * option, where option may hold children and billEntityId. Lookups compare values ignoring case
 * and return the first match.
 */
package kd.bos.nocode.wf.designer.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;

public class VariableHelper {

    /**
     * The variable that var names among the other nodes' variables and their children, or null.
     */
    public static JSONObject findVariable(String nodeId, String var, JSONObject variables, NoCodeWfMetaData ncMetaData, WfDesignerCtx ctx) {
        for (Map.Entry<String, Object> e : variables.entrySet()) {
            // The calling node's own entry is skipped, while a null nodeId skips nothing; each
            // value must be a collection.
            JSONObject found = e.getKey().equalsIgnoreCase(nodeId) ? null : find((Collection<?>) e.getValue(), var);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Searches depth-first: a variable is compared before its option.children, and its children
     * before the next sibling.
     */
    private static JSONObject find(Collection<?> vars, String var) {
        if (vars == null) {
            return null;
        }
        for (Object o : vars) {
            JSONObject v = (JSONObject) o;
            if (var.equalsIgnoreCase(v.getString("value"))) {
                return v;
            }
            Map<?, ?> option = (Map<?, ?>) v.get("option");
            JSONObject child = option == null ? null : find((Collection<?>) option.get("children"), var);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    public static String getVarType(JSONObject variable) {
        // Reads the dataType key that AbstractWfModelSync.addVar writes.
        return variable.getString("dataType");
    }

    /**
     * Approvers of an approval node, e.g. ${proc.Proc1.assignee}.
     */
    public static boolean isAssigneeVar(String var) {
        // Lowercases first, so "${proc.P1.Assignee}" also matches.
        return var.toLowerCase().endsWith(".assignee}");
    }

    public static String getFormIdFromRefbillVariable(String nodeId, String refbillField, JSONObject variables, NoCodeWfMetaData ncMetaData, WfDesignerCtx ctx) {
        // Returns null when the variable is missing, has no option, or its option has no
        // billEntityId.
        return Optional.ofNullable(findVariable(nodeId, refbillField, variables, ncMetaData, ctx))
                .map(v -> v.getJSONObject("option"))
                .map(o -> o.getString("billEntityId"))
                .orElse(null);
    }

    public static NoCodeWfNode getRefNode(String nodeId, String refNodeId, NoCodeWfMetaData ncMetaData, WfDesignerCtx ctx) {
        // Returns the first node whose id equals refNodeId ignoring case; refNodeId must be
        // non-null.
        return ncMetaData.getNodes().stream().filter(n -> refNodeId.equalsIgnoreCase(n.getId())).findFirst().orElse(null);
    }

    /**
     * The variable of the referred node that holds its form records, or null.
     */
    public static JSONObject getVarOfNodeFormPkId(String nodeId, String refNodeId, NoCodeWfMetaData ncMetaData, JSONObject variables, WfDesignerCtx ctx) {
        // Unlike in findVariable, the node id key is matched exactly here.
        JSONArray vars = variables.getJSONArray(refNodeId);
        // Picks the first variable whose option has a non-null billEntityId.
        return vars == null ? null : vars.stream().map(JSONObject.class::cast)
                .filter(v -> v.getJSONObject("option") != null && v.getJSONObject("option").get("billEntityId") != null)
                .findFirst().orElse(null);
    }
}
