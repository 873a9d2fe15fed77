package kd.bos.nocode.ext.metadata.wf.nodes;

import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroSrv;

/**
 * @Description 调用Api节点
 */
public class NoCodeWfNodeApiInvoke extends NoCodeWfNodeAutoMicroSrv {
}
