/*
 * A new-bill node: the form to create records in, single or multi mode, a loop source, field
 * assignment rows, and whether creating the records starts their process. getTargetFormId returns
 * the same formId as getFormId.
 */
package kd.bos.nocode.ext.metadata.wf.nodes;

import java.util.List;

import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.info.NewSettingItem;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroSrv;

/**
 * @Description 新建单据节点
 */
public class NoCodeWfNodeNewBill extends NoCodeWfNodeAutoMicroSrv implements IHasFormId {
    private String formId;
    private WfConsts.NewModeEnum newMode;
    private String loopby;
    private List<NewSettingItem> setting;
    /**
     * genErrors_TriggerProcess checks this flag against the flow's own form.
     */
    private boolean triggerProcess;

    public String getFormId() {
        return formId;
    }

    public WfConsts.NewModeEnum getNewMode() {
        return newMode;
    }

    public String getLoopby() {
        return loopby;
    }

    public List<NewSettingItem> getSetting() {
        return setting;
    }

    public boolean isTriggerProcess() {
        return triggerProcess;
    }

    @Override
    public String getTargetFormId() {
        return formId;
    }
}
