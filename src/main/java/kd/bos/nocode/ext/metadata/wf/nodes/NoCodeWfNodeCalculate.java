/*
 * A calculation node whose setting rows each either update a field of the flow's form or define a
 * new named variable.
 */
package kd.bos.nocode.ext.metadata.wf.nodes;

import java.util.List;

import kd.bos.nocode.ext.metadata.wf.info.CalcSettingItem;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroSrv;

/**
 * @Description 运算节点
 */
public class NoCodeWfNodeCalculate extends NoCodeWfNodeAutoMicroSrv {
    private List<CalcSettingItem> setting;

    public List<CalcSettingItem> getSetting() {
        return setting;
    }
}
