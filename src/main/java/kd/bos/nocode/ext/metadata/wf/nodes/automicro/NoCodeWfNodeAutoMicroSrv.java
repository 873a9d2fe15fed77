/*
 * The base of nodes that expose output parameters; the list starts empty, so JSON without
 * "outParams" still yields a non-null list.
 */
package kd.bos.nocode.ext.metadata.wf.nodes.automicro;

import java.util.ArrayList;
import java.util.List;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;

/**
 * @Description 有输出参数的自动节点
 */
public class NoCodeWfNodeAutoMicroSrv extends NoCodeWfNode {
    private List<OutParam> outParams = new ArrayList<>();

    public List<OutParam> getOutParams() {
        return outParams;
    }
}
